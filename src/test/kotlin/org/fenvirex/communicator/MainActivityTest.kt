/*
 * Starts MainActivity under Robolectric on a tall screen with the key store, SMS, MMS and contacts
 * providers installed. It checks the first-run setup prompt, the secure window flag, the published
 * launcher shortcuts and the inbox. It also checks that launcher links leading nowhere are
 * refused. started gives an explicit inbox entry, and await polls like settle but reports the
 * screen's texts when the condition is never met.
 */
package org.fenvirex.communicator

import android.content.Intent
import android.content.pm.ShortcutManager
import android.view.WindowManager
import java.util.UUID
import org.fenvirex.host.AndroidKeyStoreStandIn
import org.fenvirex.host.ContactsProviderStandIn
import org.fenvirex.host.MmsProviderStandIn
import org.fenvirex.host.SmsProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1400dp")
class MainActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun standIns() {
        AndroidKeyStoreStandIn.install()
        SmsProviderStandIn.install()
        MmsProviderStandIn.install()
        ContactsProviderStandIn.install()
    }

    // An explicit entry (here OPEN_INBOX) keeps the first-run setup prompt away from the inbox.
    private fun started() = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(context, MainActivity::class.java).setAction("org.fenvirex.communicator.OPEN_INBOX"),
    ).setup()

    /**
     * settle throws an IllegalStateException on timeout. Rewrapping it as an AssertionError that
     * carries the visible texts shows what the screen held.
     */
    private fun MainActivity.await(condition: () -> Boolean) = try {
        settle(condition)
    } catch (error: IllegalStateException) {
        throw AssertionError("screen: " + screenTexts(), error)
    }

    @Test
    fun firstRunWithoutAnAccountOffersSetup() {
        // The intent has no action, so the setup prompt opens.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.await { activity.setupOpen }
        }
    }

    @Test
    fun startSecuresTheWindowPublishesShortcutsAndShowsTheInbox() {
        started().use { controller ->
            val activity = controller.get()
            // FLAG_SECURE is already set when setup returns, with no waiting.
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
            val shortcuts = context.getSystemService(ShortcutManager::class.java)!!
            // The set of dynamic shortcut ids must equal these two exactly, with no others.
            settle { shortcuts.dynamicShortcuts.map { it.id }.toSet() == setOf("m9-inbox", "m9-new-message") }
            activity.await { context.getString(R.string.m8_all) in activity.screenTexts() }
        }
    }

    @Test
    fun launcherLinksToUnknownConversationsAreRefused() {
        started().use { controller ->
            val activity = controller.get()
            // A conversation link with a random id matches no conversation, so a toast with
            // launcher_unavailable appears.
            controller.newIntent(LauncherLinks.intent(context, LauncherEntry.Conversation(UUID.randomUUID().toString())))
            settle { ShadowToast.getTextOfLatestToast() == context.getString(R.string.launcher_unavailable) }
            controller.newIntent(Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("fenvirex://communicator/v1/elsewhere")))
            // A path the links do not define is refused with the same toast text.
            assertEquals(context.getString(R.string.launcher_unavailable), ShadowToast.getTextOfLatestToast())
        }
    }
}
