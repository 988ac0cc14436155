/*
 * Shows a template's frontmatter fields as an editable list, framed by a header row with a folder
 * button and a footer row with an add-field button. Adapter position 0 is the header, positions
 * 1..n hold field index position-1, and n+1 is the footer, so every move between list index and
 * adapter position shifts by one. Field rows write edits straight back into the shared list
 * through text watchers, the type popup, the checkbox toggle and the delete button, and the
 * `fields` getter hands out snapshots of it. Drag handles work only once `touchHelper` has been
 * assigned after construction.
 */
package com.example.obsidianwebclipperforandroid

import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.example.obsidianwebclipperforandroid.data.FieldType
import com.example.obsidianwebclipperforandroid.data.FrontmatterField
import java.util.Collections

/**
 * RecyclerView adapter for the frontmatter field list in the template editor.
 * Supports drag-to-reorder via ItemTouchHelper attached to the drag handle.
 */
internal class FrontmatterFieldAdapter(
    fields                     : MutableList<FrontmatterField>,
    initialFolderText          : String,
    private val onFolderClick  : () -> Unit,
    private val onAddFieldClick: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Distinct tags returned by getItemViewType and matched again in onCreateViewHolder to pick
     * the layout and holder.
     */
    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_FIELD  = 1
        private const val VIEW_TYPE_FOOTER = 2
    }

    /**
     * The caller's list is kept as is, not copied, so every edit made here also shows up in the
     * list passed to the constructor.
     */
    private val mutableFields = fields
    /**
     * Each read builds a new copy, so callers can't change the adapter through it and a copy
     * already taken doesn't follow later edits.
     */
    val fields: List<FrontmatterField> get() = mutableFields.toList()

    /**
     * Setting the text rebinds position 0, the header, so the folder button picks up the new
     * label.
     */
    var folderButtonText: String = initialFolderText
        set(value) { field = value; notifyItemChanged(0) }

    /** Set after construction so the drag handle can start a drag. */
    var touchHelper: ItemTouchHelper? = null

    // ── RecyclerView contract ──────────────────────────────────────────────────

    override fun getItemCount() = mutableFields.size + 2

    /**
     * With three fields, position 0 is the header, 1 to 3 are fields and 4 is the footer. With no
     * fields, position 1 is the footer.
     */
    override fun getItemViewType(position: Int) = when (position) {
        0                    -> VIEW_TYPE_HEADER
        mutableFields.size+1 -> VIEW_TYPE_FOOTER
        else                 -> VIEW_TYPE_FIELD
    }

    // ── Public mutation API ────────────────────────────────────────────────────

    fun addField(field: FrontmatterField) {
        // After the add, the new field sits at list index size-1, which is adapter position size
        // because of the header. For example, two fields become three, and the new one is index 2
        // at position 3.
        mutableFields.add(field)
        notifyItemInserted(mutableFields.size)
    }

    /**
     * Moves a field and broadcasts the move so ItemTouchHelper can animate
     * the drag without a full rebind.
     *
     * [fromAdapterPos] / [toAdapterPos] are raw RecyclerView adapter positions
     * (1-based for fields because position 0 is the header).
     */
    fun moveItem(fromAdapterPos: Int, toAdapterPos: Int) {
        // Both positions must be field positions. A header or footer position would give index -1
        // or size, which the swaps can't use.
        val from = fromAdapterPos - 1   // convert to list index
        val to   = toAdapterPos   - 1
        // Adjacent swaps slide the fields in between by one step, like a remove and an insert.
        // Moving position 1 to 3 swaps indices (0,1) then (1,2), so the first field lands third
        // and the other two move up.
        if (from < to) {
            for (i in from until to) Collections.swap(mutableFields, i, i + 1)
        } else {
            for (i in from downTo to + 1) Collections.swap(mutableFields, i, i - 1)
        }
        // The notification takes adapter positions, not list indices, to match what the
        // RecyclerView shows.
        notifyItemMoved(fromAdapterPos, toAdapterPos)
    }

    // ── View holders ───────────────────────────────────────────────────────────

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_HEADER -> HeaderViewHolder(
                inflater.inflate(R.layout.item_template_edit_header, parent, false)
            )
            VIEW_TYPE_FOOTER -> FooterViewHolder(
                inflater.inflate(R.layout.item_template_edit_footer, parent, false)
            )
            else -> FieldViewHolder(
                inflater.inflate(R.layout.item_frontmatter_field, parent, false)
            )
        }
    }

    /**
     * Field holders get the list index, position-1. The footer's button is wired once at creation,
     * so it needs no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is FieldViewHolder  -> holder.bind(position - 1)
            // FooterViewHolder has no dynamic content
        }
    }

    // ── Header ─────────────────────────────────────────────────────────────────

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val btnChooseFolder: Button = itemView.findViewById(R.id.btnChooseFolder)
        init {
            // The listener is set once per holder. bind only refreshes the label, so recycled
            // headers never stack listeners.
            btnChooseFolder.setOnClickListener { onFolderClick() }
        }
        fun bind() {
            btnChooseFolder.text = folderButtonText
        }
    }

    // ── Footer ─────────────────────────────────────────────────────────────────

    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<Button>(R.id.btnAddField)
                .setOnClickListener { onAddFieldClick() }
        }
    }

    // ── Field row ──────────────────────────────────────────────────────────────

    inner class FieldViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Read from the row's adapter position, so it stays right after a drag moves the row
        // without a rebind; -1 while the row has no position.
        private val currentFieldIndex
            get() = if (bindingAdapterPosition == RecyclerView.NO_POSITION) -1 else bindingAdapterPosition - 1

        private val etName     : EditText = itemView.findViewById(R.id.etFieldName)
        private val etValue    : EditText = itemView.findViewById(R.id.etFieldValue)
        private val btnVar     : TextView = itemView.findViewById(R.id.btnVarField)
        private val tvTypeIcon : TextView = itemView.findViewById(R.id.tvFieldTypeIcon)

        /**
         * The watchers are kept so bind can detach the old ones before reusing the EditTexts.
         * Otherwise each rebind would add another watcher, and bind's own setText calls would
         * trigger them.
         */
        private var nameWatcher : TextWatcher? = null
        private var valueWatcher: TextWatcher? = null

        init {
            // ── Drag handle ────────────────────────────────────────────────────
            itemView.findViewById<TextView>(R.id.dragHandle).setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    // The drag starts as soon as the handle is touched, with no long press needed.
                    touchHelper?.startDrag(this)
                }
                false   // don't consume; let the helper also see the event
            }

            // ── Type icon (field type picker) ──────────────────────────────────
            tvTypeIcon.setOnClickListener { v ->
                val popup   = ListPopupWindow(v.context).also { it.anchorView = v }
                val names   = FieldType.entries.map { it.displayName }
                // The popup is sized from the type display names, not from the width of the icon
                // it is anchored to.
                popup.width = measureTextWidth(v.context, names, 14f, 64)
                popup.setBackgroundDrawable(ColorDrawable(0xFF262023.toInt()))

                val adapter = object : ArrayAdapter<FieldType>(
                    v.context, R.layout.item_type_popup, FieldType.entries.toTypedArray()
                ) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val row = convertView
                            ?: LayoutInflater.from(context)
                                .inflate(R.layout.item_type_popup, parent, false)
                        // The item can't be null, because the adapter holds every FieldType entry
                        // and position stays within that range.
                        val ft = getItem(position)!!
                        row.findViewById<TextView>(R.id.tvPopupIcon).text = ft.icon
                        row.findViewById<TextView>(R.id.tvPopupName).text = ft.displayName
                        return row
                    }
                }
                popup.setAdapter(adapter)

                popup.setOnItemClickListener { _, _, position, _ ->
                    val newType = FieldType.entries[position]
                    // The list is updated only while the row still has a valid index. The row's
                    // views below change either way.
                    if (currentFieldIndex != -1 && currentFieldIndex < mutableFields.size) {
                        mutableFields[currentFieldIndex] =
                            mutableFields[currentFieldIndex].copy(type = newType)
                    }
                    tvTypeIcon.text = newType.icon
                    etValue.hint    = fieldTypeHint(newType)
                    // A checkbox field shows a toggle icon chosen from its current value text. Any
                    // other type shows the variable-insert glyph.
                    btnVar.text     = if (newType == FieldType.CHECKBOX)
                        checkboxIcon(etValue.text.toString()) else "\uE147"
                    popup.dismiss()
                }

                // The icon stays selected while the popup is open and is cleared on every dismiss,
                // including after a type is picked.
                popup.setOnDismissListener { tvTypeIcon.isSelected = false }
                tvTypeIcon.isSelected = true
                popup.show()
            }

            // ── btnVar: insert variable or toggle checkbox ─────────────────────
            btnVar.setOnClickListener { v ->
                val index = currentFieldIndex
                if (index != -1 && index < mutableFields.size &&
                    mutableFields[index].type == FieldType.CHECKBOX) {
                    // The toggle is case-insensitive: "TRUE" becomes "false", and anything not
                    // "true", including empty, becomes "true".
                    val newVal = if (etValue.text.toString().equals("true", ignoreCase = true))
                        "false" else "true"
                    // setText fires the value watcher, and that is what saves the new value into
                    // the list.
                    etValue.setText(newVal)
                    btnVar.text = checkboxIcon(newVal)
                } else {
                    // Other types, and rows with no valid index, open the variable menu aimed at
                    // this row's value field.
                    showVariableMenu(v, btnVar, etValue, TemplateVariables.FIELD_VALUE)
                }
            }

            // ── Delete ─────────────────────────────────────────────────────────
            itemView.findViewById<TextView>(R.id.btnDeleteField).setOnClickListener {
                val index = currentFieldIndex
                if (index != -1 && index < mutableFields.size) {
                    mutableFields.removeAt(index)
                    // A delete shifts every later row, so all holders rebind to show their new
                    // fields.
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * Only a case-insensitive "true" gets the checked icon. Every other value, empty included,
         * gets the unchecked one.
         */
        private fun checkboxIcon(value: String) =
            if (value.equals("true", ignoreCase = true)) "\uE834" else "\uE835"

        /**
         * fieldIndex is a list index that onBindViewHolder has already shifted by the header.
         */
        fun bind(fieldIndex: Int) {
            val field = mutableFields[fieldIndex]

            nameWatcher?.let  { etName.removeTextChangedListener(it) }
            valueWatcher?.let { etValue.removeTextChangedListener(it) }

            // No watchers are attached at this point, so loading the field's text doesn't write it
            // back to the list.
            etName.setText(field.name)
            etValue.setText(field.value)
            etValue.hint = fieldTypeHint(field.type)
            tvTypeIcon.text = field.type.icon
            btnVar.text = if (field.type == FieldType.CHECKBOX)
                checkboxIcon(field.value) else "\uE147"

            // The bounds check guards against an index past the end after a delete, before the row
            // is rebound.
            nameWatcher = simpleWatcher { s ->
                if (currentFieldIndex != -1 && currentFieldIndex < mutableFields.size)
                    // Fields are replaced with copies rather than changed in place. The index is
                    // read at edit time, so it stays right after a drag.
                    mutableFields[currentFieldIndex] = mutableFields[currentFieldIndex].copy(name = s)
            }.also  { etName.addTextChangedListener(it) }

            valueWatcher = simpleWatcher { s ->
                if (currentFieldIndex != -1 && currentFieldIndex < mutableFields.size)
                    mutableFields[currentFieldIndex] = mutableFields[currentFieldIndex].copy(value = s)
            }.also  { etValue.addTextChangedListener(it) }
        }

        /**
         * Only afterTextChanged reports, once per edit, with the full text. A null Editable
         * becomes an empty string.
         */
        private fun simpleWatcher(onChange: (String) -> Unit) = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { onChange(s?.toString() ?: "") }
        }
    }
}
