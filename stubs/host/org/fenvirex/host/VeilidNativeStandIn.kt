// Stands in for the native library communicator_native and the Veilid network behind it: a
// Robolectric shadow of VeilidNative (setup, command) that answers the JSON commands of
// shared/notes/veilid.md as one local node, computing every answer from the requests it got.
// Further nodes (peers, other devices) live in the same process: a message sent to a contact
// reaches the node holding that identity, and tests act as the other party through peer(name).
// The start and the tests register the shadow (@Config(shadows = [VeilidNativeStandIn::class]))
// and call VeilidNativeStandIn.reset(); the app's main code never does.
package org.fenvirex.host

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.UUID
import org.fenvirex.communicator.NativeSecrets
import org.fenvirex.communicator.VeilidNative
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VeilidNative::class)
class VeilidNativeStandIn {
    class Message(val id: String, val direction: String, var text: String, val kind: String = "text") {
        var status = "stored"
        val created = System.currentTimeMillis() / 1000
        var attachment: String? = null
        var edited = false
        var deleted = false
        var read = false
        var replyTo: String? = null
        var replyPreview: String? = null
        var sender = ""
        var groupAction: String? = null
        val reactions = linkedMapOf<String, MutableSet<String>>()
    }

    class Contact(val id: Int, val name: String, val identity: String, val rich: Boolean) {
        var verified = false
        var typing = false
        val messages = mutableListOf<Message>()
    }

    class Group(val id: String, var title: String, val admin: String) {
        var epoch = 0L
        var joined = false
        val members = linkedMapOf<String, Pair<String, String>>()
        val messages = mutableListOf<Message>()
    }

    class Attachment(val name: String, val mime: String, val bytes: ByteArray, val contact: Int) {
        var sentAs: String? = null
    }

    private class Staging(val contact: Int, val name: String, val mime: String) {
        val data = ByteArrayOutputStream()
        var index = 0
    }

    /** One Veilid node: its identity, contacts, groups, devices, attachments and pairing review. */
    class Node(val label: String) {
        var running = false
        var identity = ""
        var device = UUID.randomUUID().toString()
        var name = ""
        var readReceipts = false
        var typingIndicators = false
        var retention = 0
        val contacts = mutableListOf<Contact>()
        val groups = mutableListOf<Group>()
        val devices = linkedMapOf<String, JSONObject>()
        var review: JSONObject? = null
        private var reviewed: JSONObject? = null
        private var nextReview = 0L
        private val staging = mutableMapOf<String, Staging>()
        val attachments = mutableMapOf<String, Attachment>()
        private val sends = mutableMapOf<String, Boolean>()
        /** Whether root operations see a fresh device-credential authorization (NativeSecrets for the local node). */
        var rootAuthorized: () -> Boolean = { true }

        private fun contact(request: JSONObject): Contact =
            contacts.first { it.id == request.getInt("contact_id") }

        private fun group(request: JSONObject): Group = groups.first { it.id == request.getString("group_id") }

