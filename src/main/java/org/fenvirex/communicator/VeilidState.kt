/*
 * Turns a JSON snapshot into an immutable VeilidState, checking collection sizes, id formats and
 * numeric ranges with require and cutting strings to fixed lengths. parse reads contacts,
 * retention, attachment storage, groups, devices and the device pairing review in that order.
 * Contacts and groups both hand their message arrays to parseMessages, which also builds
 * attachment and reaction records. Absent optional keys fall back to the org.json opt defaults,
 * while keys read with get* must be present and correctly typed. No state is shared between calls;
 * each parse builds a fresh object.
 */
package org.fenvirex.communicator

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The defaults describe a node that is not running and holds no data; parse passes every field
 * explicitly.
 */
data class VeilidState(
    val running: Boolean = false,
    val connection: String = "stopped",
    val status: String = "",
    val identity: String = "",
    val device: String = "",
    val contacts: List<VeilidContact> = emptyList(),
    val pending: Int = 0,
    val readReceipts: Boolean = false,
    val typingIndicators: Boolean = false,
    val retentionDays: Int = 0,
    val attachmentStorage: VeilidAttachmentStorage? = null,
    val groups: List<VeilidGroup> = emptyList(),
    val devices: List<VeilidDevice> = emptyList(),
    val deviceReview: VeilidDeviceReview? = null
) {
    companion object {
        /**
         * A failed require or UUID.fromString throws IllegalArgumentException, and a missing
         * required key throws JSONException, so one bad entry rejects the whole snapshot instead
         * of yielding a partial state.
         */
        fun parse(value: JSONObject): VeilidState {
            val contactArray = value.optJSONArray("contacts")
            // At most 1,000 contacts; a missing array counts as length 0 and produces an empty
            // list.
            require((contactArray?.length() ?: 0) <= 1_000)
            val contacts = (0 until (contactArray?.length() ?: 0)).map { contactIndex ->
                val item = contactArray!!.getJSONObject(contactIndex)
                val messageArray = item.optJSONArray("messages")
                // The same 10,000 cap is checked again inside parseMessages, which also serves
                // groups.
                require((messageArray?.length() ?: 0) <= 10_000)
                VeilidContact(
                    id = item.getInt("id"),
                    name = item.optString("name").take(256),
                    identity = item.optString("identity_id").take(512),
                    safetyNumber = item.optString("safety_number").take(512),
                    verified = item.optBoolean("verified"),
                    sessionReady = item.optBoolean("session_ready"),
                    messages = parseMessages(messageArray),
                    richReady = item.optBoolean("rich_ready"),
                    richStatus = item.optString("rich_status").take(256),
                    typing = item.optBoolean("typing"),
                    richGroups = item.optBoolean("rich_groups")
                )
            }
            // A missing retention_days reads as 0, which is in the set; a value such as 14 fails
            // the require.
            val retentionOptions = setOf(0, 7, 30, 90)
            val retention = value.optInt("retention_days")
            require(retention in retentionOptions)
            val storageObject = value.optJSONObject("attachment_storage")
            val storage = storageObject?.let {
                val limit = it.getLong("max_bytes")
                val used = it.getLong("used_bytes")
                // The limit must be from 1 up to 2,147,483,647 bytes and used must not exceed it,
                // so limit 1000 with used 1200 is rejected.
                require(limit in 1L..<2_147_483_648L && used in 0L..limit)
                // optInt yields 0 when the key is absent, so a storage object without
                // partial_ttl_days fails the 1 to 365 check.
                val partialDays = it.optInt("partial_ttl_days")
                require(partialDays in 1..<366)
                VeilidAttachmentStorage(used, limit, partialDays)
            }
            val groupArray = value.optJSONArray("groups")
            require((groupArray?.length() ?: 0) <= 128)
            val groups = (0 until (groupArray?.length() ?: 0)).map { groupIndex ->
                val item = groupArray!!.getJSONObject(groupIndex)
                val groupId = item.getString("id")
                // Only canonical UUID strings are accepted as group ids.
                require(UUID.fromString(groupId).toString() == groupId)
                // Unlike the top-level arrays, members is required, and a group may list at most 8
                // of them.
                val memberArray = item.getJSONArray("members")
                require(memberArray.length() <= 8)
                val members = (0 until memberArray.length()).map { memberIndex ->
                    val member = memberArray.getJSONObject(memberIndex)
                    VeilidGroupMember(
                        member.getString("identity_id").take(512),
                        member.getString("device_id").take(512),
                        member.optString("name").take(256)
                    )
                }
                VeilidGroup(
                    groupId,
                    item.getString("title").take(256),
                    item.getLong("epoch").also { require(it >= 0) },
                    item.optBoolean("joined"),
                    item.optBoolean("frozen"),
                    item.optBoolean("admin"),
                    members,
                    parseMessages(item.optJSONArray("messages")),
                    item.optBoolean("can_reply"),
                    item.optString("membership_hash").take(128)
                )
            }
            val deviceArray = value.optJSONArray("devices")
            require((deviceArray?.length() ?: 0) <= 128)
            val devices = (0 until (deviceArray?.length() ?: 0)).map { deviceIndex ->
                val item = deviceArray!!.getJSONObject(deviceIndex)
                // optBoolean returns false both for false and for a missing key, so the extra has
                // check keeps those two cases apart.
                VeilidDevice(
                    item.getString("device_id").take(512),
                    item.optString("name").take(256),
                    item.optBoolean("revoked"),
                    item.optBoolean("current"),
                    item.optBoolean("history_enabled"),
                    // Records whether the history flag was reported at all.
                    item.has("history_enabled")
                )
            }
            val review = value.optJSONObject("device_pairing")?.let { item ->
                val stage = item.optString("stage").take(64)
                val reviewId = item.optLong("review_id")
                // These three stages need a positive review_id; any other stage, including an
                // empty one, accepts 0 when review_id is missing.
                require(stage !in setOf("ready_to_approve", "ready_to_complete", "ready_to_revoke") || reviewId > 0)
                VeilidDeviceReview(
                    stage,
                    reviewId,
                    item.optString("summary").take(8_192),
                    if (item.isNull("device_id")) "" else item.optString("device_id").take(512),
                    if (item.isNull("identity_id")) "" else item.optString("identity_id").take(512),
                    item.optBoolean("resumable_grant"),
                    item.optBoolean("pending_request"),
                    item.optBoolean("needs_profile_confirmation")
                )
            }
            return VeilidState(
                running = value.optBoolean("running"),
                connection = value.optString("connection", "stopped"),
                status = value.optString("status").take(512),
                identity = value.optString("identity_id").take(512),
                device = value.optString("device_id").take(512),
                contacts = contacts,
                pending = value.optInt("pending").coerceAtLeast(0),
                readReceipts = value.optBoolean("read_receipts"),
                typingIndicators = value.optBoolean("typing_indicators"),
                retentionDays = retention,
                attachmentStorage = storage,
                groups = groups,
                devices = devices,
                deviceReview = review
            )
        }

        private fun parseMessages(messageArray: JSONArray?): List<VeilidMessage> {
            // A null array yields an empty list; a longer array than 10,000 entries throws.
            require((messageArray?.length() ?: 0) <= 10_000)
            return (0 until (messageArray?.length() ?: 0)).map { messageIndex ->
                val item = messageArray!!.getJSONObject(messageIndex)
                val attachmentObject = item.optJSONObject("attachment")
                val attachment = attachmentObject?.let {
                    val attachmentId = it.getString("id")
                    // Only canonical UUID strings are accepted as attachment ids.
                    require(UUID.fromString(attachmentId).toString() == attachmentId)
                    val size = it.getLong("size")
                    // Accepts sizes from 1 to 8,388,608 bytes inclusive, so an empty attachment or
                    // one of 8,388,609 bytes is rejected.
                    require(size in 1L..<8_388_609L)
                    VeilidAttachmentInfo(
                        attachmentId,
                        safeVeilidAttachmentName(it.getString("name")),
                        safeVeilidAttachmentMime(it.getString("mime")),
                        size,
                        it.optBoolean("complete"),
                        it.optInt("received_chunks").coerceIn(0, 4_096),
                        it.optInt("total_chunks").coerceIn(0, 4_096)
                    )
                }
                val reactionArray = item.optJSONArray("reactions")
                // More than 64 reactions on one message rejects the snapshot.
                require((reactionArray?.length() ?: 0) <= 64)
                val reactions = (0 until (reactionArray?.length() ?: 0)).map { reactionIndex ->
                    val reaction = reactionArray!!.getJSONObject(reactionIndex)
                    VeilidReaction(
                        reaction.getString("value").take(64),
                        reaction.optInt("count").coerceIn(0, 10_000),
                        reaction.optBoolean("mine")
                    )
                }
                // direction and status are kept untruncated, kind defaults to "text", and expired
                // is true if either the expired flag is set or status equals "expired". reply_to
                // and reply_preview become empty strings when absent or null, whereas group_action
                // and cannot_view become null.
                VeilidMessage(
                    item.optString("id").take(512),
                    item.optString("direction"),
                    item.optString("text").take(16_384),
                    item.optString("status"),
                    item.optLong("created_at_unix"),
                    item.optString("kind", "text"),
                    attachment,
                    item.optBoolean("edited"),
                    item.optBoolean("deleted"),
                    if (item.isNull("reply_to")) "" else item.optString("reply_to").take(512),
                    reactions,
                    item.optBoolean("read"),
                    item.optBoolean("expired") || item.optString("status") == "expired",
                    if (item.isNull("reply_preview")) "" else item.optString("reply_preview").take(4_096),
                    item.optBoolean("synchronized"),
                    item.optBoolean("authored_by_self"),
                    item.optString("sender").take(512),
                    if (item.isNull("group_action")) null else item.optString("group_action").take(64),
                    if (item.isNull("cannot_view")) null else item.optString("cannot_view").take(256)
                )
            }
        }
    }
}
