/*
 * Segments the pair's text through the view model's core, which takes the String before the Int.
 */
package org.fenvirex.communicator

internal class SegmentationResult(
    private val viewModel: SmsViewModel,
    private val input: Pair<Int, String>,
) {
    suspend operator fun invoke(): SmsSegmentation =
        viewModel.core.segments(input.second, input.first)
}
