/*
 * Lets the user create or edit a clipping template. onCreate looks up the template whose id
 * arrives in the intent, or prepares a numbered name and four default fields. It hands the fields
 * to FrontmatterFieldAdapter together with callbacks for choosing a save folder and adding a
 * field. The adapter's list puts a folder section at position 0 and a trailing item at the end,
 * with the fields between them, and drag reordering stays inside that middle range. saveFolderUri
 * is set by the loaded template or the folder picker and is read to build the folder label and
 * when saveTemplate upserts the result.
 */
package com.example.obsidianwebclipperforandroid

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.TextView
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
            // Taking a persistable read and write grant keeps the chosen tree usable after the app
            // restarts, so the stored URI string still gives access later.
            contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            saveFolderUri = uri.toString()
            // The folder label lives in the adapter, so the new text is pushed through
            // folderButtonText rather than set on a view in this layout.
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
        // A missing extra and an id not found in the repository both leave currentTemplate null,
        // and the screen then creates a new template.
        currentTemplate = templateId?.let { id ->
            repository.getAll().find { it.id == id }
        }

        // テンプレート名
        val etName = findViewById<EditText>(R.id.etTemplateName)
        currentTemplate?.let { t ->
            saveFolderUri = t.saveFolderUri
            etName.setText(t.name)
        } ?: run {
            // New templates are numbered after the stored count: with 3 saved templates the name
            // field starts as "テンプレート 4".
            val existingCount = repository.getAll().size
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
                    // newPos is itemCount - 2 because the last position holds the trailing item:
                    // with 5 fields after the add, itemCount is 7 and the new field sits at 5. The
                    // 100 ms delay lets the scroll bind that row first, and if its view holder is
                    // still absent the safe calls skip the focus request.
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
            // Only vertical drags are enabled and swiping is off, so onSwiped stays empty.
            // Refusing a target at 0 or at the last position keeps the folder section first and
            // the trailing item last, whichever row is dragged.
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                if (target.bindingAdapterPosition == 0 || // フォルダ設定セクションは動かさない
                    target.bindingAdapterPosition == fieldsAdapter.itemCount - 1) return false // 末尾の項目も
                fieldsAdapter.moveItem(vh.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}
        })
        touchHelper.attachToRecyclerView(recyclerView)
        // The adapter receives the helper only after it is attached to the RecyclerView.
        fieldsAdapter.touchHelper = touchHelper

        // 保存ボタン
        findViewById<Button>(R.id.btnSave).setOnClickListener { saveTemplate() }
    }

    /**
     * For a tree URI whose last segment is "primary:Clips/Web", the text after the last colon
     * gives "Clips/Web". A blank URI shows the prompt, and a URI with no path segment shows the
     * generic selected text.
     */
    private fun folderDisplayText(): String = if (saveFolderUri.isBlank()) "保存先フォルダを選択"
        else Uri.parse(saveFolderUri).lastPathSegment?.substringAfterLast(':') ?: "フォルダ選択済み"

    private fun updateFolderButton() {
        fieldsAdapter.folderButtonText = folderDisplayText()
    }

    /**
     * A blank name after trimming stops the save with a toast and keeps the screen open. An
     * existing template keeps its id, body format and file name format, so upsert replaces it. A
     * new one gets a random UUID and the defaults "{{content}}" and "{{title}}". The activity
     * closes only after upsert returns.
     */
    private fun saveTemplate() {
        val name = findViewById<EditText>(R.id.etTemplateName).text.toString().trim()
        if (name.isBlank()) {
            Toast.makeText(this, "テンプレート名を入力してください", Toast.LENGTH_SHORT).show()
            return
        }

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
        // The up arrow closes the screen without saving.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }
}

/**
 * Shows a modal list of label and variable pairs under anchor and inserts the chosen variable into
 * et at the cursor, replacing any selected text. button stays selected while the popup is open,
 * and the dismiss listener clears it whether or not an item was picked.
 */
fun showVariableMenu(anchor: View, button: TextView, et: EditText, variables: List<Pair<String, String>>) {
    val popup = ListPopupWindow(anchor.context).apply {
        this.anchorView = anchor
        this.isModal = true
        setBackgroundDrawable(ColorDrawable(0xFF262023.toInt()))
        val menuItems = variables.map { "${it.first}  ${it.second}" }
        width = measureTextWidth(anchor.context, menuItems, 13f, 40)   // 最長テキストにフィット
        setAdapter(object : ArrayAdapter<String>(anchor.context, 0, menuItems) {
            override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
                // Rows are plain TextViews, so a recycled TextView is reused and only its text is
                // reset.
                val tv = (convertView as? TextView) ?: TextView(context).apply {
                    setPadding(48, 24, 48, 24)
                    textSize = 13f
                    setTextColor(0xFFF2F0F1.toInt())
                }
                tv.text = getItem(pos)
                return tv
            }
        })
        setOnItemClickListener { _, _, pos, _ ->
            val varId = variables[pos].second
            // selectionStart is -1 when the field has no cursor, so it is clamped to 0. end is
            // kept at or after start so that replace always gets a valid range.
            val start = et.selectionStart.coerceAtLeast(0)
            val end   = et.selectionEnd.coerceAtLeast(start)
            et.text.replace(start, end, varId)
            dismiss()
        }
        setOnDismissListener { button.isSelected = false }
    }
    button.isSelected = true
    popup.show()
}

/**
 * The result is truncated: 40 dp at density 2.75 gives 110 px.
 */
private fun Int.dpToPx(context: Context): Int = (this * context.resources.displayMetrics.density).toInt()

/**
 * Gives placeholder hint text for each field type. The when has no else branch, so a new FieldType
 * needs its own branch here.
 */
fun fieldTypeHint(type: FieldType): String = when (type) {
    FieldType.TEXT     -> "(未入力)"
    FieldType.LIST     -> "値1, 値2"
    FieldType.NUMBER   -> "0"
    FieldType.CHECKBOX -> "□ボタンで切り替え"
    FieldType.DATE     -> "yyyy-MM-dd"
    FieldType.DATETIME -> "yyyy-MM-dd HH:mm"
}

/**
 * テキストリストから最長アイテムの幅を計算（パディング込みのピクセル値）
 */
fun measureTextWidth(context: Context, texts: List<String>, textSizeSp: Float, paddingDp: Int): Int {
    // The sp size is converted with this display's metrics, so measured widths match text drawn at
    // that size on screen.
    val paint = Paint().apply {
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.resources.displayMetrics
        )
    }
    // texts must not be empty, because maxOf throws on an empty list. The fractional width is
    // truncated before the padding is added.
    val maxText = texts.maxOf { paint.measureText(it) }.toInt()
    return maxText + paddingDp.dpToPx(context)
}
