/*
 * Shows the user's clip templates in a list of fixed slots, lets them reorder templates by
 * dragging a handle, edit or delete them, or fill an empty slot with a new one, and toggles the
 * edit-before-save preference. onCreate wires TemplateAdapter's callbacks and an ItemTouchHelper
 * to the list. The adapter's items is the shared, in-memory order: drags change it, and the order
 * is written back to TemplateRepository when each drag ends. onResume reloads from the repository,
 * so edits made in TemplateEditActivity appear on return.
 */
package com.example.obsidianwebclipperforandroid

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.obsidianwebclipperforandroid.data.Template
import com.example.obsidianwebclipperforandroid.data.TemplateRepository
import com.example.obsidianwebclipperforandroid.util.fontIcon
import com.google.android.material.materialswitch.MaterialSwitch

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, which runs before onResume's refresh reads it.
     */
    private lateinit var repository: TemplateRepository
    /**
     * Its items is the live display order, read back by repository.save after a drag.
     */
    private lateinit var adapter: TemplateAdapter

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the info item is handled here; other items fall through to super.
        if (item.itemId == R.id.action_info) {
            val appName = "WebClipper for Android"
            val version = "1.2.1"
            val developer = "Example Studio"
            val linkText = "使い方・ヒント記事を読む"
            val fullText = "アプリ名: $appName\n\n" +
                    "バージョン: $version\n\n" +
                    "開発者: $developer\n\n" + linkText
            val spannable = SpannableString(fullText)
            // The link text is appended last and occurs once, so the span covers exactly the final
            // line of the dialog text.
            val start = fullText.indexOf(linkText)
            spannable.setSpan(
                URLSpan("https://clipper-docs.example/webclipper-android-howto/"),
                start, start + linkText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val tv = TextView(this).also {
                it.text = spannable
                // Without a movement method the URLSpan is drawn but does not respond to taps.
                it.movementMethod = LinkMovementMethod.getInstance()
                it.setPadding(64, 24, 64, 0)
                it.textSize = 14f
            }
            AlertDialog.Builder(this)
                .setTitle("このアプリについて")
                .setView(tv)
                .setPositiveButton("OK", null)
                .show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        repository = TemplateRepository(this)

        // 使い方タイトルにアイコン
        val tvHowToTitle = findViewById<TextView>(R.id.tvHowToTitle)
        val icon = fontIcon(this, String(Character.toChars(0xE90F)), 16f)
        // setCompoundDrawablesRelative draws with the drawable's current bounds, so they must be
        // set first or the icon has no size.
        icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
        tvHowToTitle.setCompoundDrawablesRelative(icon, null, null, null)

        // 設定スイッチ（保存を都度編集）
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // On first run the stored value is missing and the switch starts off; each toggle is
        // written at once with apply.
        findViewById<MaterialSwitch>(R.id.switchEditBeforeSave).apply {
            isChecked = prefs.getBoolean("edit_before_save", false)
            setOnCheckedChangeListener { _, checked ->
                prefs.edit().putBoolean("edit_before_save", checked).apply()
            }
        }

        // onAddSlot opens the editor with no template, which means creating a new one.
        adapter = TemplateAdapter(
            onEdit   = { openEdit(it) },
            onDelete = { confirmDelete(it) },
            onAddSlot = { openEdit(null) }
        )

        findViewById<RecyclerView>(R.id.recyclerTemplates).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = this@MainActivity.adapter
        }

        // ドラッグ＆ドロップ
        val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            // Long-press dragging is off, so a drag only begins when the handle's touch listener
            // calls startDrag.
            override fun isLongPressDragEnabled() = false
            // Empty slots refuse moves; the adapter reorders its list by bindingAdapterPosition.
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                if (vh !is TemplateAdapter.TemplateVH || target !is TemplateAdapter.TemplateVH) return false
                adapter.moveItem(vh.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }
            // Keeps a dragged template from landing on an empty slot.
            override fun canDropOver(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
                vh is TemplateAdapter.TemplateVH && target is TemplateAdapter.TemplateVH

            // Swipe directions are 0, so this is never reached.
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}
            // Runs when a drag ends, saving the new order even if nothing moved, then rebinding
            // every row.
            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                repository.save(adapter.items)
                adapter.notifyDataSetChanged()
            }
        })
        touchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recyclerTemplates))
        // Until this is set, the adapter's drag handles cannot start a drag.
        adapter.touchHelper = touchHelper
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Replaces the adapter's list with the repository's current contents.
     */
    private fun refresh() = adapter.submitList(repository.getAll())

    private fun openEdit(template: Template?) {
        val intent = Intent(this, TemplateEditActivity::class.java)
        // With no template id extra, the editor opens for a new template.
        template?.let { intent.putExtra(TemplateEditActivity.EXTRA_TEMPLATE_ID, it.id) }
        startActivity(intent)
    }

    private fun confirmDelete(template: Template) {
        AlertDialog.Builder(this)
            .setTitle("削除確認")
            .setMessage("「${template.name}」を削除しますか？")
            .setPositiveButton("削除") { _, _ ->
                repository.delete(template.id)
                // Reloads so the deleted template's slot turns into an empty slot.
                refresh()
            }
            .setNegativeButton("キャンセル", null)
            .show()
    }
}
