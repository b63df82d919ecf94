/*
 * Lets the user pick a value range on a vertical scale by dragging the top and bottom edges of a
 * cover view laid over a list of scale rows, then saves that range to the server. Setup fills the
 * list from the passed-in config and, once the list is laid out, positions the cover over either
 * the range fetched from the server or the config's defaults. Touches snapshot the cover's
 * geometry on down, and vertical scrolls resize it from that snapshot. Confirming converts the
 * cover's on-screen position back into scale values through the rows' fixed height and sends them
 * with the "update" tag, closing the activity on success.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.HabitRange
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.model.HabitConfig
import com.ixrario.smart.dev.ui.adapter.HabitScaleAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_habit_config.*
import kotlinx.android.synthetic.main.layout_nav.*

/**
 * 习惯设置
 */
class HabitSetActivity : BaseActivity() {

    // Set either by the "habit" response or on first save in modifyRange; isInitialized checks
    // tell which has happened.
    private lateinit var habitRange: HabitRange
    private lateinit var habitConfig: HabitConfig
    private lateinit var habitScaleAdapter: HabitScaleAdapter
    private val scaleData = ArrayList<String>()
    // initHeight and initTopMargin are captured on ACTION_DOWN; scroll deltas are cumulative from
    // that down event, so they are applied to this snapshot rather than to the current size.
    private var initHeight = 0
    private var initTopMargin = 0
    // Stays 0 until showRangeCover reads the content frame's height; used as the lower bound of
    // the cover's movement.
    private var maxHeight = 0
    private var minHeight = 0
    // 1 means the upper marker was pressed, 2 the lower one, -1 neither, in which case scrolls are
    // ignored.
    private var scaleType = -1
    // Every conversion between pixels and scale rows assumes each list row is exactly this tall.
    private var itemHeight = 0
    private var minScale = 0
    private var maxScale = 100
    private var scaleStep = 5
    private var habitType = ""

    private val listener = View.OnClickListener {
        when (it.id) {
            navRight.id -> {
                val position = scaleList.firstVisiblePosition
                // Window y of the first visible row, which may be partly scrolled above the list,
                // so getCoverItem can measure the cover against a true row boundary.
                val itemY = scaleList.getChildAt(0).let { item ->
                    val temp = intArrayOf(0, 0)
                    item.getLocationInWindow(temp)
                    temp[1]
                }
                val scaleRange = getCoverItem(position, itemY)
                LogUtils.error("区间" + scaleRange[0] + "/" + scaleRange[1])
                modifyRange(scaleRange)
            }
        }
    }

