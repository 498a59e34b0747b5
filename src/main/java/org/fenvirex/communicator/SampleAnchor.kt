/*
 * Pairs an index with an offset, both defaulting to zero when omitted.
 */
package org.fenvirex.communicator

data class SampleAnchor(val index: Int = 0, val offset: Int = 0)
