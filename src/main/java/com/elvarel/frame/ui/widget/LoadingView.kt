/*
 * A centred column of spinner and message that stands in for a list; the integer state picks what
 * it shows.
 */
package com.elvarel.frame.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Shows the state of a list in place of it: 1 loading, 2 empty, 3 content (the view hides
 * itself), 4 error.
 */
class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val progress = ProgressBar(context)
    private val message = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(progress)
        message.gravity = Gravity.CENTER
        addView(message)
        // Starts in the loading state, so the spinner shows until a caller sets another state.
        setLoadingState(1)
    }

    fun setLoadingState(state: Int) {
        // Only state 3 hides the whole view; any unknown state shows it with no spinner and an
        // empty message.
        visibility = if (state == 3) View.GONE else View.VISIBLE
        progress.visibility = if (state == 1) View.VISIBLE else View.GONE
        message.text = when (state) {
            1 -> "加载中..."
            2 -> "暂无数据"
            4 -> "加载失败"
            else -> ""
        }
    }
}