    /**
     * 通过修改封面高度和margintop实现滑动
     */
    private lateinit var mGestureDetector: GestureDetector

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_habit_config)
        mGestureDetector = GestureDetector(this@HabitSetActivity, MyGestureListener())

        minHeight = CommonUtils.dp2px(this@HabitSetActivity, 60f)
        itemHeight = CommonUtils.dp2px(this@HabitSetActivity, 40f)
        // Throws if the activity is started without an "extra" HabitConfig.
        habitConfig = intent.getParcelableExtra<HabitConfig>("extra")!!
        habitType = habitConfig.habitType
        minScale = habitConfig.minScale
        maxScale = habitConfig.maxScale
        scaleStep = habitConfig.scaleStep
        tempCover.setBackgroundResource(habitConfig.coverRes)

        setNavTitle(habitType, true)
        setNavRight("确定", listener)

        //加载刻度
        for (s in maxScale downTo minScale step scaleStep) {
            // Rows run from largest to smallest value, so row i holds maxScale - i * scaleStep;
            // with 100, 0 and 5 that is 21 rows, "100" down to "0".
            scaleData.add("$s" + habitConfig.typeUnit)
        }
        habitScaleAdapter = HabitScaleAdapter(this@HabitSetActivity, scaleData)
        scaleList.adapter = habitScaleAdapter

        //列表布局完成后显示区间:已从后台获取则显示获取的区间,否则显示默认区间
        scaleList.post {
            if (::habitRange.isInitialized) showRangeCover(habitRange.maxValue, habitRange.minValue)
            else showRangeCover(habitConfig.upDef, habitConfig.downDef)
        }
    }

    /**
     * 调整显示指定区间下标识
     * 使用时机:
     *          1.默认区间
     *          2.后台数据获取
     */
    private fun showRangeCover(upScale: Int, downScale: Int) {
        //计算上下刻度需要跳过的下标个数
        val upSkip = upScale / scaleStep
        // Skips are row offsets from value 0, so a value's row is maxScale / scaleStep minus its
        // skip.
        val downSkip = downScale / scaleStep
        maxHeight = contentFrame.height
        //首个可见项的position
        val position = scaleList.firstVisiblePosition
        //可见项的跨度
        val lastPosition = scaleList.lastVisiblePosition - position
        //可见项跨度的一半
        val currentItem = lastPosition / 2
        //使区间居中显示的首项下标
        val cover = maxScale / scaleStep - currentItem - (upSkip + downSkip) / 2
        // Example: maxScale 100, step 5, visible span 10, range 70 to 50 gives skips 14 and 10, so
        // cover = 20 - 5 - 12 = 3 and the range sits mid-screen.
        var viewIndex = if (cover <= 0) {
            0
        } else {
            cover
        }
        //不超过列表可选中的最大下标
        if (viewIndex > (maxScale - minScale) / scaleStep - lastPosition) {
            // Clamped so the list is never asked to start past the row that keeps a full visible
            // span on screen.
            viewIndex = (maxScale - minScale) / scaleStep - lastPosition
        }

        scaleList.setSelection(viewIndex)
        //上刻度相对首个可见项的position
        val oneItem = maxScale / scaleStep - viewIndex - upSkip
        val itemHeight2 = (upSkip - downSkip + 1) * itemHeight
        setCoverLayoutParams(oneItem * itemHeight, itemHeight2)
    }

    override fun showInitData() {
        val homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        if (homeInfo != null) {
            val range = HabitRange()
            range.homeId = homeInfo.homeId
            range.habitName = habitType
            showLoading()
            SPUtils.getInstance().getString("user_token")?.let {
                // The result comes back through onApiResponseSuccess with the "habit" tag.
                enqueueCall(RetrofitUtils.homeApi.getHabit(it, range), "habit")
            }
        } else {
            toast("房屋信息不存在")
        }
    }

    private fun modifyRange(range: IntArray) {
        val homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        if (homeInfo != null) {
            // Reuses the server's range object when one was loaded, so only the two bounds change.
            if (!::habitRange.isInitialized) {
                habitRange = HabitRange()
                habitRange.homeId = homeInfo.homeId
                habitRange.habitName = habitType
            }
            habitRange.maxValue = range[0]
            habitRange.minValue = range[1]

            showLoading()
            SPUtils.getInstance().getString("user_token")?.let {
                enqueueCall(RetrofitUtils.homeApi.modifyHabit(it, habitRange), "update")
            }
        } else {
            toast("房屋信息不存在")
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        dismissLoading()
        when (tag) {
            "habit" -> {
                val range = gson.fromJson<HabitRange>(data, HabitRange::class.java)
                range?.let {
                    habitRange = it
                    showRangeCover(it.maxValue, it.minValue)
                }
            }
            "update" -> {
                toast(msg)
                // Only a successful save closes the screen; errors just hide the loading state.
                finish()
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
    }

    private fun getCoverItem(firstItem: Int, firstY: Int): IntArray {
        val scaleRange = intArrayOf(0, 0)
        val temp = intArrayOf(0, 0)
        tempCover.getLocationInWindow(temp)
        //获取起始刻度
        val yOffset = temp[1] - firstY
        // Index of the row under the cover's top edge.
        val item = yOffset / itemHeight + firstItem
        // The top rounds to that row if the edge is in its upper half, else to the next lower
        // value; with itemHeight 40, firstItem 3 and yOffset 130, row 6 with remainder 10 gives
        // (20 - 6) * 5 = 70.
        scaleRange[0] = if (yOffset % itemHeight < itemHeight / 2) {
            (maxScale / scaleStep - item) * scaleStep
        } else {
            (maxScale / scaleStep - item - 1) * scaleStep
        }
        val endHeight = tempCover.height + yOffset
        val endItem = endHeight / itemHeight + firstItem
        // The bottom rounds the other way: a cover bottom at 330 reaches row 11 by only 10 pixels,
        // so the row above is used, (20 - 11 + 1) * 5 = 50.
        scaleRange[1] = if (endHeight % itemHeight > itemHeight / 2) {
            (maxScale / scaleStep - endItem) * scaleStep
        } else {
            (maxScale / scaleStep - endItem + 1) * scaleStep
        }
        return scaleRange
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A simple listener does not claim down events, so ACTION_DOWN falls through to checkScale
        // and sets the snapshot before any scroll.
        if (mGestureDetector.onTouchEvent(event)) return true
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> checkScale(event.x, event.y)
        }
        return super.onTouchEvent(event)
    }

    private fun checkScale(x: Float, y: Float) {
        initHeight = tempCover.height
        initTopMargin = tempCover.layoutParams?.let {
            if (it is ViewGroup.MarginLayoutParams) {
                it.topMargin
            } else {
                0
            }
        } ?: 0
        val temp1 = IntArray(2)
        upScale.getLocationInWindow(temp1)
        val temp2 = IntArray(2)
        downScale.getLocationInWindow(temp2)
        // Hit tests the press against each marker's window bounds, with edges excluded; the upper
        // marker is checked first.
        if (x > temp1[0] && x < temp1[0] + upScale.width && y > temp1[1] && y < temp1[1] + upScale.height) {
            scaleType = 1
        } else if (x > temp2[0] && x < temp2[0] + downScale.width && y > temp2[1] && y < temp2[1] + downScale.height) {
            scaleType = 2
        } else {
            scaleType = -1
        }
    }

    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val startX = e1.x
            val startY = e1.y
            val endX = e2.x
            val endY = e2.y
            // Uses the down event and the current event, giving the total drag distance, and only
            // acts on mostly vertical drags.
            if (Math.abs(endX - startX) < Math.abs(endY - startY)) {
                scrollY(endY - startY < 0, Math.abs(endY - startY))
            }
            return true
        }
    }

    fun scrollY(isUp: Boolean, y: Float) {
        if (scaleType > 0) {
            if (scaleType == 1) {
                //上标识滑动
                if (isUp) {
                    // Dragging the upper marker up passes a positive amount, which raises the top
                    // edge and grows the cover.
                    changeUpCover(y.toInt())
                } else {
                    changeUpCover(-y.toInt())
                }
            } else if (scaleType == 2) {
                //下标识滑动
                if (isUp) {
                    // Dragging the lower marker up passes a negative amount, shrinking the cover
                    // from below.
                    changeDownCover(-y.toInt())
                } else {
                    changeDownCover(y.toInt())
                }
            }
        }
    }

    /**
     * 计算上标识定位
     * 要涉及到高度变化，可能会影响到下标识的显示
     */
    private fun changeUpCover(y: Int) {
        var params = tempCover.layoutParams as FrameLayout.LayoutParams
        // dy is limited so the height cannot fall below minHeight when the top is dragged down.
        val dy = if (initHeight + y >= minHeight) {
            y
        } else {
            minHeight - initHeight
        }
        params.topMargin = topMarginRange(initTopMargin - dy)
        // Keeps the bottom edge fixed: with top 120 and height 200, dragging up 50 gives top 70
        // and height 250, bottom still 320.
        params.height = initHeight + initTopMargin - params.topMargin
        tempCover.layoutParams = params
    }

    private fun changeDownCover(y: Int) {
        val params = tempCover.layoutParams as FrameLayout.LayoutParams
        if (initHeight + y < minHeight) {
            params.height = minHeight
            // Once the cover is at its minimum height, dragging the bottom further up pushes the
            // whole cover up, top = new bottom minus minHeight.
            params.topMargin = topMarginRange(initTopMargin + initHeight + y - minHeight)
        } else {
            params.height = initHeight + y
        }
        tempCover.layoutParams = params
    }

    // Clamps a top margin to 0 through maxHeight - minHeight, so there is room below for a cover
    // of minimum height.
    private fun topMarginRange(topMargin: Int): Int {
        return if (topMargin < 0) {
            0
        } else {
            if (topMargin > maxHeight - minHeight) {
                maxHeight - minHeight
            } else {
                topMargin
            }
        }
    }

    private fun setCoverLayoutParams(topMargin: Int, height: Int) {
        val params = tempCover.layoutParams as FrameLayout.LayoutParams
        // Height is floored at minHeight, so a one-row range still shows a cover at least that
        // tall.
        params.height = if (height < minHeight) {
            minHeight
        } else {
            height
        }
        params.topMargin = topMarginRange(topMargin)
        tempCover.layoutParams = params
    }
}
