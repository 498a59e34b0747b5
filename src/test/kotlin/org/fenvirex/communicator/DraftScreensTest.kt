/*
 * Finds Compose content inside a plain View tree, reads its text and clicks nodes by the text they
 * show; the activity tests in this package use these helpers. The test drives DraftApp on a bare
 * ComponentActivity through the inbox, an existing draft and a new one. composeView walks the view
 * tree depth first to the first ViewRootForTest, whose semantics owner gives the unmerged root
 * node. texts and innermost then recurse over that node's children. screenTexts draws a frame
 * before reading, so callers poll it inside settle until the wanted text appears.
 */
package org.fenvirex.communicator

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import org.fenvirex.host.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Throws an IllegalStateException while no Compose root exists, so click only works once content
 * has been composed.
 */
internal fun View.semanticsRoot(): SemanticsNode = checkNotNull(composeRoot()) { "no Compose content yet" }

/** The Compose root inside this view. */
internal fun View.composeView(): ViewRootForTest? = when (this) {
    is ViewRootForTest -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).composeView() }
    else -> null
}

/**
 * Uses the unmerged tree, so each node keeps its own text and click action rather than having them
 * folded into a parent.
 */
private fun View.composeRoot(): SemanticsNode? = composeView()?.semanticsOwner?.unmergedRootSemanticsNode

/** The innermost node, first in order, for which [found] holds. */
internal fun SemanticsNode.innermost(found: (SemanticsNode) -> Boolean): SemanticsNode? =
    children.firstNotNullOfOrNull { it.innermost(found) } ?: takeIf(found)

/**
 * Collects this node's own Text entries before those of its children, depth first, so the list
 * follows tree order. Nodes without Text add nothing.
 */
internal fun SemanticsNode.texts(): List<String> =
    config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + children.flatMap { it.texts() }

/** The texts in a window, top to bottom, after drawing a frame (Robolectric draws none on invalidate); none before its first frame. */
internal fun View.screenTexts(): List<String> {
    // The bitmap is at least 1 by 1 because createBitmap rejects a zero width or height, which a
    // view has before its first layout.
    draw(Canvas(Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
    return composeRoot()?.texts().orEmpty()
}

/** Clicks the innermost clickable node that shows the text. */
internal fun View.click(text: String) {
    // A node matches when its texts, including those of its descendants, contain the exact string.
    // innermost picks the deepest match, so a clickable row wins over a clickable container around
    // it. The OnClick action is invoked directly rather than through a touch event.
    checkNotNull(semanticsRoot().innermost { SemanticsActions.OnClick in it.config && text in it.texts() }) { "nothing clickable shows $text" }.config[SemanticsActions.OnClick].action!!()
}

internal fun Activity.screenTexts() = window.decorView.screenTexts()

internal fun Activity.click(text: String) = window.decorView.click(text)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DraftScreensTest {
    @Test
    fun inboxListsDraftsAndOpensTheComposer() {
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        // The draft is written before the view model is created, so the model's load finds it. Its
        // empty recipient is what shows as No recipient.
        DraftStore(context).apply { load() }.save(
            listOf(Draft("0f8fad5b-d9cb-469f-a165-70867728950e", "", "call back", DraftTransport.SMS_MMS, 1))
        )
        val model = DraftViewModel(context)
        // use closes the controller when the block ends.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            activity.setContent { DraftApp(model) }
            settle { "call back" in activity.screenTexts() }
            val inbox = activity.screenTexts()
            assertTrue(inbox.containsAll(listOf("Welcome", "New draft", "No recipient", "Send with: SMS/MMS")))
            activity.click("call back")
            settle { "Edit draft" in activity.screenTexts() }
            // Reads the model rather than the screen, to confirm the opened draft's body was
            // loaded into the editor state.
            assertEquals("call back", model.state.editor?.body)
            activity.click("Back")
            settle { "New draft" in activity.screenTexts() }
            activity.click("New draft")
            settle { "Edit draft" in activity.screenTexts() }
            // A draft that was never stored shows as new.
            assertTrue("New draft" in activity.screenTexts())
            assertEquals("", model.state.editor?.body)
        }
    }
}
