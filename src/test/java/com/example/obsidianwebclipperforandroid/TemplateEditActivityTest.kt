package com.example.obsidianwebclipperforandroid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.obsidianwebclipperforandroid.data.FieldType
import com.example.obsidianwebclipperforandroid.data.FrontmatterField
import com.example.obsidianwebclipperforandroid.data.Template
import com.example.obsidianwebclipperforandroid.data.TemplateRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TemplateEditActivityTest {
    private val repository = TemplateRepository(RuntimeEnvironment.getApplication())
    private val stored = Template(
        name = "Clips", bodyFormat = "# {{title}}", fileNameFormat = "{{date}} {{title}}",
        fields = listOf(FrontmatterField("a", "1"), FrontmatterField("b", "2", FieldType.NUMBER), FrontmatterField("c", "true", FieldType.CHECKBOX)),
        saveFolderUri = "content://com.android.externalstorage.documents/tree/primary%3AVault%2FClips"
    )

    private fun open(id: String? = null) = Robolectric.buildActivity(
        TemplateEditActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), TemplateEditActivity::class.java).putExtra(TemplateEditActivity.EXTRA_TEMPLATE_ID, id)
    ).setup().get().also { settle() }

    private fun openStored() = repository.save(listOf(stored)).let { open(stored.id) }
    private fun Activity.list() = findViewById<RecyclerView>(R.id.recyclerFields)
    private fun Activity.row(i: Int) = list().findViewHolderForAdapterPosition(i)!!.itemView
    private fun Activity.field(i: Int, id: Int) = row(i).findViewById<TextView>(id)
    private fun Activity.shownFields() = (1 until list().adapter!!.itemCount - 1).map { field(it, R.id.etFieldName).text.toString() to field(it, R.id.etFieldValue).text.toString() }
    private fun Activity.save() = findViewById<Button>(R.id.btnSave).performClick()

    @Test
    fun newTemplateIsSuggestedWithDefaultFieldsAndSaved() {
        repository.getAll()
        val activity = open()
        assertEquals("テンプレート 2", activity.findViewById<EditText>(R.id.etTemplateName).text.toString())
        val defaults = listOf("title" to "{{title}}", "source" to "{{url}}", "tags" to "clippings", "created" to "{{date}}")
        assertEquals(defaults, activity.shownFields())
        activity.save()
        assertTrue(activity.isFinishing)
        val saved = repository.getAll()[1]
        assertEquals("テンプレート 2", saved.name)
        assertEquals(defaults, saved.fields.map { it.name to it.value })
        assertEquals(listOf(FieldType.TEXT, FieldType.TEXT, FieldType.LIST, FieldType.DATE), saved.fields.map { it.type })
    }

    @Test
    fun existingTemplateLoadsAndIsReplacedInPlace() {
        val activity = openStored()
        assertEquals("Clips", activity.findViewById<EditText>(R.id.etTemplateName).text.toString())
        assertEquals(listOf("a" to "1", "b" to "2", "c" to "true"), activity.shownFields())
        assertEquals("Vault/Clips", activity.field(0, R.id.btnChooseFolder).text.toString())
        activity.findViewById<EditText>(R.id.etTemplateName).setText("Renamed")
        activity.save()
        assertEquals(listOf(stored.copy(name = "Renamed")), repository.getAll())
    }

    @Test
    fun blankNameIsRefused() {
        val activity = openStored()
        activity.findViewById<EditText>(R.id.etTemplateName).setText("   ")
        activity.save()
        assertEquals("テンプレート名を入力してください", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(listOf(stored), repository.getAll())
    }

    @Test
    fun fieldsAreAddedEditedAndDeleted() {
        val activity = openStored()
        activity.field(4, R.id.btnAddField).performClick()
        settle()
        assertTrue(activity.field(4, R.id.etFieldName).hasFocus())
        activity.field(4, R.id.etFieldName).text = "new"
        activity.field(4, R.id.etFieldValue).text = "v"
        activity.field(1, R.id.btnDeleteField).performClick()
        settle()
        activity.field(1, R.id.etFieldValue).text = "22"
        activity.field(3, R.id.etFieldName).text = "newer"
        activity.save()
        assertEquals(listOf("b" to "22", "c" to "true", "newer" to "v"), repository.getAll()[0].fields.map { it.name to it.value })
    }

    @Test
    fun typeIconPopupChangesTheFieldType() {
        val activity = openStored()
        activity.field(1, R.id.tvFieldTypeIcon).performClick()
        val popup = ShadowListPopupWindow.getLatestListPopupWindow()
        val rows = (0 until 6).map { popup.listView!!.adapter.getView(it, null, popup.listView!!) }
        assertEquals(FieldType.entries.map { it.icon + it.displayName },
            rows.map { it.findViewById<TextView>(R.id.tvPopupIcon).text.toString() + it.findViewById<TextView>(R.id.tvPopupName).text })
        popup.performItemClick(FieldType.DATETIME.ordinal)
        assertEquals(FieldType.DATETIME.icon, activity.field(1, R.id.tvFieldTypeIcon).text.toString())
        assertEquals("yyyy-MM-dd HH:mm", activity.field(1, R.id.etFieldValue).hint.toString())
        activity.save()
        assertEquals(FieldType.DATETIME, repository.getAll()[0].fields[0].type)
    }

    @Test
    fun variableButtonInsertsAtTheCursorOrTogglesACheckbox() {
        val activity = openStored()
        val value = activity.field(1, R.id.etFieldValue) as EditText
        value.setText("ab")
        value.setSelection(1)
        activity.field(1, R.id.btnVarField).performClick()
        val popup = ShadowListPopupWindow.getLatestListPopupWindow()
        assertEquals(TemplateVariables.FIELD_VALUE.map { "${it.first}  ${it.second}" }, (0 until 4).map { popup.listView!!.adapter.getItem(it) })
        popup.performItemClick(2)
        assertEquals("a{{date}}b", value.text.toString())

        val toggle = activity.field(3, R.id.btnVarField)
        assertEquals("\uE834", toggle.text.toString())
        toggle.performClick()
        assertEquals("false", activity.field(3, R.id.etFieldValue).text.toString())
        assertEquals("\uE835", toggle.text.toString())
        activity.save()
        assertEquals(listOf("a{{date}}b", "2", "false"), repository.getAll()[0].fields.map { it.value })
    }

    @Test
    fun draggingAFieldReordersButHeaderAndFooterStay() {
        val activity = openStored()
        drag(activity.list(), 3, 1)
        drag(activity.list(), 1, 0)
        assertEquals(listOf("c", "a", "b"), activity.shownFields().map { it.first })
        assertTrue(activity.row(0).findViewById<Button>(R.id.btnChooseFolder) != null)
        assertTrue(activity.row(4).findViewById<Button>(R.id.btnAddField) != null)
        // A moved row edits the field that it now shows.
        activity.field(1, R.id.etFieldName).setText("z")
        activity.save()
        assertEquals(listOf("z", "a", "b"), repository.getAll()[0].fields.map { it.name })
    }

    @Test
    fun folderButtonTakesThePickersAnswer() {
        val activity = open()
        activity.field(0, R.id.btnChooseFolder).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        val folder = Uri.parse(stored.saveFolderUri)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(folder))
        settle()
        assertEquals("Vault/Clips", activity.field(0, R.id.btnChooseFolder).text.toString())
        assertEquals(folder, activity.contentResolver.persistedUriPermissions.single().uri)
        activity.save()
        assertEquals(stored.saveFolderUri, repository.getAll()[1].saveFolderUri)
    }

    @Test
    fun upLeavesWithoutSaving() {
        val activity = openStored()
        activity.findViewById<EditText>(R.id.etTemplateName).setText("Changed")
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
        assertEquals(listOf(stored), repository.getAll())
    }

    @Test
    fun adapterMoveItemKeepsTheHeaderOutOfTheIndices() {
        val fields = listOf("a", "b", "c", "d").map { FrontmatterField(it) }.toMutableList()
        val adapter = FrontmatterFieldAdapter(fields, "", {}, {})
        adapter.moveItem(2, 4)
        assertEquals(listOf("a", "c", "d", "b"), adapter.fields.map { it.name })
        adapter.moveItem(4, 1)
        assertEquals(listOf("b", "a", "c", "d"), adapter.fields.map { it.name })
    }
}
