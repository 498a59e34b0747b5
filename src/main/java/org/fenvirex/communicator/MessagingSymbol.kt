package org.fenvirex.communicator

/** Symbols used by the messaging UI. */
enum class MessagingSymbol {
    /**
     * Reordering entries changes their ordinals and their natural sort order.
     */
    Search,

    Plus,

    More,

    Back,

    Close,

    Settings,

    Person,

    Message,

    Send,

    Microphone,

    Pin,

    Unpin,

    Archive,

    Unarchive,
}
