package com.example.obsidianwebclipperforandroid

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.LocalDocumentsProvider
import java.io.File
import java.nio.file.Files

/**
 * The start: does the host's part under Robolectric and no more. It registers the storage stand-in
 * over a local folder, launches the real MainActivity and prints what each screen shows.
 * -Dfolder=DIR: the user edits the first template and picks DIR in the system's folder picker,
 * whose answer the start gives as the system does. -Dshare=URL (or an HTML file, served on the
 * loopback address first): that URL is shared to ShareActivity as the share sheet does.
 * Not a test: its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private var toasts = 0

    @Test
    fun start() {
        val folder = System.getProperty("folder")?.let { File(it).absoluteFile.apply { mkdirs() } }
        LocalDocumentsProvider.register(folder?.parentFile ?: Files.createTempDirectory("storage").toFile())
        var main: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(main)
        if (folder != null) {
            main.findViewById<RecyclerView>(R.id.recyclerTemplates).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnEdit).performClick()
            val editor = next(main)!!
            editor.findViewById<RecyclerView>(R.id.recyclerFields).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnChooseFolder).performClick()
            val picker = shadowOf(editor).nextStartedActivity
            println("-> folder picker (${picker.action}) answers ${folder.name}")
            shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, Intent().setData(treeUri(folder.parentFile!!, folder.name)))
            show(editor)
            editor.findViewById<View>(R.id.btnSave).performClick()
            main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            show(main)
        }
        val shared = System.getProperty("share") ?: return
        val url = File(shared).takeIf { it.isFile }?.let { servePage(it.readText()) } ?: shared
        println("-> share $url")
        val share = Robolectric.buildActivity(ShareActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)).setup().get()
        waitUntil { share.isFinishing || share.findViewById<TextView>(R.id.tvTitle)?.text?.isNotEmpty() == true }
        show(share)
        next(share)
        folder?.listFiles()?.forEach { println("== ${it.name}\n${it.readText()}\n==") }
    }

    /** Launches the activity that [from] started, as the system would, and shows it. */
    private fun next(from: Activity): Activity? {
        val intent = shadowOf(from).nextStartedActivity ?: return null
        println("-> starts ${intent.component?.shortClassName}")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        show(activity)
        return activity
    }

    private fun show(activity: Activity) {
        settle()
        println("[${activity.javaClass.simpleName}]${if (activity.isFinishing) " (closed)" else ""}")
        if (!activity.isFinishing) print(activity.window.decorView, "  ")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { print(it.window!!.decorView, "  dialog: ") }
        if (ShadowToast.shownToastCount() > toasts) println("  toast: " + ShadowToast.getTextOfLatestToast())
        toasts = ShadowToast.shownToastCount()
    }

    /** Prints the texts under [view], a horizontal row's on one line. */
    private fun print(view: View, indent: String) {
        if (view is LinearLayout && view.orientation == LinearLayout.HORIZONTAL) {
            texts(view).takeIf { it.isNotEmpty() }?.let { println(indent + it.joinToString(" | ")) }
        } else if (view is ViewGroup && view.visibility == View.VISIBLE) {
            for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
        } else texts(view).forEach { println(indent + it) }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is CompoundButton -> listOf((if (view.isChecked) "[x] " else "[ ] ") + view.text)
        view is EditText -> listOf("[" + view.text.ifEmpty { view.hint ?: "" } + "]")
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
