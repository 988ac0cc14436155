package com.example.obsidianwebclipperforandroid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.obsidianwebclipperforandroid.data.FieldType
import com.example.obsidianwebclipperforandroid.data.FrontmatterField
import com.example.obsidianwebclipperforandroid.data.Template
import com.example.obsidianwebclipperforandroid.data.TemplateRepository
import com.google.android.material.appbar.MaterialToolbar
import java.util.UUID

class TemplateEditActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TEMPLATE_ID = "extra_template_id"
    }

    private lateinit var repository: TemplateRepository
    private lateinit var fieldsAdapter: FrontmatterFieldAdapter
    private lateinit var recyclerView: RecyclerView

    private var currentTemplate: Template? = null
    private var saveFolderUri: String = ""

    private val folderPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // Persisting the grant keeps the folder writable after the app restarts, since only
            // the URI string is stored.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // Held only in memory until saveTemplate() writes it into the template.
            saveFolderUri = uri.toString()
            updateFolderButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template_edit)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        repository = TemplateRepository(this)

        // 既存テンプレートを取得（編集）またはnew
        val templateId = intent.getStringExtra(EXTRA_TEMPLATE_ID)
        // Null when the extra is absent or no stored template has that id; both cases are treated
        // as a new template.
        currentTemplate = templateId?.let { id ->
            repository.getAll().find { it.id == id }
        }

        // テンプレート名
        val etName = findViewById<EditText>(R.id.etTemplateName)
        currentTemplate?.let { t ->
            saveFolderUri = t.saveFolderUri
            etName.setText(t.name)
        } ?: run {
            val existingCount = repository.getAll().size
            // With 3 stored templates the suggested name is "テンプレート 4".
            etName.setText("テンプレート ${existingCount + 1}")
        }

        // 初期フィールド（新規の場合はよく使うデフォルト）
        val defaultFields = listOf(
            FrontmatterField("title",   "{{title}}",    FieldType.TEXT),
            FrontmatterField("source",  "{{url}}",      FieldType.TEXT),
            FrontmatterField("tags",    "clippings",    FieldType.LIST),
            FrontmatterField("created", "{{date}}",     FieldType.DATE),
        )

        // RecyclerView
        recyclerView = findViewById(R.id.recyclerFields)

        // Adapterをcallback付きで生成
        fieldsAdapter = FrontmatterFieldAdapter(
            fields = (currentTemplate?.fields ?: defaultFields).toMutableList(),
            initialFolderText = folderDisplayText(),
            onFolderClick = { folderPicker.launch(null) },
            onAddFieldClick = {
                fieldsAdapter.addField(FrontmatterField("", "", FieldType.TEXT))
                val newPos = fieldsAdapter.itemCount - 2
                recyclerView.scrollToPosition(newPos)
                recyclerView.postDelayed({
                    // The new field goes just before the trailing item, at itemCount - 2. The 100
                    // ms delay gives the scroll time to create its view holder, which may still be
                    // null, so each step is null-safe.
                    recyclerView.findViewHolderForAdapterPosition(newPos)
                        ?.itemView?.findViewById<EditText>(R.id.etFieldName)?.requestFocus()
                }, 100)
            }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = fieldsAdapter

        // ItemTouchHelper（先頭・末尾の項目は除外）
        val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Fields may only move between the folder section at 0 and the last item, which
                // both stay fixed.
                if (target.bindingAdapterPosition == 0 || // フォルダ設定セクションは動かさない
                    target.bindingAdapterPosition == fieldsAdapter.itemCount - 1) return false // 末尾の項目も
                fieldsAdapter.moveItem(vh.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }
            // Swipe directions are 0, so this is never needed.
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}
        })
        touchHelper.attachToRecyclerView(recyclerView)
        fieldsAdapter.touchHelper = touchHelper

        // 保存ボタン
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveTemplate() }
    }

    /**
     * A tree URI segment such as "primary:Obsidian/Clips" shows as "Obsidian/Clips". A segment
     * with no ':' is shown whole.
     */
    private fun folderDisplayText(): String = if (saveFolderUri.isBlank()) "保存先フォルダを選択"
        else Uri.parse(saveFolderUri).lastPathSegment?.substringAfterLast(':') ?: "フォルダ選択済み"

    private fun updateFolderButton() {
        // Reached only from the folder picker, which the adapter launches, so fieldsAdapter is
        // already set.
        fieldsAdapter.folderButtonText = folderDisplayText()
    }

    private fun saveTemplate() {
        // Trimming makes a whitespace-only name fail the blank check.
        val name = findViewById<EditText>(R.id.etTemplateName).text.toString().trim()
        if (name.isBlank()) {
            Toast.makeText(this, "テンプレート名を入力してください", Toast.LENGTH_SHORT).show()
            return
        }

        // Reusing the existing id makes upsert replace the template instead of adding one. Body
        // and file-name formats are not edited here, so they are carried over or given defaults.
        val template = Template(
            id             = currentTemplate?.id ?: UUID.randomUUID().toString(),
            name           = name,
            fields         = fieldsAdapter.fields,
            bodyFormat     = currentTemplate?.bodyFormat  ?: "{{content}}",
            fileNameFormat = currentTemplate?.fileNameFormat ?: "{{title}}",
            saveFolderUri  = saveFolderUri
        )
        repository.upsert(template)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up leaves without saving, discarding edits.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }
}
