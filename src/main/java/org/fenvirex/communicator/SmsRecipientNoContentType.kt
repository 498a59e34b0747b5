package org.fenvirex.communicator

// Recipient rows carry no content type.
internal object SmsRecipientNoContentType : (Any) -> Any? {
    /**
     * Every row gets the same null content type, whatever its value.
     */
    override fun invoke(item: Any): Any? = null
}
