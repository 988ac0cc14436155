/*
 * Drives ShareActivity under Robolectric with the ACTION_SEND text intent that share builds,
 * templates stored through TemplateRepository, and a documents provider registered over a fresh
 * temporary folder before each test. Pages come from servePage, and unreachable URLs use a port
 * freed just before use. The tests check the messages for no templates and no URL, the direct save
 * of a lone template, the choice among several, a template without a folder, the settings round
 * trip, and the hand-off to ClipEditActivity when edit-before-save is on.
 */
package com.example.obsidianwebclipperforandroid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.example.obsidianwebclipperforandroid.data.FrontmatterField
import com.example.obsidianwebclipperforandroid.data.Template
import com.example.obsidianwebclipperforandroid.data.TemplateRepository
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val repository = TemplateRepository(context)
    private lateinit var root: File
    /**
     * Only the article reaches the note: the nav text is dropped, <title> fills the title field,
     * and the h1 becomes a heading before the paragraph.
     */
    private val page = "<html><head><title>My Page</title></head><body><nav>menu</nav><article><h1>Head</h1><p>Body text</p></article></body></html>"
    private val note = "---\ntitle: \"My Page\"\n---\n\n# Head\n\n\nBody text"

    @Before
    fun provider() {
        root = tmp.newFolder()
        LocalDocumentsProvider.register(root)
    }

    /**
     * Each template has one title field taken from {{title}}. Its folder defaults to its name, and
     * a null folder stores an empty URI.
     */
    private fun template(name: String, folder: String? = name) =
        Template(name = name, fields = listOf(FrontmatterField("title", "{{title}}")), saveFolderUri = folder?.let { treeUri(root, it).toString() } ?: "")

    private fun share(text: String?, subject: String? = null) = Robolectric.buildActivity(
        ShareActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject)
    ).setup().get()

    /**
     * Waits for the activity to finish, then returns the last toast.
     */
    private fun saved(activity: Activity): String? {
        waitUntil { activity.isFinishing }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Binding port 0 picks a free port, which is closed again at once, so a request to it fails to
     * connect.
     */
    private fun unreachableUrl() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/gone"
    private fun Activity.rows() = findViewById<LinearLayout>(R.id.llTemplateButtons).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun noTemplatesSendsTheUserToTheMainScreen() {
        repository.save(emptyList())
        val activity = share("https://example.org/")
        assertEquals("テンプレートが設定されていません", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noUrlCloses() {
        for (text in listOf(null, "  ")) {
            val activity = share(text)
            assertEquals("URLが取得できませんでした", ShadowToast.getTextOfLatestToast())
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun oneTemplateWritesTheNoteIntoItsFolder() {
        repository.save(listOf(template("Vault")))
        val url = servePage(page)
        // Sharing the same page twice saves My Page.md and then My Page (2).md instead of
        // overwriting.
        for (expected in listOf("My Page.md", "My Page (2).md")) {
            val activity = share(url)
            assertTrue(activity.findViewById<CircularProgressIndicator>(R.id.progressIndicator) != null)
            assertEquals("保存しました", saved(activity))
            assertEquals("100%", activity.findViewById<TextView>(R.id.tvPercent).text.toString())
            assertEquals(note, File(root, "Vault/$expected").readText())
        }

        val gone = unreachableUrl()
        assertEquals("保存しました", saved(share(gone)))
        assertEquals("---\ntitle: \"$gone\"\n---\n\n", File(root, "Vault/" + gone.replace(Regex("[:/]"), "_") + ".md").readText())

        // Renaming Vault to Missing in the URI makes the save fail.
        repository.save(listOf(template("Vault").copy(saveFolderUri = treeUri(root, "Vault").toString().replace("Vault", "Missing"))))
        assertEquals("保存に失敗しました", saved(share(url)))
    }

    @Test
    fun severalTemplatesAreOfferedAndTheTappedOneSaves() {
        repository.save(listOf(template("A"), template("B")))
        val url = servePage(page)
        // With several templates the activity stays open to offer them, and a given subject is
        // shown as the title.
        assertEquals("Shared", share(url, "Shared").findViewById<TextView>(R.id.tvTitle).text.toString())
        val gone = unreachableUrl()
        val unreachable = share(gone)
        waitUntil { unreachable.findViewById<TextView>(R.id.tvUrl).text.isNotEmpty() }
        // With no subject and no page to read, the title falls back to the URL.
        assertEquals(gone, unreachable.findViewById<TextView>(R.id.tvTitle).text.toString())

        val activity = share(url)
        waitUntil { activity.findViewById<TextView>(R.id.tvTitle).text.toString() == "My Page" }
        assertEquals(url, activity.findViewById<TextView>(R.id.tvUrl).text.toString())
        // Each row shows the template name and its folder; a tree URI for folder A is shown as A.
        assertEquals(listOf("A" to "A", "B" to "B"), activity.rows().map { it.text(R.id.tvTemplateName) to it.text(R.id.tvSavePath) })
        activity.rows()[1].performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressOverlay).visibility)
        assertEquals("保存しました", saved(activity))
        assertEquals(note, File(root, "B/My Page.md").readText())
        // Only the tapped template's folder receives the note.
        assertEquals(0, File(root, "A").list()!!.size)
    }

    @Test
    fun templateWithoutFolderOpensItsEditor() {
        val bare = template("Bare", folder = null)
        repository.save(listOf(bare))
        // With only a folder-less template, the share goes straight to that template's editor;
        // with two templates, the same happens once its row is tapped.
        var activity = share("https://example.org/")
        repository.save(listOf(template("A"), bare))
        val list = share("https://example.org/", "Subject")
        assertEquals("保存先未設定", list.rows()[1].text(R.id.tvSavePath))
        list.rows()[1].performClick()
        for (a in listOf(activity, list)) {
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存先フォルダが設定されていません"))
            val intent = shadowOf(a).nextStartedActivity
            assertEquals(TemplateEditActivity::class.java.name, intent.component!!.className)
            assertEquals(bare.id, intent.getStringExtra(TemplateEditActivity.EXTRA_TEMPLATE_ID))
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun settingsButtonOpensMainScreenAndRowsAreRebuiltOnReturn() {
        repository.save(listOf(template("A"), template("B")))
        val activity = share("https://example.org/", "Subject")
        activity.findViewById<View>(R.id.btnGoSettings).performClick()
        // MainActivity is started for a result, and template C is stored while it is open. Any
        // result, even RESULT_CANCELED, makes the activity rebuild its rows.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity::class.java.name, request.intent.component!!.className)
        repository.upsert(template("C"))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("A", "B", "C"), activity.rows().map { it.text(R.id.tvTemplateName) })
    }

    @Test
    fun editBeforeSaveOpensTheClipEditorWithResolvedFields() {
        // commit stores the preference before the share starts.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("edit_before_save", true).commit()
        val vault = template("Vault").copy(fields = listOf(FrontmatterField("title", "{{title}}"), FrontmatterField("source", "{{url}}")))
        repository.save(listOf(vault))
        val url = servePage(page)
        val activity = share(url)
        waitUntil { activity.isFinishing }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ClipEditActivity::class.java.name, intent.component!!.className)
        // The fields arrive already resolved, {{title}} as My Page and {{url}} as the URL, in
        // Gson's JSON form.
        assertEquals(Gson().toJson(listOf(FrontmatterField("title", "My Page"), FrontmatterField("source", url))), intent.getStringExtra("fields_json"))
        // The file-name and body formats are passed on unresolved, while the title, the URL and
        // the extracted Markdown content are passed as values.
        assertEquals(listOf(vault.saveFolderUri, "{{title}}", "{{content}}", "My Page", url, "# Head\n\n\nBody text"),
            listOf("save_folder_uri", "file_name_format", "body_format", "title", "url", "content").map { intent.getStringExtra(it) })
        // Nothing is written until the clip editor saves.
        assertEquals(0, File(root, "Vault").list()!!.size)
    }
}
