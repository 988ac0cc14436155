/*
 * Takes a URL shared from another app and saves it as a Markdown clip using one of the stored
 * templates. onCreate loads the templates and reads the shared text and subject. With no templates
 * it sends the user to MainActivity, and with a blank URL it just closes. With exactly one
 * template it saves straight away on a progress screen; with more it lists them and saves with
 * whichever row is tapped. Both paths end in runSaveWithProgress, which fetches the page and then
 * either opens ClipEditActivity with the resolved fields or writes the file itself. All coroutines
 * share one scope that is cancelled in onDestroy.
 */
package com.example.obsidianwebclipperforandroid

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.example.obsidianwebclipperforandroid.data.Template
import com.example.obsidianwebclipperforandroid.data.TemplateRepository
import com.example.obsidianwebclipperforandroid.util.FileWriter
import com.example.obsidianwebclipperforandroid.util.MarkdownBuilder
import com.example.obsidianwebclipperforandroid.util.PageFetcher
import com.example.obsidianwebclipperforandroid.util.VariableResolver
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate, before anything reads it, including the settingsLauncher
     * callback.
     */
    private lateinit var repository: TemplateRepository
    private var sharedUrl = ""
    /**
     * Comes from EXTRA_SUBJECT and may be filled in later by fetchTitle when the sharing app sent
     * none.
     */
    private var pageTitle = ""
    private var templates: List<Template> = emptyList()
    /**
     * The Main dispatcher lets coroutines touch views directly. SupervisorJob keeps a failing
     * child from cancelling its siblings.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Registered as a property initializer so it exists before the activity starts. The callback
     * ignores the result code and always reloads the templates and rebuilds the list.
     */
    private val settingsLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        templates = repository.getAll()
        // findViewById returns null when the current layout has no such container; in that case
        // only the template list is refreshed.
        val llTemplateButtons = findViewById<LinearLayout>(R.id.llTemplateButtons) ?: return@registerForActivityResult
        // setupTemplateButtons only appends rows, so the old rows are cleared first to avoid
        // duplicates.
        llTemplateButtons.removeAllViews()
        setupTemplateButtons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = TemplateRepository(this)
        templates = repository.getAll()

        if (templates.isEmpty()) {
            Toast.makeText(this, "テンプレートが設定されていません", Toast.LENGTH_SHORT).show()
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP reuses an existing MainActivity and removes the activities above it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            startActivity(intent)
            finish()
            return
        }

        // The whole EXTRA_TEXT value is used as the URL without any parsing.
        sharedUrl = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
        pageTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT) ?: ""

        if (sharedUrl.isBlank()) {
            Toast.makeText(this, "URLが取得できませんでした", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // テンプレートが1件だけならプログレス画面で直接保存
        if (templates.size == 1) {
            // saveDirectly sets its own layout, so activity_share is never inflated on this path.
            saveDirectly(templates[0])
            return
        }

        // 複数テンプレートがある場合はリスト選択画面
        setContentView(R.layout.activity_share)

        setupTemplateButtons()

        val btnGoSettings = findViewById<MaterialButton>(R.id.btnGoSettings)
        btnGoSettings.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            settingsLauncher.launch(intent)
        }

        // A title from the subject is shown at once. Otherwise the page is fetched in the
        // background and the display is updated when it arrives.
        if (pageTitle.isBlank()) {
            fetchTitle()
        } else {
            updateDisplay()
        }
    }

    /**
     * The indicator animates to the new value, and the label shows the same number as a
     * percentage.
     */
    private fun setProgress(indicator: CircularProgressIndicator, tvPercent: TextView, value: Int) {
        indicator.setProgressCompat(value, true)
        tvPercent.text = "$value%"
    }

    /**
     * The percentages 10, 70, 85 and 100 are fixed milestones between steps, not measured
     * progress.
     */
    private fun runSaveWithProgress(
        template: Template,
        indicator: CircularProgressIndicator,
        tvPercent: TextView
    ) {
        scope.launch {
            setProgress(indicator, tvPercent, 10)

            val pageData = withContext(Dispatchers.IO) {
                PageFetcher.fetch(sharedUrl)
            }
            setProgress(indicator, tvPercent, 70)

            // Fallback order is subject, then fetched page title, then URL. For example, a blank
            // subject with page title "Foo" gives "Foo", and if both are blank the URL is used.
            val title = pageTitle.ifBlank { pageData.title }.ifBlank { sharedUrl }
            val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            // The edit-before-save setting is off unless it has been stored as true.
            val editBeforeSave = prefs.getBoolean("edit_before_save", false)

            if (editBeforeSave) {
                // Only the field values are resolved here. The file name and body formats are
                // passed to the editor unresolved, together with the title, URL and content.
                val resolvedFields = template.fields.map { field ->
                    field.copy(value = VariableResolver.resolve(field.value, title, sharedUrl, pageData.content))
                }
                val intent = Intent(this@ShareActivity, ClipEditActivity::class.java)
                intent.putExtra(ClipEditActivity.EXTRA_FIELDS_JSON, Gson().toJson(resolvedFields))
                intent.putExtra(ClipEditActivity.EXTRA_SAVE_FOLDER_URI, template.saveFolderUri)
                intent.putExtra(ClipEditActivity.EXTRA_FILE_NAME_FORMAT, template.fileNameFormat)
                intent.putExtra(ClipEditActivity.EXTRA_BODY_FORMAT, template.bodyFormat)
                intent.putExtra(ClipEditActivity.EXTRA_TITLE, title)
                intent.putExtra(ClipEditActivity.EXTRA_URL, sharedUrl)
                intent.putExtra(ClipEditActivity.EXTRA_CONTENT, pageData.content)
                startActivity(intent)
                // Nothing is written in this branch; the activity closes once the editor has been
                // started.
                finish()
            } else {
                val markdown = MarkdownBuilder.build(template, title, sharedUrl, pageData.content)
                setProgress(indicator, tvPercent, 85)

                // The file name is resolved from the title and URL only, without the page content.
                val fileName = VariableResolver.resolve(
                    template.fileNameFormat, title, sharedUrl)

                val success = withContext(Dispatchers.IO) {
                    // The stored folder string is parsed back into a Uri, and FileWriter reports
                    // success as a Boolean.
                    FileWriter.write(this@ShareActivity, Uri.parse(template.saveFolderUri), fileName, markdown)
                }

                setProgress(indicator, tvPercent, 100)
                val msg = if (success) "保存しました" else "保存に失敗しました"
                Toast.makeText(this@ShareActivity, msg, Toast.LENGTH_SHORT).show()
                // The activity closes whether or not the write succeeded; the toast is the only
                // feedback.
                finish()
            }
        }
    }

    private fun saveDirectly(template: Template) {
        // Without a save folder nothing is fetched. Instead this template's editor opens and the
        // share screen closes.
        if (template.saveFolderUri.isBlank()) {
            Toast.makeText(this, "保存先フォルダが設定されていません\n設定画面でフォルダを選択してください", Toast.LENGTH_LONG).show()
            val intent = Intent(this, TemplateEditActivity::class.java)
            intent.putExtra(TemplateEditActivity.EXTRA_TEMPLATE_ID, template.id)
            startActivity(intent)
            finish()
            return
        }
        // The saving layout replaces any content, so the indicator and label come from it.
        setContentView(R.layout.activity_share_saving)
        val indicator = findViewById<CircularProgressIndicator>(R.id.progressIndicator)
        val tvPercent = findViewById<TextView>(R.id.tvPercent)
        runSaveWithProgress(template, indicator, tvPercent)
    }

    private fun setupTemplateButtons() {
        val llTemplateButtons = findViewById<LinearLayout>(R.id.llTemplateButtons)
        templates.forEach { template ->
            val itemView = layoutInflater.inflate(R.layout.item_share_template, llTemplateButtons, false)
            itemView.findViewById<TextView>(R.id.tvTemplateName).text = template.name
            itemView.findViewById<TextView>(R.id.tvSavePath).text =
                if (template.saveFolderUri.isBlank()) "保存先未設定" else {
                    val uri = Uri.parse(template.saveFolderUri)
                    // For a tree URI whose last segment is "primary:Obsidian/Clips", the row shows
                    // "Obsidian/Clips". When there is no last segment, the full URI string is
                    // shown.
                    uri.lastPathSegment?.substringAfterLast(':') ?: template.saveFolderUri
                }
            itemView.setOnClickListener {
                saveWithTemplate(template)
            }
            llTemplateButtons.addView(itemView)
        }
    }

    /**
     * The whole page is fetched only for its title, and the content is discarded.
     */
    private fun fetchTitle() {
        scope.launch {
            val pageData = withContext(Dispatchers.IO) {
                PageFetcher.fetch(sharedUrl)
            }
            // A title that is already set is kept; only a blank one is replaced.
            if (pageTitle.isBlank()) pageTitle = pageData.title
            updateDisplay()
        }
    }

    private fun updateDisplay() {
        findViewById<TextView>(R.id.tvTitle).text = pageTitle.ifBlank { sharedUrl }
        findViewById<TextView>(R.id.tvUrl).text = sharedUrl
    }

    private fun saveWithTemplate(template: Template) {
        // Same blank-folder handling as saveDirectly: open the template editor and close.
        if (template.saveFolderUri.isBlank()) {
            Toast.makeText(this, "保存先フォルダが設定されていません\n設定画面でフォルダを選択してください", Toast.LENGTH_LONG).show()
            val intent = Intent(this, TemplateEditActivity::class.java)
            intent.putExtra(TemplateEditActivity.EXTRA_TEMPLATE_ID, template.id)
            startActivity(intent)
            finish()
            return
        }

        // On the list layout the progress views sit in an overlay that is hidden until a template
        // is chosen. They are reset to 0 before the run sets its first milestone.
        val progressOverlay = findViewById<View>(R.id.progressOverlay)
        val indicator = findViewById<CircularProgressIndicator>(R.id.progressIndicator)
        val tvPercent = findViewById<TextView>(R.id.tvPercent)
        progressOverlay.visibility = View.VISIBLE
        indicator.progress = 0
        tvPercent.text = "0%"

        runSaveWithProgress(template, indicator, tvPercent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops any pending fetch or write coroutine, so it cannot touch views after
        // destruction.
        scope.cancel()
    }
}
