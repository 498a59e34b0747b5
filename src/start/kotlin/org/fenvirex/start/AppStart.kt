// The start: runs MainActivity the way Android would, under Robolectric, with the stand-ins of stubs/host
// registered (VeilidNativeStandIn through src/test/resources/robolectric.properties); prints the texts of the first screen and saves a screenshot to target/start-screen.png.
// Run it with the README's start command (`mvn -B -q test -Dtest=AppStart`).
package org.fenvirex.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import org.fenvirex.communicator.MainActivity
import org.fenvirex.host.AndroidKeyStoreStandIn
import org.fenvirex.host.ContactsProviderStandIn
import org.fenvirex.host.MmsProviderStandIn
import org.fenvirex.host.SmsProviderStandIn
import org.fenvirex.host.VeilidNativeStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        ContactsProviderStandIn.install()
        SmsProviderStandIn.install()
        MmsProviderStandIn.install()
        VeilidNativeStandIn.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            println("Texts of the first screen:")
            screenTexts(activity).forEach { println("  $it") }
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            val file = File("target/start-screen.png")
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }
}

/** The texts in the semantics tree of the activity's compose view, top to bottom. */
fun screenTexts(activity: Activity): List<String> {
    fun find(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    val root = find(activity.window.decorView) ?: return emptyList()
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        if (SemanticsProperties.Text in node.config) node.config[SemanticsProperties.Text].forEach { texts += it.text }
        if (SemanticsProperties.EditableText in node.config) texts += node.config[SemanticsProperties.EditableText].text
        node.children.forEach { walk(it) }
    }
    walk(root.semanticsOwner.unmergedRootSemanticsNode)
    return texts
}
