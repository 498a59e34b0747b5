/*
 * Publishes and pins launcher shortcuts through the system ShortcutManager. Every shortcut is
 * built by info with a LauncherLinks intent, so a tap comes back through LauncherLinks.parse.
 * conversationInfo builds conversation shortcuts, requestPin pins them, and disable later disables
 * them under the same id scheme. Service failures become false or are dropped, but invalid ids and
 * draft routes throw.
 */
package org.fenvirex.communicator

import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon

internal class LauncherShortcuts(private val context: Context) {
    /**
     * This is looked up on each access. When it is null, every caller returns false or does
     * nothing.
     */
    private val manager: ShortcutManager?
        get() = context.getSystemService(ShortcutManager::class.java)

    // Only adds the shortcuts when the launcher's copies differ from the current ones.
    fun publishNavigation(): Boolean {
        try {
            val items = listOf(
                info("m9-inbox", R.string.launcher_inbox, LauncherEntry.Inbox),
                info("m9-new-message", R.string.m8_new, LauncherEntry.NewMessage),
            )
            val service = manager ?: return false
            val current = service.dynamicShortcuts
            // The shortcuts count as unchanged only if each item has an enabled published copy
            // with the same id, label and link. A missing, disabled or changed copy triggers a
            // full add.
            val same = items.all { item ->
                current.any { it.id == item.id && it.isEnabled &&
                    it.shortLabel == item.shortLabel && it.intent?.data == item.intent?.data }
            }
            return same || service.addDynamicShortcuts(items)
        } catch (e: RuntimeException) {
            return false
        }
    }

    fun pinSupported(): Boolean = try {
        manager?.isRequestPinShortcutSupported == true
    } catch (e: RuntimeException) {
        false
    }

    fun conversationInfo(id: String, target: LauncherTarget): ShortcutInfo {
        LauncherLinks.requireValidId(id)
        // Draft routes throw here, so callers must exclude them before building a pin.
        val label = when (target.route) {
            is InboxRoute.Sms -> R.string.launcher_sms_conversation
            is InboxRoute.Private -> R.string.launcher_private_conversation
            is InboxRoute.Group -> R.string.launcher_group_conversation
            is InboxRoute.SmsDraft -> throw IllegalStateException(
                "Unsent drafts are local navigation only",
            )
        }
        return info("m9-conversation-$id", label, LauncherEntry.Conversation(id))
    }

    fun requestPin(info: ShortcutInfo): Boolean {
        try {
            val service = manager ?: return false
            // The id is enabled first, because disable may have left a shortcut with this id
            // disabled.
            service.enableShortcuts(listOf(info.id))
            return service.requestPinShortcut(info, null)
        } catch (e: RuntimeException) {
            return false
        }
    }

    /**
     * An invalid id still throws, because requireValidId runs outside runCatching. Service errors are
     * dropped.
     */
    fun disable(id: String) {
        LauncherLinks.requireValidId(id)
        runCatching {
            manager?.disableShortcuts(
                listOf("m9-conversation-$id"),
                context.getString(R.string.launcher_unavailable),
            )
        }
    }

    private fun info(id: String, label: Int, entry: LauncherEntry): ShortcutInfo =
        ShortcutInfo.Builder(context, id)
            .setShortLabel(context.getString(label))
            .setIcon(Icon.createWithResource(context, R.drawable.ic_launcher))
            .setIntent(LauncherLinks.intent(context, entry))
            .build()
}
