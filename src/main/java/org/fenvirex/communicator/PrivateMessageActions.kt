/*
 * Keeps reply drafts for private messages in a DraftStore, with each draft's target stored as
 * versioned JSON in the recipient field and its text in the body. create opens or reuses a draft,
 * capture sets its text once, replies lists an owner's filled drafts, and discard deletes one.
 * Every public method holds one companion lock shared by all instances, reloads the whole list,
 * edits it and saves it back.
 */
package org.fenvirex.communicator

import android.content.Context
import java.util.UUID
import org.json.JSONObject

class PrivateMessageActions(
    context: Context,
    namespace: String = "message-actions-m8",
) {
    private val store = DraftStore(context, namespace)

    fun create(target: PrivateMessageTarget, now: Long = System.currentTimeMillis()): String = synchronized(lock) {
        validate(target)
        require(now >= 0)
        // Expired drafts are dropped only while they are still empty.
        val rows = store.load().filterTo(mutableListOf()) { now - it.updatedAt <= lifetime || decode(it).text.isNotEmpty() }
        // An exact target match returns its id without touching updatedAt, even when that draft
        // already holds text.
        rows.firstOrNull { decode(it).target == target }?.let { return@synchronized it.id }
        // Reuse an empty draft on the same route before creating a new one.
        val reusableIndex = rows.indexOfFirst { row ->
            decode(row).let { it.text.isEmpty() && it.target.route() == target.route() }
        }
        if (reusableIndex >= 0) {
            val id = rows[reusableIndex].id
            // Overwriting the row retargets it and resets updatedAt to now.
            rows[reusableIndex] = encode(PrivateReply(id, target, ""), now)
            store.save(rows)
            return@synchronized id
        }
        // When full, evict the oldest empty draft.
        if (rows.size >= 64) rows.remove(rows.filter { decode(it).text.isEmpty() }.minByOrNull(Draft::updatedAt) ?: error("Check failed."))
        PrivateReply(UUID.randomUUID().toString(), target, "").let { encode(it, now) }.also(rows::add)
        store.save(rows)
        rows.last().id
    }

    fun get(id: String): PrivateReply? = synchronized(lock) {
        canonical(id)
        store.load().firstOrNull { it.id == id }?.let(::decode)
    }

    fun targets(): Map<String, PrivateMessageTarget> = synchronized(lock) {
        store.load().map(::decode).associate { it.id to it.target }
    }

    fun capture(id: String, text: String): PrivateReply = synchronized(lock) {
        canonical(id)
        require(text.isNotBlank() && text.length <= 8000)
        val rows = store.load().toMutableList()
        val index = rows.indexOfFirst { it.id == id }
        check(index >= 0)
        val reply = decode(rows[index])
        // Text can be set only once: repeating the identical text succeeds, and a different text
        // throws.
        check(reply.text.isEmpty() || reply.text == text)
        // The row keeps its earlier updatedAt, so capturing text does not reset its age.
        reply.copy(text = text).also { rows[index] = encode(it, rows[index].updatedAt) }
        store.save(rows)
        reply.copy(text = text)
    }

    fun replies(owner: String): List<PrivateReply> = synchronized(lock) {
        store.load().map(::decode).filter { it.target.owner == owner && it.text.isNotEmpty() }
    }

    fun discard(id: String) = synchronized(lock) {
        canonical(id)
        store.save(store.load().filterNot { it.id == id })
    }

    private fun encode(reply: PrivateReply, now: Long) = Draft(
        reply.id,
        JSONObject()
            .put("version", 1)
            .put("owner", reply.target.owner)
            .put("contact", reply.target.contact)
            .put("identity", reply.target.identity)
            .put("event", reply.target.event)
            .put("group", reply.target.group ?: JSONObject.NULL)
            .toString(),
        reply.text,
        DraftTransport.VEILID,
        now,
    )

    private fun decode(row: Draft): PrivateReply {
        // Any row that fails these checks throws, which aborts whichever call is decoding the
        // stored list.
        check(row.transport == DraftTransport.VEILID)
        val json = JSONObject(row.recipient)
        check(json.getInt("version") == 1)
        val target = PrivateMessageTarget(
            json.getString("owner"),
            json.getInt("contact"),
            json.getString("identity"),
            json.getString("event"),
            if (json.isNull("group")) null else json.getString("group"),
        )
        validate(target)
        return PrivateReply(row.id, target, row.body.also { require(it.length <= 8000) })
    }

    /**
     * A direct target needs an identity of 1 to 64 characters and a positive contact. A group
     * target needs a canonical UUID group, contact 0 and an empty identity.
     */
    private fun validate(target: PrivateMessageTarget) {
        require(target.owner.length in 1..64)
        if (target.group == null) {
            require(target.identity.length in 1..64 && target.contact > 0)
        } else {
            canonical(target.group)
            require(target.contact == 0 && target.identity.isEmpty())
        }
        canonical(target.event)
    }

    /**
     * Accepts only the exact lowercase form that UUID.toString produces, so uppercase input fails
     * with IllegalArgumentException.
     */
    private fun canonical(id: String) = require(UUID.fromString(id).toString() == id)

    private companion object {
        val lock = Any()
        const val lifetime = 7L * 24 * 60 * 60 * 1000
    }
}
