/*
 * Builds the launcher activity from the manifest's launch intent, waits until Compose is idle, and
 * prints one line for each visible text. Classic views are read from the decor view first, then
 * each Compose root; the first root is the main window and later ones are dialogs or popups.
 * Within a window, Compose lines are sorted by their bounds, top then left, so they read in screen
 * order rather than tree order. SoftwareAndroidKeyStore is installed before launch and removed at
 * the end.
 */
package de.quaravik.openPasskeyAuth

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import de.quaravik.openPasskeyAuth.stub.SoftwareAndroidKeyStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: "starts" the app in its host (Robolectric) and prints what the launcher screen shows.
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Its name matches none of surefire's default includes, so a plain `mvn test` does not run it.
 * -Dstart.tree=true also prints the full Compose semantics tree (onRoot().printToString()).
 * The host's part it plays besides: the keystore stand-in from stubs/ stands for the device's hardware keystore.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * An empty rule, because Robolectric builds the activity here; the rule is used only to find
     * its Compose roots.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        SoftwareAndroidKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<Application>()   // created from the manifest's android:name
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        // asSubclass makes a launcher entry that is not an Activity fail at once with
        // ClassCastException.
        val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible, so the window is drawn before it is read. FLAG_ACTIVITY_NEW_TASK matches a
        // launch from outside any activity.
        val activity = Robolectric.buildActivity(cls, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        compose.waitForIdle()

        val out = StringBuilder()
        out.appendLine("app: ${app.javaClass.name}   launcher: ${cls.name}   title: ${activity.title}")
        collectViews(activity.window.decorView, out)
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, root ->
            if (i > 0) out.appendLine("  -- window ${i + 1} (dialog/popup) --")
            val lines = mutableListOf<Pair<androidx.compose.ui.geometry.Rect, String>>()
            collect(root, lines)
            // Sorting by top and then left puts two texts on one row in left-to-right order.
            lines.sortedWith(compareBy({ it.first.top }, { it.first.left })).forEach { out.appendLine("  " + it.second) }
        }
        if (System.getProperty("start.tree") == "true") out.appendLine(compose.onRoot().printToString())
        print(out)
        System.out.flush()
        SoftwareAndroidKeyStore.uninstall()
    }

    /** Compose (merged tree): every node that shows a text, an editable text or a content description, with its bounds. */
    private fun collect(node: SemanticsNode, out: MutableList<Pair<androidx.compose.ui.geometry.Rect, String>>) {
        val c = node.config
        val parts = mutableListOf<String>()
        c.getOrNull(SemanticsProperties.Role)?.let { parts += "[$it]" }
        c.getOrNull(SemanticsProperties.Text)?.let { t -> parts += t.joinToString(" ") { it.text } }
        c.getOrNull(SemanticsProperties.EditableText)?.let { parts += "[edit] \"${it.text}\"" }
        c.getOrNull(SemanticsProperties.ContentDescription)?.let { parts += "(" + it.joinToString(" ") + ")" }
        c.getOrNull(SemanticsProperties.ToggleableState)?.let { parts += "state=$it" }
        // A node is printed when it has something besides bracketed roles. A lone [Button] is
        // dropped, while [Switch] with state=On is printed. An editable text always counts, even
        // though it starts with a bracket.
        if (parts.any { !it.startsWith("[") || it.startsWith("[edit]") }) out += node.boundsInRoot to parts.joinToString(" ")
        node.children.forEach { collect(it, out) }
    }

    /** Classic views (outside ComposeViews): TextViews, Buttons. */
    private fun collectViews(v: View, out: StringBuilder) {
        // A ComposeView is skipped because its content is read through semantics instead. A view
        // that is not VISIBLE is left out together with everything below it.
        if (v is ComposeView || v.visibility != View.VISIBLE) return
        // Buttons are TextViews, so they appear here with their own class name.
        if (v is TextView && v.text.isNotEmpty()) out.appendLine("  [${v.javaClass.simpleName}] ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) collectViews(v.getChildAt(i), out)
    }
}
