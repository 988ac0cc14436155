/*
 * Runs ClipEditActivity under Robolectric on an intent that carries three fields, one of each
 * type, a tree URI under a temporary folder, and file-name and body formats. open builds that
 * intent, and the row helpers find each field's widgets by position in llFields. The tests check
 * how the clip and its fields are shown, the Markdown file a save writes, that a failed save keeps
 * the edits, and that the up button closes the activity.
 */
package com.example.obsidianwebclipperforandroid

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.obsidianwebclipperforandroid.data.FieldType
import com.example.obsidianwebclipperforandroid.data.FrontmatterField
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.LocalDocumentsProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClipEditActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun open(folder: String): Activity {
        val root = tmp.root
        LocalDocumentsProvider.register(root)
        // The CHECKBOX field starts as "true", so it shows checked; the LIST field starts empty,
        // so its box shows only the hint.
        val fields = listOf(FrontmatterField("title", "Page", FieldType.TEXT), FrontmatterField("done", "true", FieldType.CHECKBOX), FrontmatterField("tags", "", FieldType.LIST))
        val intent = Intent(RuntimeEnvironment.getApplication(), ClipEditActivity::class.java)
            .putExtra(ClipEditActivity.EXTRA_FIELDS_JSON, Gson().toJson(fields))
            .putExtra(ClipEditActivity.EXTRA_SAVE_FOLDER_URI, treeUri(root, "Vault").toString().replace("Vault", folder))
            .putExtra(ClipEditActivity.EXTRA_FILE_NAME_FORMAT, "{{title}}")
            .putExtra(ClipEditActivity.EXTRA_BODY_FORMAT, "{{content}}\n\n{{url}}")
            .putExtra(ClipEditActivity.EXTRA_TITLE, "Page")
            .putExtra(ClipEditActivity.EXTRA_URL, "https://example.org/p")
            .putExtra(ClipEditActivity.EXTRA_CONTENT, "Body")
        return Robolectric.buildActivity(ClipEditActivity::class.java, intent).setup().get()
    }

    private fun Activity.row(i: Int) = findViewById<LinearLayout>(R.id.llFields).getChildAt(i)
    private fun Activity.text(i: Int) = row(i).findViewById<EditText>(R.id.etFieldValue)
    private fun Activity.check(i: Int) = row(i).findViewById<CheckBox>(R.id.checkboxFieldValue)
    /**
     * The save result is reported by a toast, so the helper holds on waitUntil until one is shown
     * before the test asserts.
     */
    private fun Activity.save() { findViewById<View>(R.id.btnSave).performClick(); waitUntil { ShadowToast.shownToastCount() > 0 } }

    @Test
    fun showsTheClipAndSavesTheEditedValues() {
        val activity = open("Vault")
        assertEquals("Page", activity.findViewById<TextView>(R.id.tvClipTitle).text.toString())
        assertEquals("https://example.org/p", activity.findViewById<TextView>(R.id.tvClipUrl).text.toString())
        assertEquals(listOf("title", "done", "tags"), (0..2).map { activity.row(it).findViewById<TextView>(R.id.tvFieldName).text.toString() })
        assertEquals("Page", activity.text(0).text.toString())
        // A CHECKBOX row shows its checkbox and hides the text box; the LIST row does the
        // opposite.
        assertEquals(View.VISIBLE, activity.check(1).visibility)
        assertEquals(View.GONE, activity.text(1).visibility)
        assertTrue(activity.check(1).isChecked)
        assertEquals(View.GONE, activity.check(2).visibility)
        assertEquals("値1, 値2", activity.text(2).hint.toString())

        activity.text(0).setText("Edited")
        activity.check(1).performClick()
        activity.text(2).setText("a, b")
        activity.save()
        assertEquals("保存しました", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        // The text value is quoted, the toggled checkbox is written unquoted as false, and "a, b"
        // becomes two list items. The file is still named Page.md from the clip title, although
        // the title field was edited to "Edited".
        assertEquals("---\ntitle: \"Edited\"\ndone: false\ntags:\n  - a\n  - b\n---\n\nBody\n\nhttps://example.org/p",
            File(tmp.root, "Vault/Page.md").readText())
    }

    @Test
    fun failedSaveStaysOpenWithTheEdits() {
        val activity = open("Missing")
        activity.text(0).setText("Edited")
        activity.save()
        assertEquals("保存に失敗しました", ShadowToast.getTextOfLatestToast())
        // A failed save leaves the activity open with the edited value kept.
        assertFalse(activity.isFinishing)
        assertEquals("Edited", activity.text(0).text.toString())
    }

    @Test
    fun upCloses() {
        val activity = open("Vault")
        // android.R.id.home is the action bar's up item.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }
}
