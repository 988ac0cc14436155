package com.example.obsidianwebclipperforandroid

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.example.obsidianwebclipperforandroid.data.FrontmatterField
import com.example.obsidianwebclipperforandroid.data.Template
import com.example.obsidianwebclipperforandroid.data.TemplateRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.LocalDocumentsProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val repository = TemplateRepository(RuntimeEnvironment.getApplication())

    private fun share(text: String?, subject: String? = null) = Robolectric.buildActivity(
        ShareActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject)
    ).setup()

    @Test
    fun oneTemplateWritesTheNoteIntoItsFolder() {
        val root = tmp.newFolder()
        LocalDocumentsProvider.register(root)
        val folder = treeUri(root, "Vault")
        repository.save(listOf(Template(name = "T", fields = listOf(FrontmatterField("title", "{{title}}")), saveFolderUri = folder.toString())))
        val url = servePage("<html><head><title>My Page</title></head><body><nav>menu</nav><article><h1>Head</h1><p>Body text</p></article></body></html>")

        for (expected in listOf("My Page.md", "My Page (2).md")) {
            val activity = share(url).get()
            waitUntil { activity.isFinishing }
            assertEquals("保存しました", ShadowToast.getTextOfLatestToast())
            assertEquals("---\ntitle: \"My Page\"\n---\n\n# Head\n\n\nBody text", File(root, "Vault/$expected").readText())
        }
    }
}