        fun handle(request: JSONObject): JSONObject {
            val op = request.getString("op")
            require(op !in rootOps || rootAuthorized()) { "root authorization required" }
            val reply = JSONObject().put("ok", true)
            when (op) {
                "snapshot" -> Unit
                "start" -> running = true
                "tick" -> Unit
                "stop" -> running = false
                "create_identity" -> {
                    require(identity.isEmpty() && request.getString("name").isNotBlank())
                    identity = UUID.randomUUID().toString()
                    name = request.getString("name")
                    devices[device] = JSONObject().put("device_id", device).put("name", name).put("current", true)
                }
                "share", "share_rich" -> {
                    require(identity.isNotEmpty())
                    val body = JSONObject().put("identity_id", identity).put("name", name).put("rich", op == "share_rich")
                    val card = JSONObject().put("body", body).toString()
                    reply.put("card", if (op == "share") card else "FENVIREX-RICH-1:" + encode(card.toByteArray()))
                }
                "import_contact" -> {
                    val text = request.getString("card")
                    val body = JSONObject(if (text.startsWith("FENVIREX-RICH-1:")) String(decode(text.substringAfter(':'))) else text)
                        .getJSONObject("body")
                    val peer = body.getString("identity_id")
                    require(identity.isNotEmpty() && peer != identity && contacts.none { it.identity == peer })
                    contacts += Contact((contacts.maxOfOrNull { it.id } ?: 0) + 1, body.optString("name"), peer, body.optBoolean("rich"))
                }
                "verify_contact" -> contact(request).let {
                    require(request.getString("safety_number") == safety(it.identity))
                    it.verified = true
                }
                "set_privacy" -> {
                    require(request.getInt("retention_days") in setOf(0, 7, 30, 90))
                    readReceipts = request.getBoolean("read_receipts")
                    typingIndicators = request.getBoolean("typing_indicators")
                    retention = request.getInt("retention_days")
                }
                "send", "send_attachment" -> send(request, contact(request), reply)
                "send_event" -> event(request, contact(request), reply)
                "send_status" -> sends[request.getString("message_id")]?.let { reply.put("accepted", it) } ?: reply.put("ok", false)
                "attachment_begin" -> {
                    val token = UUID.randomUUID().toString()
                    staging[token] = Staging(contact(request).id, request.getString("name"), request.getString("mime"))
                    reply.put("token", token)
                }
                "attachment_upload" -> {
                    val staged = staging.getValue(request.getString("token"))
                    val bytes = decode(request.getString("data_b64"))
                    require(request.getInt("index") == staged.index && bytes.size in 1..49_152 && staged.data.size() + bytes.size <= MAX_ATTACHMENT)
                    staged.data.write(bytes)
                    staged.index++
                }
                "attachment_finish" -> {
                    val staged = staging.remove(request.getString("token"))!!
                    require(staged.data.size() > 0)
                    val id = UUID.randomUUID().toString()
                    attachments[id] = Attachment(staged.name, staged.mime, staged.data.toByteArray(), staged.contact)
                    reply.put("attachment", JSONObject().put("id", id).put("name", staged.name).put("mime", staged.mime).put("size", staged.data.size()))
                }
                "attachment_cancel" -> staging.remove(request.getString("token"))
                "attachment_draft_status" -> {
                    val stored = attachments[request.getString("attachment_id")]?.takeIf { it.contact == request.getInt("contact_id") }
                    reply.put("exists", stored != null).put("accepted_message_id", stored?.sentAs ?: JSONObject.NULL)
                }
                "attachment_read" -> {
                    val stored = attachments.getValue(request.getString("attachment_id"))
                    val start = request.getInt("index") * 49_152
                    val end = minOf(stored.bytes.size, start + 49_152)
                    reply.put("data_b64", encode(stored.bytes.copyOfRange(minOf(start, end), end))).put("eof", end == stored.bytes.size)
                }
                "confirm_local_profile" -> {
                    require(request.getString("expected_identity_id") == identity && request.getString("expected_device_id") == device)
                    review = JSONObject().put("stage", "idle")
                }
                "pairing_invitation" -> {
                    require(identity.isNotEmpty())
                    val body = JSONObject().put("identity_id", identity).put("challenge", UUID.randomUUID().toString()).put("expires_at_unix", expiry())
                    reply.put("card", JSONObject().put("body", body).toString())
                }
                "pairing_prepare_request" -> {
                    require(identity.isEmpty())
                    val invitation = JSONObject(request.getString("invitation")).getJSONObject("body")
                    val body = JSONObject().put("device_id", device).put("device_name", request.getString("device_name"))
                        .put("invitation", JSONObject().put("body", invitation)).put("expires_at_unix", expiry())
                    reply.put("card", JSONObject().put("body", body).put("device_signature", sign(body.toString())).toString())
                    review = JSONObject().put("stage", "idle").put("pending_request", true)
                }
                "pairing_review_request" -> {
                    val card = JSONObject(request.getString("request"))
                    val body = card.getJSONObject("body")
                    require(card.getString("device_signature") == sign(body.toString()))
                    require(body.getJSONObject("invitation").getJSONObject("body").getString("identity_id") == identity)
                    review(body, "ready_to_approve", body.getString("device_id"), identity, body.getString("device_name"))
                }
                "pairing_approve" -> {
                    val approved = checkNotNull(reviewed).also { check(request.getLong("review_id") == nextReview) }
                    devices[approved.getString("device_id")] = JSONObject().put("device_id", approved.getString("device_id"))
                        .put("name", approved.getString("device_name")).put("history_enabled", request.getBoolean("share_history"))
                    val grant = JSONObject().put("identity_id", identity).put("name", name).put("device_id", approved.getString("device_id"))
                        .put("share_history", request.getBoolean("share_history")).put("expires_at_unix", expiry())
                    reply.put("card", "FENVIREX-LINK-1:" + encode(JSONObject().put("grant", JSONObject().put("body", grant)).toString().toByteArray()))
                    review = JSONObject().put("stage", "idle")
                }
                "pairing_review_grant" -> {
                    val grant = JSONObject(String(decode(request.getString("grant").substringAfter("FENVIREX-LINK-1:"))))
                        .getJSONObject("grant").getJSONObject("body")
                    require(grant.getString("device_id") == device && grant.getLong("expires_at_unix") > now())
                    review(grant, "ready_to_complete", device, grant.getString("identity_id"), grant.getString("name"))
                }
                "pairing_complete" -> {
                    val grant = checkNotNull(reviewed).also { check(request.getLong("review_id") == nextReview) }
                    identity = grant.getString("identity_id")
                    name = grant.getString("name")
                    devices[device] = JSONObject().put("device_id", device).put("name", name).put("current", true)
                    review = JSONObject().put("stage", "idle").put("needs_profile_confirmation", true)
                }
                "pairing_resume_grant" -> require(review?.optBoolean("resumable_grant") == true)
                "pairing_cancel" -> review = null
                "device_review_revoke" -> {
                    val target = devices.getValue(request.getString("device_id"))
                    require(!target.optBoolean("current") && !target.optBoolean("revoked"))
                    review(target, "ready_to_revoke", target.getString("device_id"), identity, target.optString("name"))
                }
                "revoke_device" -> {
                    check(request.getLong("review_id") == nextReview && reviewed?.getString("device_id") == request.getString("device_id"))
                    devices.getValue(request.getString("device_id")).put("revoked", true)
                    review = JSONObject().put("stage", "idle")
                }
                "set_device_history" -> devices.getValue(request.getString("device_id")).put("history_enabled", request.getBoolean("enabled"))
                "group_create" -> {
                    val ids = request.getJSONArray("contact_ids")
                    require(ids.length() in 1..7 && groups.none { it.id == request.getString("group_id") })
                    val created = Group(request.getString("group_id"), request.getString("title"), identity)
                    created.joined = true
                    created.members[identity] = device to name
                    (0 until ids.length()).map { index -> contacts.first { it.id == ids.getInt(index) } }.forEach { member ->
                        created.members[member.identity] = "" to member.name
                        // Each member's node gets its copy of the group straight away, within this
                        // call, through the in-process network map. On a Veilid network, the group
                        // would instead reach a separate node over the network.
                        network.values.firstOrNull { it.identity == member.identity }?.groups?.add(
                            Group(created.id, created.title, identity).also { copy -> copy.members.putAll(created.members) }
                        )
                    }
                    groups += created
                }
                "group_update" -> group(request).let {
                    require(it.admin == identity)
                    it.title = request.getString("title")
                    it.epoch++
                }
                "group_accept" -> group(request).joined = true
                "group_leave" -> group(request).let {
                    it.joined = false
                    it.members.remove(identity)
                }
                "group_send" -> {
                    val target = group(request)
                    require(target.joined && request.getLong("expected_epoch") == target.epoch && request.getString("membership_hash") == hash(target))
                    val id = request.getString("message_id")
                    target.messages += Message(id, "outgoing", request.getString("text")).apply { sender = identity; replyTo = request.optString("reply_to").ifEmpty { null } }
                    network.values.filter { it !== this && it.identity in target.members.keys }.forEach { peer ->
                        peer.groups.firstOrNull { it.id == target.id }?.messages?.add(
                            Message(id, "incoming", request.getString("text")).apply { sender = identity }
                        )
                    }
                    reply.put("accepted", true).put("message_id", id)
                }
                else -> return JSONObject().put("ok", false).put("code", "unknown_op")
            }
            return reply.put("state", state())
        }

