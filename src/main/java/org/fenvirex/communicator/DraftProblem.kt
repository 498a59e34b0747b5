package org.fenvirex.communicator

/**
 * Reordering entries changes their ordinals and how they compare.
 */
internal enum class DraftProblem { OPEN, SAVE, LIMIT }
