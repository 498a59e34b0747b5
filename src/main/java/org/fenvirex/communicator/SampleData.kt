/*
 * Generates fixed sample conversations and selects which to show. conversations() builds them in
 * index order, and one running serial number ties message text and timestamps together across the
 * whole dataset. visible() then filters that list by view and search query and orders it for
 * display. The shared attachments list supplies one file each to the first three conversations.
 */
package org.fenvirex.communicator

/** Deterministic sample data in datasets of 96, 1000 or 10000 messages. */
object SampleData {
    val attachments = listOf(
        SampleAttachment("sample-image", "Trail sketch.png", "image/png", 18 * 1024, SampleAttachmentKind.IMAGE),
        SampleAttachment("sample-document", "Weekend notes.pdf", "application/pdf", 42_900L, SampleAttachmentKind.DOCUMENT),
        SampleAttachment("sample-audio", "Birdsong sample.ogg", "audio/ogg", 24 * 1024, SampleAttachmentKind.AUDIO)
    )

    private val names = listOf("Ari Chen", "Jordan Rivera", "Sam Taylor", "Noor Haddad", "Casey Morgan", "Alex Kim", "Riley Patel", "Mika Torres")
    private val texts = listOf(
        "The walking route is ready for Saturday.",
        "Let's meet beside the library at ten.",
        "I saved the map for our weekend trip.",
        "Coffee after the community workshop?",
        "The book-club notes are attached below.",
        "Thanks! See you in the garden.",
        "Unicode sample: 世界 👋 مرحباً",
        "The weather looks good for a short walk."
    )

    /** Spreads [size] messages over a fixed number of conversations; only 96, 1000 and 10000 are allowed. */
    fun conversations(size: Int = 96): List<SampleConversation> {
        // Any other size throws IllegalArgumentException.
        require(size in setOf(96, 1_000, 10_000))
        val count = when (size) { 96 -> 8; 1_000 -> 100; else -> 1_000 }
        // This gives 12 for 96 and 10 for 1000; for 10000 it is ignored.
        val perThread = size / count
        // Because List builds elements in order, serial rises across conversations, so later
        // messages get later timestamps.
        var serial = 0
        return List(count) { index ->
            val name = names.getOrElse(index) { "Sample contact ${(index + 1).toString().padStart(3, '0')}" }
            val id = "sample-${index + 1}"
            val transport = if (index % 2 == 0) DraftTransport.VEILID else DraftTransport.SMS_MMS
            val messageCount = when {
                size != 10_000 -> perThread
                // The 10000 split is 1000 + 9×10 + 990×9.
                index == 0 -> 1_000
                index <= 9 -> 10
                else -> 9
            }
            // Only the first three conversations get an attachment, on their second-to-last
            // message.
            val messages = List(messageCount) { message ->
                serial += 1
                SampleMessage(
                    id = "$id-message-$message",
                    text = "${texts[(index + message) % texts.size]} · Sample $serial",
                    outgoing = message % 3 == 1,
                    transport = transport,
                    attachment = if (message == messageCount - 2 && index < attachments.size) attachments[index] else null,
                    timestamp = 1_793_145_600_000L + serial * 60_000L
                )
            }
            SampleConversation(
                id = id,
                contact = SampleContact(name, "sample:contact-${index + 1}", name.split(' ').take(2).joinToString("") { it.take(1) }),
                messages = messages,
                pinned = index % 3 == 0
            )
        }
    }

    fun visible(conversations: List<SampleConversation>, filter: SampleFilter, query: String): List<SampleConversation> {
        val needle = query.trim()
        return conversations.asSequence()
            .filter { when (filter) { SampleFilter.INBOX -> !it.archived && !it.blocked; SampleFilter.ARCHIVED -> it.archived && !it.blocked; SampleFilter.BLOCKED -> it.blocked } }
            .filter { needle.isEmpty() || it.contact.name.contains(needle, true) || it.contact.address.contains(needle, true) ||
                it.messages.any { message -> message.text.contains(needle, true) || message.attachment?.name?.contains(needle, true) == true } }
            .sortedWith(compareByDescending<SampleConversation> { it.pinned }.thenByDescending { it.lastMessage?.timestamp ?: 0L }.thenBy { it.id })
            .toList()
    }
}