        private fun review(subject: JSONObject, stage: String, deviceId: String, identityId: String, summary: String) {
            reviewed = subject
            review = JSONObject().put("stage", stage).put("review_id", ++nextReview).put("summary", summary)
                .put("device_id", deviceId).put("identity_id", identityId)
        }

        private fun send(request: JSONObject, to: Contact, reply: JSONObject) {
            require(to.verified && request.getString("text").length <= 16_000)
            val id = request.getString("message_id")
            val attachment = request.optString("attachment_id").ifEmpty { null }?.let { attachments.getValue(it) }
            require(attachment == null || to.rich && attachment.contact == to.id && attachment.sentAs == null)
            if (to.messages.none { it.id == id }) {
                val message = Message(id, "outgoing", request.getString("text"))
                message.attachment = request.optString("attachment_id").ifEmpty { null }
                attachment?.sentAs = id
                deliver(to, message)
            }
            sends[id] = true
            reply.put("accepted", true).put("message_id", id)
        }

        private fun event(request: JSONObject, to: Contact, reply: JSONObject) {
            val kind = request.getString("kind")
            val id = request.getString("message_id")
            val target = to.messages.firstOrNull { it.id == request.optString("target_message_id") }
            require(to.verified && (to.rich || kind == "typing"))
            when (kind) {
                "reply" -> {
                    val message = Message(id, "outgoing", request.getString("text"))
                    message.replyTo = checkNotNull(target).id
                    message.replyPreview = target.text.take(4_096)
                    if (to.messages.none { it.id == id }) deliver(to, message)
                    sends[id] = true
                }
                "reaction" -> checkNotNull(target).reactions.getOrPut(request.getString("reaction")) { mutableSetOf() }.let {
                    if (request.optBoolean("remove")) it.remove(identity) else it.add(identity)
                }
                "edit" -> checkNotNull(target).takeIf { it.direction == "outgoing" }!!.apply { text = request.getString("text"); edited = true }
                "delete" -> checkNotNull(target).takeIf { it.direction == "outgoing" }!!.apply { text = ""; deleted = true }
                "read" -> checkNotNull(target).takeIf { it.direction == "incoming" && readReceipts }!!.read = true
                "typing" -> require(typingIndicators)
                else -> throw IllegalArgumentException(kind)
            }
            reply.put("accepted", true).put("message_id", id)
        }

