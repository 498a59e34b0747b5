package org.fenvirex.communicator

// Outbox items carry no content type.
internal object SmsOutboxNoContentType : (Any) -> Any? {
    /**
     * Every item gets the same null content type, whatever its value.
     */
    override fun invoke(item: Any): Any? = null
}
