/*
 * Passes staged progress to a callback with an optional expected total.
 */
package org.fenvirex.communicator

internal fun reportStagedProgress(
    onProgress: (Long, Long?) -> Unit,
    total: Long,
    metadata: VeilidAttachmentMetadata,
) {
    // A reported size below the bytes already staged is dropped to null: 500 reported with 800
    // staged gives null.
    val expected = metadata.reportedSize?.takeIf { it >= total }
    onProgress(total, expected)
}