        // Stores the outgoing copy and hands an incoming one to the node holding the contact's
        // identity, if it knows this node as a contact (the network keeps it until that node looks).
        private fun deliver(to: Contact, message: Message) {
            to.messages += message
            // Delivery here is a direct copy into another Node object in the same process, made
            // within the same call, so the outgoing copy turns delivered at once. On a Veilid
            // network, a message travels between separate nodes over the network instead.
            val peer = network.values.firstOrNull { it !== this && it.identity == to.identity }
                ?.contacts?.firstOrNull { it.identity == identity } ?: return
            message.status = "delivered"
            peer.messages += Message(message.id, "incoming", message.text, message.kind).also { copy ->
                copy.replyTo = message.replyTo
                copy.replyPreview = message.replyPreview
                message.attachment?.let { id ->
                    copy.attachment = id
                    val owner = network.values.first { it.identity == to.identity }
                    attachments[id]?.let { owner.attachments[id] = Attachment(it.name, it.mime, it.bytes, peer.id) }
                }
            }
        }

        private fun safety(peer: String) = listOf(identity, peer).sorted().joinToString("").let { text ->
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(12)
                .joinToString(" ") { ((it.toInt() and 0xFF) * 99 / 255).toString().padStart(2, '0') }
        }

        private fun hash(group: Group) = sign(group.members.keys.sorted().joinToString(","))

