/*
 * Turns drags on its first inflated child into pull-to-refresh and pull-to-load-more gestures.
 * onInterceptTouchEvent takes the gesture once the list is at its top or end, and onTouchEvent
 * moves the list and shows a header or footer prompt. A release past the threshold calls the
 * listener and sets busy, which blocks new pulls until onLoadingComplete.
 */
package com.elvarel.frame.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Wraps one list: pulled down at its top it calls onRefreshing, pulled up at its end (while more
 * can load) it calls onLoadingMore. onLoadingComplete ends either state.
 */
class SlipLoadLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface OnRefreshListener {
        fun onRefreshing()
        fun onLoadingMore()
    }

    private var listener: OnRefreshListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Serves as both the header and footer height and the pull distance, in halved finger travel,
     * that triggers a load: 60 dp, or 180 px at density 3.
     */
    private val trigger = 60 * resources.displayMetrics.density
    private val header = TextView(context)
    private val footer = TextView(context)
    private var content: View? = null
    private var downY = 0f
    private var pullDown = false
    /**
     * Set from a triggering release until onLoadingComplete; while it is set no new pull starts.
     */
    private var busy = false
    private var loadMoreEnabled = true

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Read before the header and footer are added, so content is the list from the layout
        // file.
        content = if (childCount > 0) getChildAt(0) else null
        for (v in arrayOf(header, footer)) {
            v.gravity = Gravity.CENTER
            v.visibility = View.GONE
        }
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, trigger.toInt(), Gravity.TOP))
        addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, trigger.toInt(), Gravity.BOTTOM))
    }

    fun setOnRefreshListener(listener: OnRefreshListener) {
        this.listener = listener
    }

    /** Ends the refresh or load-more in progress. */
    fun onLoadingComplete(success: Boolean) {
        busy = false
        content?.translationY = 0f
        header.visibility = View.GONE
        footer.visibility = View.GONE
        if (!success) footer.text = ""
    }

    /** Whether pulling up at the end loads more. */
    fun setLoadingMore(enabled: Boolean) {
        loadMoreEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val list = content ?: return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> {
                if (busy) return false
                val dy = ev.y - downY
                // canScrollVertically(-1) is false when the list is at its top, so a downward drag
                // there becomes a refresh pull.
                if (dy > touchSlop && !list.canScrollVertically(-1)) {
                    pullDown = true
                    return true
                }
                if (dy < -touchSlop && loadMoreEnabled && !list.canScrollVertically(1)) {
                    pullDown = false
                    return true
                }
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val list = content ?: return false
        val dy = event.y - downY
        when (event.actionMasked) {
            // Claims the gesture when no child took the DOWN, so the later moves arrive here.
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_MOVE -> {
                if (busy) return true
                // The first move that shows a prompt fixes the direction, and it is kept for the
                // rest of the gesture.
                if (header.visibility != View.VISIBLE && footer.visibility != View.VISIBLE) pullDown = dy > 0
                if (!pullDown && !loadMoreEnabled) return true
                if (pullDown) {
                    // The list follows half the finger travel, kept between 0 and twice trigger: a
                    // 400 px drag at density 3 moves it 200 px, past the 180 px trigger.
                    list.translationY = (dy / 2).coerceIn(0f, trigger * 2)
                    header.visibility = View.VISIBLE
                    header.text = if (dy / 2 >= trigger) "释放刷新" else "下拉刷新"
                } else {
                    footer.visibility = View.VISIBLE
                    footer.text = if (-dy / 2 >= trigger) "释放加载更多" else "上拉加载更多"
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (busy) return true
                // A cancelled gesture never starts a load; it only resets the layout.
                val release = event.actionMasked == MotionEvent.ACTION_UP
                if (pullDown && release && dy / 2 >= trigger) {
                    busy = true
                    // Holds the list one trigger down so the header stays visible while the
                    // refresh runs.
                    list.translationY = trigger
                    header.text = "正在刷新..."
                    listener?.onRefreshing()
                } else if (!pullDown && release && -dy / 2 >= trigger) {
                    busy = true
                    footer.text = "正在加载..."
                    listener?.onLoadingMore()
                } else {
                    onLoadingComplete(true)
                }
            }
        }
        return true
    }
}
