/*
 * Closed set of three attachment categories used by SampleAttachment.
 */
package org.fenvirex.communicator

enum class SampleAttachmentKind { IMAGE, DOCUMENT, AUDIO }
