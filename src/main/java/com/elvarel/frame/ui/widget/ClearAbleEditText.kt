/*
 * Draws a grey cross in space reserved at a text field's right edge and clears the text when that
 * space is tapped, but only while the field has focus and holds text.
 */
package com.elvarel.frame.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText with a clear mark at its right end, shown while it has focus and text; a tap on the
 * mark empties the input.
 */
class ClearAbleEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyle) {

    private val markSize = 20 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        strokeWidth = 2 * resources.displayMetrics.density
    }

    init {
        // Widens the right padding by one mark so text never runs under the cross; drawing and
        // touch handling both find the mark from this padding.
        setPadding(paddingLeft, paddingTop, paddingRight + markSize.toInt(), paddingBottom)
    }

    private fun showClear() = isFocused && !text.isNullOrEmpty()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!showClear()) return
        // Adding scrollX keeps the cross fixed while the text scrolls; at density 2 markSize is 40
        // px and r is 10, so the cross is 20 px wide.
        val cx = scrollX + width - paddingRight + markSize / 2
        val cy = height / 2f
        val r = markSize / 4
        canvas.drawLine(cx - r, cy - r, cx + r, cy + r, paint)
        canvas.drawLine(cx - r, cy + r, cx + r, cy - r, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The DOWN is consumed as well, so the UP that clears the text reaches this view.
        if (showClear() && event.x >= width - paddingRight) {
            if (event.action == MotionEvent.ACTION_UP) setText("")
            return true
        }
        return super.onTouchEvent(event)
    }
}
