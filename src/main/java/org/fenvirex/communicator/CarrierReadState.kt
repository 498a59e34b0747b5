/*
 * Tracks which screen token shows which thread. Every owner or thread change bumps generation,
 * invalidating leases from visible. Example: token A shows thread 5, lease 1; token B shows thread
 * 5, generation 2, so current(A, 5, 1) is false.
 */
package org.fenvirex.communicator

object CarrierReadState {
    private var owner: Any? = null
    private var thread: Long? = null
    private var generation = 0L

    @Synchronized
    fun visible(token: Any, id: Long?): Long {
        if (owner !== token || thread != id) {
            owner = token
            thread = id
            generation++
        }
        return generation
    }

    @Synchronized
    fun hidden(token: Any) {
        // Only the current owner can clear, so a late hide from a replaced screen is ignored.
        if (owner === token) {
            owner = null
            thread = null
            generation++
        }
    }

    @Synchronized
    fun isVisible(id: Long) = thread == id && owner != null

    @Synchronized
    fun current(token: Any, id: Long, lease: Long) =
        owner === token && thread == id && generation == lease
}
