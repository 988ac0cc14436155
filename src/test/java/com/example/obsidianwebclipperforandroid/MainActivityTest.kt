/*
 * Exercises MainActivity and TemplateRepository under Robolectric. Each start builds a new
 * activity, which reads whatever the test stored through repository, a TemplateRepository over the
 * same application context. In these tests the list shows three rows, stored templates first and
 * then empty slots. The tests cover opening the editor, the delete dialog, drag reordering, the
 * edit-before-save switch, the about dialog's link, the icon bounds, the repository's rules and
 * the adapter's moveItem.
 */
package com.example.obsidianwebclipperforandroid

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.obsidianwebclipperforandroid.data.FieldType
import com.example.obsidianwebclipperforandroid.data.FrontmatterField
import com.example.obsidianwebclipperforandroid.data.Template
import com.example.obsidianwebclipperforandroid.data.TemplateRepository
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repository = TemplateRepository(context)

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.recyclerTemplates)
    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, and !! then
     * fails the test.
     */
    private fun MainActivity.row(i: Int) = list().findViewHolderForAdapterPosition(i)!!.itemView
    private fun MainActivity.text(row: Int, id: Int) = row(row).findViewById<TextView>(id).text.toString()
    /**
     * An empty slot has no tvTemplateName, so its entry is null.
     */
    private fun MainActivity.names() = (0..2).map { row(it).findViewById<TextView>(R.id.tvTemplateName)?.text?.toString() }

    @Test
    fun rowsShowTemplatesThenEmptySlots() {
        var activity = start()
        assertEquals(listOf("デフォルト", null, null), activity.names())
        assertEquals("保存先未設定", activity.text(0, R.id.tvSavePath))
        // A fresh store holds one default template with four fields and no save folder.
        assertEquals(4, repository.getAll().single().fields.size)

        // The document id primary%3AVault%2FClips decodes to primary:Vault/Clips, and the row
        // shows the part after the volume, Vault/Clips.
        repository.upsert(Template(name = "Clips", saveFolderUri = "content://com.android.externalstorage.documents/tree/primary%3AVault%2FClips"))
        activity = start()
        assertEquals(listOf("デフォルト", "Clips", null), activity.names())
        assertEquals("Vault/Clips", activity.text(1, R.id.tvSavePath))
    }

    @Test
    fun emptySlotAndItsButtonOpenTheEditorForANewTemplate() {
        val activity = start()
        activity.row(1).performClick()
        activity.row(2).findViewById<TextView>(R.id.btnAddSlot).performClick()
        // Tapping an empty row and tapping a slot's add button each start one editor intent, taken
        // here in order; neither carries a template id, so the editor opens on a new template.
        repeat(2) {
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(TemplateEditActivity::class.java.name, intent.component!!.className)
            assertNull(intent.getStringExtra(TemplateEditActivity.EXTRA_TEMPLATE_ID))
        }
    }

    @Test
    fun editButtonOpensTheEditorOnThatTemplate() {
        // The controller is kept so the activity can be paused and resumed after the editor saves.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get().also { settle() }
        activity.row(0).findViewById<TextView>(R.id.btnEdit).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TemplateEditActivity::class.java.name, intent.component!!.className)
        assertEquals(repository.getAll()[0].id, intent.getStringExtra(TemplateEditActivity.EXTRA_TEMPLATE_ID))

        // on return from the editor the row shows what was saved there
        val editor = Robolectric.buildActivity(TemplateEditActivity::class.java, intent).setup().get()
        editor.findViewById<TextView>(R.id.etTemplateName).text = "Renamed"
        editor.findViewById<TextView>(R.id.btnSave).performClick()
        // Resuming rebuilds the rows from the repository, which the editor's save updated.
        controller.pause().resume()
        settle()
        assertEquals(listOf("Renamed", null, null), activity.names())
    }

    @Test
    fun deleteAsksFirstAndCancelKeepsTheTemplate() {
        val activity = start()
        // Each call taps delete on row 0 and checks that the dialog names the template.
        fun ask(): AlertDialog {
            activity.row(0).findViewById<TextView>(R.id.btnDelete).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("削除確認", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            assertEquals("「デフォルト」を削除しますか？", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            return dialog
        }
        ask().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertEquals(listOf("デフォルト", null, null), activity.names())

        ask().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf(null, null, null), activity.names())
        // Once the only template is deleted, row 0 becomes an empty slot with its add button, and
        // the stored list is empty.
        assertNotNull(activity.row(0).findViewById<TextView>(R.id.btnAddSlot))
        assertTrue(repository.getAll().isEmpty())
    }

    @Test
    fun draggingAHandleReordersAndSavesOnDrop() {
        repository.save(listOf("A", "B", "C").map { Template(name = it) })
        val activity = start()
        // Dragging row 2 to row 0 moves C to the top and shifts A and B down. The order is stored
        // on drop, so both the repository and a fresh activity show it.
        drag(activity.list(), 2, 0)
        assertEquals(listOf("C", "A", "B"), activity.names())
        assertEquals(listOf("C", "A", "B"), repository.getAll().map { it.name })
        assertEquals(listOf("C", "A", "B"), start().names())

        // an empty slot takes no drop
        repository.delete(repository.getAll()[2].id)
        val two = start()
        // With C and A stored, dragging A onto the empty slot at 2 leaves the order unchanged.
        drag(two.list(), 1, 2)
        assertEquals(listOf("C", "A", null), two.names())
    }

    @Test
    fun editBeforeSaveSwitchIsStored() {
        val activity = start()
        val switch = activity.findViewById<MaterialSwitch>(R.id.switchEditBeforeSave)
        assertFalse(switch.isChecked)
        switch.performClick()
        // The switch writes edit_before_save to app_prefs at once, and a new activity reads it
        // back as checked.
        assertTrue(context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("edit_before_save", false))
        assertTrue(start().findViewById<MaterialSwitch>(R.id.switchEditBeforeSave).isChecked)
    }

    @Test
    fun infoMenuShowsAboutDialogWithATappableLink() {
        val activity = start()
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_info))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("このアプリについて", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        val text = findTextWithLink(dialog.window!!.decorView)
        assertTrue(text.movementMethod is LinkMovementMethod)
        // The text holds exactly one URLSpan, and clicking it starts an ACTION_VIEW intent for the
        // link.
        val span = (text.text as Spanned).getSpans(0, text.text.length, URLSpan::class.java).single()
        assertEquals("使い方・ヒント記事を読む", text.text.subSequence((text.text as Spanned).getSpanStart(span), (text.text as Spanned).getSpanEnd(span)).toString())
        span.onClick(text)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://clipper-docs.example/webclipper-android-howto/", intent.dataString)
    }

    /**
     * Searches depth first: a leaf without a link throws, runCatching turns that into null so the
     * search moves on to the next child, and firstNotNullOf throws in turn when no child of a
     * group matches.
     */
    private fun findTextWithLink(view: android.view.View): TextView = when {
        view is TextView && view.text is Spanned && (view.text as Spanned).getSpans(0, view.text.length, URLSpan::class.java).isNotEmpty() -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { findTextWithLink(view.getChildAt(it)) }.getOrNull() }
        else -> throw NoSuchElementException()
    }

    @Test
    fun howToTitleCarriesTheIconGlyphWithBounds() {
        val icon = start().findViewById<TextView>(R.id.tvHowToTitle).compoundDrawablesRelative[0]
        assertNotNull(icon)
        // The drawable's bounds must be set to its intrinsic size; empty bounds would fail here.
        assertEquals(icon.intrinsicWidth, icon.bounds.width())
        assertEquals(icon.intrinsicHeight, icon.bounds.height())
    }

    @Test
    fun repositoryRules() {
        val default = repository.getAll().single()
        assertEquals(listOf("title", "source", "tags", "created"), default.fields.map { it.name })
        assertEquals(FieldType.LIST, default.fields[2].type)

        // upsert replaces in place by id; a fourth new template is not added
        repository.upsert(Template(name = "B"))
        repository.upsert(Template(name = "C"))
        repository.upsert(default.copy(name = "A", fields = listOf(FrontmatterField("x"))))
        repository.upsert(Template(name = "D"))
        assertEquals(listOf("A", "B", "C"), repository.getAll().map { it.name })
        assertEquals(default.id, repository.getAll()[0].id)

        // deleting the last template leaves an empty list that stays empty
        repository.getAll().forEach { repository.delete(it.id) }
        assertTrue(repository.getAll().isEmpty())
        // A new repository instance reads the same stored empty list and does not bring back the
        // default.
        assertTrue(TemplateRepository(context).getAll().isEmpty())

        // unreadable stored JSON falls back to the default
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("templates_list", "{not json").commit()
        assertEquals(listOf("デフォルト"), repository.getAll().map { it.name })
    }

    @Test
    fun adapterMoveItemShiftsTheRowsBetween() {
        val adapter = TemplateAdapter({}, {}, {})
        adapter.submitList(listOf("A", "B", "C").map { Template(name = it) })
        // moveItem removes the item and inserts it at the target: moving 0 to 2 turns A,B,C into
        // B,C,A. Moving to 3, past the last index of a three-item list, leaves the list as it was.
        adapter.moveItem(0, 2)
        assertEquals(listOf("B", "C", "A"), adapter.items.map { it.name })
        adapter.moveItem(2, 0)
        assertEquals(listOf("A", "B", "C"), adapter.items.map { it.name })
        adapter.moveItem(1, 3)
        assertEquals(listOf("A", "B", "C"), adapter.items.map { it.name })
    }
}