        fun state(): JSONObject = JSONObject()
            .put("running", running)
            .put("connection", if (running) "connected" else "stopped")
            .put("identity_id", identity)
            .put("device_id", if (identity.isEmpty()) "" else device)
            .put("read_receipts", readReceipts)
            .put("typing_indicators", typingIndicators)
            .put("retention_days", retention)
            .put("attachment_storage", JSONObject().put("max_bytes", 64L * MAX_ATTACHMENT)
                .put("used_bytes", attachments.values.sumOf { it.bytes.size.toLong() }).put("partial_ttl_days", 7))
            .put("contacts", JSONArray(contacts.map { contact ->
                JSONObject().put("id", contact.id).put("name", contact.name).put("identity_id", contact.identity)
                    .put("safety_number", safety(contact.identity)).put("verified", contact.verified).put("session_ready", true)
                    .put("rich_ready", contact.rich).put("rich_groups", contact.rich).put("typing", contact.typing)
                    .put("messages", JSONArray(contact.messages.map { message(it, contact.id) }))
            }))
            .put("groups", JSONArray(groups.map { group ->
                JSONObject().put("id", group.id).put("title", group.title).put("epoch", group.epoch).put("joined", group.joined)
                    .put("admin", group.admin == identity).put("can_reply", group.joined).put("membership_hash", hash(group))
                    .put("members", JSONArray(group.members.map { (id, member) ->
                        JSONObject().put("identity_id", id).put("device_id", member.first).put("name", member.second)
                    }))
                    .put("messages", JSONArray(group.messages.map { message(it, null) }))
            }))
            .put("devices", JSONArray(devices.values.map { JSONObject(it.toString()) }))
            .also { state -> review?.let { state.put("device_pairing", it) } }

        private fun message(message: Message, contact: Int?): JSONObject = JSONObject()
            .put("id", message.id).put("direction", message.direction).put("text", message.text).put("status", message.status)
            .put("created_at_unix", message.created).put("kind", message.kind).put("edited", message.edited)
            .put("deleted", message.deleted).put("read", message.read).put("authored_by_self", message.direction == "outgoing")
            .put("reply_to", message.replyTo ?: JSONObject.NULL).put("reply_preview", message.replyPreview ?: JSONObject.NULL)
            .put("sender", message.sender).put("group_action", message.groupAction ?: JSONObject.NULL)
            .put("reactions", JSONArray(message.reactions.filterValues { it.isNotEmpty() }.map { (value, who) ->
                JSONObject().put("value", value).put("count", who.size).put("mine", identity in who)
            }))
            .also { json ->
                message.attachment?.let { attachments[it] }?.let { stored ->
                    json.put("attachment", JSONObject().put("id", message.attachment).put("name", stored.name).put("mime", stored.mime)
                        .put("size", stored.bytes.size).put("complete", true))
                }
            }
    }

    companion object {
        private const val MAX_ATTACHMENT = 8_388_608
        private val rootOps = setOf(
            "create_identity", "share", "share_rich", "pairing_invitation", "pairing_prepare_request",
            "pairing_approve", "pairing_complete", "revoke_device", "set_device_history"
        )
        private val network = linkedMapOf<String, Node>()

        /** The node the app talks to. */
        val local: Node get() = network.getOrPut("local") { Node("local").also { it.rootAuthorized = NativeSecrets::rootAuthorization } }

        /** Another node on the same network (another person or another device). */
        fun peer(label: String): Node = network.getOrPut(label) { Node(label) }

        /** Forgets every node; the next request starts from an empty local node. */
        fun reset() {
            network.clear()
        }

        /** The native setup: the library asks NativeSecrets for its storage key, as on a device. */
        @JvmStatic
        @Implementation
        fun setup(context: Context) {
            NativeSecrets.dataDirectory()
            NativeSecrets.storageKey(true).fill(0)
        }

        @JvmStatic
        @Implementation
        fun command(request: String): String = try {
            local.handle(JSONObject(request)).toString()
        } catch (error: Exception) {
            JSONObject().put("ok", false).put("code", "native").put("detail", error::class.java.simpleName).toString()
        }

        private fun now() = System.currentTimeMillis() / 1000
        private fun expiry() = now() + 600
        private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        private fun decode(text: String) = Base64.decode(text, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        private fun sign(text: String) = encode(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))
    }
}
