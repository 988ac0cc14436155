/*
 * Shows a clip's title, URL and editable frontmatter fields, all passed in as intent extras, then
 * saves the edited result as a Markdown file in a chosen folder. onCreate parses the fields JSON
 * with Gson and inflates one row per field. It keeps each row's input widget in a list that lines
 * up by index with the fields. The save button copies each widget's current value into a copy of
 * its field, builds the Markdown and the file name, and writes the file on the IO dispatcher
 * inside a coroutine scope owned by the activity. onDestroy cancels that scope.
 */
package com.example.obsidianwebclipperforandroid

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.obsidianwebclipperforandroid.data.FieldType
import com.example.obsidianwebclipperforandroid.data.FrontmatterField
import com.example.obsidianwebclipperforandroid.util.FileWriter
import com.example.obsidianwebclipperforandroid.util.MarkdownBuilder
import com.example.obsidianwebclipperforandroid.util.VariableResolver
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClipEditActivity : AppCompatActivity() {

    /**
     * Extra keys a caller uses to fill this screen; each read in onCreate falls back to a default
     * when the extra is missing.
     */
    companion object {
        const val EXTRA_FIELDS_JSON = "fields_json"
        const val EXTRA_SAVE_FOLDER_URI = "save_folder_uri"
        const val EXTRA_FILE_NAME_FORMAT = "file_name_format"
        const val EXTRA_BODY_FORMAT = "body_format"
        const val EXTRA_TITLE = "title"
        const val EXTRA_URL = "url"
        const val EXTRA_CONTENT = "content"
    }

    /**
     * The Main dispatcher lets the toast and finish after the write run on the UI thread;
     * SupervisorJob keeps one failed save from cancelling the scope for later clicks.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clip_edit)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val fieldsJson = intent.getStringExtra(EXTRA_FIELDS_JSON) ?: "[]"
        val saveFolderUriStr = intent.getStringExtra(EXTRA_SAVE_FOLDER_URI) ?: ""
        val fileNameFormat = intent.getStringExtra(EXTRA_FILE_NAME_FORMAT) ?: "{{title}}"
        val bodyFormat = intent.getStringExtra(EXTRA_BODY_FORMAT) ?: ""
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        val content = intent.getStringExtra(EXTRA_CONTENT) ?: ""

        val type = object : TypeToken<List<FrontmatterField>>() {}.type
        // A null result from Gson becomes an empty list, which means no field rows and an empty
        // field list on save.
        val fields: List<FrontmatterField> = Gson().fromJson(fieldsJson, type) ?: emptyList()

        findViewById<TextView>(R.id.tvClipTitle).text = title
        findViewById<TextView>(R.id.tvClipUrl).text = url

        // Holds the input widget of one field: the checkbox for CHECKBOX fields, otherwise the text box
        data class FieldView(val editText: EditText?, val checkbox: CheckBox?)

        val llFields = findViewById<LinearLayout>(R.id.llFields)
        val fieldViews = mutableListOf<FieldView>()

        // Each pass adds exactly one entry to fieldViews, in field order, so index i in fieldViews
        // matches index i in fields.
        for (field in fields) {
            val view = layoutInflater.inflate(R.layout.item_clip_field, llFields, false)
            view.findViewById<TextView>(R.id.tvFieldName).text = field.name
            view.findViewById<TextView>(R.id.tvFieldType).text = field.type.displayName

            val etValue = view.findViewById<EditText>(R.id.etFieldValue)
            val checkbox = view.findViewById<CheckBox>(R.id.checkboxFieldValue)

            if (field.type == FieldType.CHECKBOX) {
                etValue.visibility = View.GONE
                checkbox.visibility = View.VISIBLE
                // Any stored value equal to "true", in any letter case, checks the box; every
                // other value, including empty, leaves it unchecked.
                checkbox.isChecked = field.value.equals("true", ignoreCase = true)
                llFields.addView(view)
                fieldViews.add(FieldView(null, checkbox))
            } else {
                etValue.setText(field.value)
                etValue.hint = fieldTypeHint(field.type)
                llFields.addView(view)
                fieldViews.add(FieldView(etValue, null))
            }
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener {
            // Builds new field copies instead of changing fields, so each click reads the widgets
            // again; the non-null assertions hold because the CHECKBOX branch stored only a
            // checkbox and the other branch only a text box.
            val finalFields = fields.mapIndexed { i, field ->
                val fv = fieldViews[i]
                // A checkbox value is written back as the lowercase text "true" or "false".
                val v = if (field.type == FieldType.CHECKBOX) fv.checkbox!!.isChecked.toString()
                        else fv.editText!!.text.toString()
                field.copy(value = v)
            }

            scope.launch {
                val markdown = MarkdownBuilder.buildFromResolvedValues(finalFields, bodyFormat, title, url, content)
                // The file name comes from the format, which defaults to "{{title}}", resolved
                // with only the title and URL.
                val fileName = VariableResolver.resolve(fileNameFormat, title, url)
                // Only the file write leaves the main thread; the Markdown and the file name are
                // built on Main before it.
                val success = withContext(Dispatchers.IO) {
                    val uri = Uri.parse(saveFolderUriStr)
                    FileWriter.write(this@ClipEditActivity, uri, fileName, markdown)
                }
                Toast.makeText(
                    this@ClipEditActivity,
                    if (success) "保存しました" else "保存に失敗しました",
                    Toast.LENGTH_SHORT
                ).show()
                // The screen closes only on success, so after a failure the edited values stay and
                // the user can save again.
                if (success) finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow closes the screen without saving.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any save still running, so its toast and finish do not run after the activity is
        // destroyed.
        scope.cancel()
    }
}
