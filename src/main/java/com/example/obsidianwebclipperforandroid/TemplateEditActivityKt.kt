@file:JvmName("TemplateEditActivityKt")

package com.example.obsidianwebclipperforandroid

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.TextView
import com.example.obsidianwebclipperforandroid.data.FieldType

fun showVariableMenu(anchor: View, button: TextView, et: EditText, variables: List<Pair<String, String>>) {
    val popup = ListPopupWindow(anchor.context).apply {
        this.anchorView = anchor
        this.isModal = true
        setBackgroundDrawable(ColorDrawable(0xFF262023.toInt()))
        val menuItems = variables.map { "${it.first}  ${it.second}" }
        // Fits the longest "label  variable" line plus 40 dp of padding.
        width = measureTextWidth(anchor.context, menuItems, 13f, 40)   // 最長テキストにフィット
        setAdapter(object : ArrayAdapter<String>(anchor.context, 0, menuItems) {
            override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
                val tv = (convertView as? TextView) ?: TextView(context).apply {
                    // Padding is in raw pixels, not dp.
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
            // selectionStart is -1 when there is no cursor, so it falls back to 0. end is kept at
            // or after start, so the range is valid. A selection is replaced, or the variable is
            // inserted at the cursor.
            val start = et.selectionStart.coerceAtLeast(0)
            val end   = et.selectionEnd.coerceAtLeast(start)
            et.text.replace(start, end, varId)
            dismiss()
        }
        // The anchor button is highlighted only while the popup is open, however it closes.
        setOnDismissListener { button.isSelected = false }
    }
    button.isSelected = true
    popup.show()
}

/**
 * The result is truncated: 40 dp at density 2.625 gives 105 px.
 */
private fun Int.dpToPx(context: Context): Int = (this * context.resources.displayMetrics.density).toInt()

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
    val paint = Paint().apply {
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.resources.displayMetrics
        )
    }
    // maxOf throws on an empty list, so texts must hold at least one item.
    val maxText = texts.maxOf { paint.measureText(it) }.toInt()
    return maxText + paddingDp.dpToPx(context)
}
