/*
 * Stores launcher targets as JSON rows in a DraftStore namespace and returns random UUID ids for
 * them. create reuses the id of an equal stored target or appends a new row, and get finds a
 * target by id. Both run under one lock shared by all instances. encode validates every field, and
 * decode runs encode again, so stored rows must meet the same limits as new ones.
 */
package org.fenvirex.communicator

import android.content.Context
import org.json.JSONObject
import java.util.UUID

internal class LauncherTargets(context: Context, namespace: String = "launcher-targets-m9") {
    private val store = DraftStore(context, namespace)

    fun create(target: LauncherTarget): String = synchronized(lock) {
        val encoded = encode(target)
        val rows = store.load()
        val existing = rows.map { it to decode(it) }.firstOrNull { it.second == target }
        // Equal targets share one id, so asking again for the same conversation returns the
        // existing id.
        if (existing != null) return@synchronized existing.first.id
        // The namespace is capped at 64 rows. A 65th distinct target throws IllegalStateException.
        check(rows.size < 64)
        val id = UUID.randomUUID().toString()
        store.save(
            rows + Draft(
                id,
                ROUTE_KIND,
                encoded,
                null,
                System.currentTimeMillis(),
            ),
        )
        id
    }

    fun get(id: String): LauncherTarget? = synchronized(lock) {
        LauncherLinks.requireValidId(id)
        // An unknown id gives null. Every row is decoded before matching, so one malformed stored
        // row makes the lookup throw.
        store.load().map { it.id to decode(it) }.firstOrNull { it.first == id }?.second
    }

    private fun encode(target: LauncherTarget): String {
        val json = JSONObject().put("version", 1)
        when (target.route) {
            is InboxRoute.Sms -> {
                require(target.route.thread > 0 && target.address.length in 1..256)
                json.put("kind", "sms").put("thread", target.route.thread)
                    .put("address", target.address)
            }
            is InboxRoute.SmsDraft -> throw IllegalStateException(
                "Unsent drafts are local navigation only",
            )
            is InboxRoute.Private -> {
                require(target.route.owner.length in 1..64 && target.route.identity.length in 1..64 &&
                    target.route.contact > 0 && target.address.isEmpty())
                json.put("kind", "private").put("owner", target.route.owner)
                    .put("contact", target.route.contact).put("identity", target.route.identity)
            }
            is InboxRoute.Group -> {
                require(target.route.owner.length in 1..64 && target.address.isEmpty())
                LauncherLinks.requireValidId(target.route.group)
                json.put("kind", "group").put("owner", target.route.owner)
                    .put("group", target.route.group)
            }
        }
        return json.toString()
    }

    private fun decode(row: Draft): LauncherTarget {
        // Rows that create did not write, such as those with another recipient or with a transport
        // set, are rejected.
        check(row.recipient == ROUTE_KIND && row.transport == null)
        val json = JSONObject(row.body)
        check(json.getInt("version") == 1)
        val target = when (json.getString("kind")) {
            "sms" -> LauncherTarget(
                InboxRoute.Sms(json.getLong("thread")),
                json.getString("address"),
            )
            "private" -> LauncherTarget(
                InboxRoute.Private(
                    owner = json.getString("owner"),
                    contact = json.getInt("contact"),
                    identity = json.getString("identity"),
                ),
            )
            "group" -> LauncherTarget(
                InboxRoute.Group(json.getString("owner"), json.getString("group")),
            )
            else -> error("Unsupported shortcut target")
        }
        // Encoding again applies the same length and id checks, so a stored row with, for example,
        // an empty owner throws here.
        encode(target)
        return target
    }

    private companion object {
        /**
         * The lock sits on the companion, so separate instances over the same store still
         * serialize their load-then-save steps.
         */
        val lock = Any()
        const val ROUTE_KIND = "launcher-route-v1"
    }
}
