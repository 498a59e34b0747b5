package org.fenvirex.communicator


/**
 * Orders messages by dateMillis, oldest first; equal times compare as 0.
 */
private class SmsDateComparator : Comparator<SmsMessage> {
    override fun compare(a: SmsMessage, b: SmsMessage): Int = compareValues(a.dateMillis, b.dateMillis)
}
