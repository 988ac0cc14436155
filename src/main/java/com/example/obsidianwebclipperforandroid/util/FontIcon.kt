/*
 * Turns one icon font glyph into a Drawable. The paint and the glyph's tight bounds are computed
 * once per call and reused by draw, so the intrinsic size is the glyph's ink box.
 */
package com.example.obsidianwebclipperforandroid.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.TypedValue

import androidx.core.content.res.ResourcesCompat

import com.example.obsidianwebclipperforandroid.R

fun fontIcon(
    context: Context,
    iconChar: String,
    sizeSp: Float = 18f,
    colorInt: Int = 0xFFF2F0F1.toInt()
): Drawable {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface  = ResourcesCompat.getFont(context, R.font.material_icons)
        // Converts sp to pixels, so the user's font scale affects the icon.
        textSize  = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sizeSp, context.resources.displayMetrics
        )
        color     = colorInt
        textAlign = Paint.Align.LEFT
    }

    val textBounds = Rect()
    paint.getTextBounds(iconChar, 0, iconChar.length, textBounds)

    return object : Drawable() {
        override fun draw(canvas: Canvas) {
            val b = bounds
            // Shifts the glyph so its ink's left edge meets bounds.left and its bottom edge meets
            // bounds.bottom; for example, textBounds.left 2 and bottom 1 with bounds 0..48 draw at
            // x −2, baseline 47.
            canvas.drawText(
                iconChar,
                (b.left - textBounds.left).toFloat(),
                (b.bottom - textBounds.bottom).toFloat(),
                paint
            )
        }
        override fun setAlpha(alpha: Int)              { paint.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(cf: ColorFilter?)  { paint.colorFilter = cf; invalidateSelf() }
        @Suppress("DEPRECATION")
        override fun getOpacity()                      = PixelFormat.TRANSLUCENT
        override fun getIntrinsicWidth()               = textBounds.width()
        override fun getIntrinsicHeight()              = textBounds.height()
    }
}
