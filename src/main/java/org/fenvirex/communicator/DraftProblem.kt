/*
 * Names three kinds of draft problem: OPEN, SAVE and LIMIT.
 */
package org.fenvirex.communicator

enum class DraftProblem { OPEN, SAVE, LIMIT }
