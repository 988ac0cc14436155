/*
 * Renders a fixed number of rows: the first items.size rows show templates and the remaining rows
 * are empty slots that start an add. The list lives in items, replaced whole by submitList or
 * reordered by moveItem, and the owner reads it back to persist the order. Row buttons forward to
 * the constructor callbacks, and a drag begins from a row's handle through touchHelper, which the
 * owner assigns.
 */
package com.example.obsidianwebclipperforandroid

import android.annotation.SuppressLint
import android.net.Uri
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.example.obsidianwebclipperforandroid.data.Template
import java.util.Collections

class TemplateAdapter(
    private val onEdit: (Template) -> Unit,
    private val onDelete: (Template) -> Unit,
    private val onAddSlot: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * getItemCount always returns this, so templates past the third are never shown; with one
         * template, rows 1 and 2 are empty slots.
         */
        private const val MAX_SLOTS = 3
        private const val TYPE_TEMPLATE = 0
        private const val TYPE_EMPTY    = 1
    }

    var items: List<Template> = emptyList()
        private set
    /**
     * Null until the activity assigns it; a handle touch does nothing while it is null.
     */
    var touchHelper: ItemTouchHelper? = null

    fun submitList(list: List<Template>) {
        items = list
        notifyDataSetChanged()
    }

    fun moveItem(from: Int, to: Int) {
        // Positions at or past items.size belong to empty slots and are ignored.
        if (from >= items.size || to >= items.size) return
        val mutable = items.toMutableList()
        // Adjacent swaps shift one element along: moving 0 to 2 in [A,B,C] swaps (0,1) then (1,2),
        // giving [B,C,A].
        if (from < to) for (i in from until to) Collections.swap(mutable, i, i + 1)
        else for (i in from downTo to + 1) Collections.swap(mutable, i, i - 1)
        items = mutable
        // Animates the move without rebinding rows; the activity rebinds once the drag ends.
        notifyItemMoved(from, to)
    }

    override fun getItemCount() = MAX_SLOTS
    /**
     * The view type decides the holder, so TemplateVH is only bound where items[position] exists.
     */
    override fun getItemViewType(position: Int) =
        if (position < items.size) TYPE_TEMPLATE else TYPE_EMPTY

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_TEMPLATE)
            TemplateVH(inflater.inflate(R.layout.item_template, parent, false))
        else
            EmptySlotVH(inflater.inflate(R.layout.item_template_slot, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TemplateVH) holder.bind(items[position])
        else if (holder is EmptySlotVH) holder.bind()
    }

    inner class TemplateVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("ClickableViewAccessibility")
        fun bind(t: Template) {
            itemView.findViewById<TextView>(R.id.tvTemplateName).text = t.name
            // A blank URI shows the unset label; otherwise the text after the last colon of the
            // last path segment is shown, e.g. "primary:Notes/Clips" gives "Notes/Clips".
            itemView.findViewById<TextView>(R.id.tvSavePath).text =
                if (t.saveFolderUri.isBlank()) "保存先未設定"
                else Uri.parse(t.saveFolderUri).lastPathSegment?.substringAfterLast(':') ?: t.saveFolderUri
            itemView.findViewById<TextView>(R.id.btnEdit).setOnClickListener { onEdit(t) }
            itemView.findViewById<TextView>(R.id.btnDelete).setOnClickListener { onDelete(t) }
            itemView.findViewById<TextView>(R.id.dragHandle).setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) touchHelper?.startDrag(this)
                // Returning false leaves the touch unconsumed while the drag starts on
                // ACTION_DOWN.
                false
            }
        }
    }

    inner class EmptySlotVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind() {
            // Both the whole row and its button start adding a template.
            itemView.setOnClickListener { onAddSlot() }
            itemView.findViewById<TextView>(R.id.btnAddSlot).setOnClickListener { onAddSlot() }
        }
    }
}
