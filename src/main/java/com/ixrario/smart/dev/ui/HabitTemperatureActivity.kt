/*
 * Lets the user choose a temperature range on a vertical 35℃ to 10℃ scale by dragging the top and
 * bottom handles of a cover view laid over the list, then saves that range remotely. showInitData
 * requests the stored range under the "habit" tag, and showRangeCover scrolls the list and places
 * the cover to match it. Each touch down records the cover's geometry and which handle was hit,
 * and the scroll that follows resizes the cover from that snapshot. The confirm button maps the
 * cover's window position back to temperatures and sends them under the "update" tag; a successful
 * update closes the screen.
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
import com.ixrario.smart.dev.ui.adapter.TemperatureAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_temperature.*
import kotlinx.android.synthetic.main.layout_nav.*

class HabitTemperatureActivity : BaseActivity() {

    // Labels run from maxTemp down to minTemp, so list position i shows maxTemp - i degrees; every
    // index calculation below depends on this order.
    private val scaleList = ArrayList<String>()
    // Handle the current touch began on: 1 for the upper one, 2 for the lower one, -1 for neither.
    // It is reset on each ACTION_DOWN.
    private var scaleType = -1
    private lateinit var temperatureAdapter: TemperatureAdapter
    private lateinit var mGestureDetector: GestureDetector
    // Cover height and top margin captured at ACTION_DOWN. Scroll offsets are totals since that
    // down event, so resizing starts from this snapshot and not from the current size.
    private var initHeight = 0
    private var initTopMargin = 0
    // Set by a "habit" response or on the first confirm; callers check isInitialized before
    // reading it.
    lateinit var habitRange:HabitRange
    private val maxTemp = 35
    private val minTemp = 10

    // Height of contentFrame, read in showRangeCover; topMarginRange keeps the cover's top margin
    // within 0 to maxHeight - minHeight.
    private var maxHeight = 0
    // Smallest cover height, 60dp, which is one and a half rows.
    private var minHeight = 0
    // Row height used to convert between pixels and list positions; the arithmetic treats every
    // row as exactly this tall.
    private var itemHeight = 0

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_temperature)
        mGestureDetector = GestureDetector(this, MyGestureListener())
        minHeight = CommonUtils.dp2px(this, 60f)
        itemHeight = CommonUtils.dp2px(this, 40f)
        setNavTitle("温度", true)
        setNavRight("确定", listener)

        // Adds 26 labels, 35℃ through 10℃.
        for (i in maxTemp downTo minTemp) {
            scaleList.add("$i℃")
        }
        temperatureAdapter = TemperatureAdapter(this, scaleList)
        temperatureList.adapter = temperatureAdapter

        // Deferred until after layout, because contentFrame height and the visible positions are
        // zero before the first pass. A range the "habit" response loaded before then is drawn,
        // else the default 26/24.
        temperatureList.post {
            if (this::habitRange.isInitialized) showRangeCover(habitRange.maxValue, habitRange.minValue)
            else showRangeCover(26, 24)
        }
    }

    // Scrolls so the range sits near mid-screen, then places the cover over rows up..down. With
    // up=26, down=24 and visible=10, offset = 35-25-5 = 5, so the top row is 30℃, kTop = (35-5-26)
    // = 4 rows and kHeight = 3 rows.
    private fun showRangeCover(up: Int, down: Int) {
        maxHeight = contentFrame.height
        val first = temperatureList.firstVisiblePosition
        val visible = temperatureList.lastVisiblePosition - first
        var startIndex = 0
        val offset = maxTemp - (up + down) / 2 - visible / 2
        if (offset > 0) {
            startIndex = offset
        }
        // Keeps startIndex at most 25 - visible, so the visible window cannot run past the 10℃
        // row.
        startIndex = if (startIndex > maxTemp - minTemp - visible) {
            maxTemp - minTemp - visible
        } else {
            startIndex
        }
        temperatureList.setSelection(startIndex)
        // setSelection puts startIndex at the frame's top, so up lies (maxTemp - up - startIndex)
        // rows below it.
        val kTop = (maxTemp - startIndex - up) * itemHeight
        val kHeight = (up - down + 1) * itemHeight
        setCoverLayoutParams(kTop, kHeight)
    }

    override fun showInitData() {
        val home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        if (home != null) {
            val habitRange=HabitRange()
            habitRange.homeId=home.homeId
            habitRange.habitName="温度"
            showLoading()
            SPUtils.getInstance().getString("user_token")?.let {
                enqueueCall(RetrofitUtils.homeApi.getHabit(it, habitRange), "habit")
            }
        } else {
            toast("房屋信息不存在")
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
    }


    private var listener = View.OnClickListener {
        when (it.id) {
            navRight.id -> {
                val first = temperatureList.firstVisiblePosition
                // The first visible child may be partly scrolled off, so its window Y can sit
                // above the frame top; getCoverItem measures from this edge.
                val child = temperatureList.getChildAt(0)
                val loc = IntArray(2)
                child.getLocationInWindow(loc)
                val dy = loc[1]
                val range = getCoverItem(first, dy)
                LogUtils.error("区间"+range[0]+"/"+range[1])

                modifyRange(range)
            }
        }
    }

    private fun modifyRange(range: IntArray) {
        val home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        if (home != null) {
            if (!this::habitRange.isInitialized){
                habitRange= HabitRange()
                habitRange.homeId=home.homeId
                habitRange.habitName="温度"
            }
            habitRange.maxValue=range[0]
            habitRange.minValue=range[1]
            showLoading()
            SPUtils.getInstance().getString("user_token")?.let {
                enqueueCall(RetrofitUtils.homeApi.modifyHabit(it, habitRange), "update")
            }
        } else {
            toast("房屋信息不存在")
        }
    }

    // Converts the cover's edges to temperatures, rounding each edge to the nearest row boundary.
    // With itemHeight 120 and dt = 250, 250/120 = 2 rem 10 < 60, so the top is row position+2. A
    // remainder of 60 or more means the edge is nearer the next boundary, and the top moves to the
    // following row, one degree lower.
    private fun getCoverItem(position: Int, firstY: Int): IntArray {
        val range = IntArray(2)
        val loc = IntArray(2)
        tempCover.getLocationInWindow(loc)
        val dt = loc[1] - firstY
        val upPosition = position + dt / itemHeight
        if ((dt % itemHeight) < (itemHeight / 2)) {
            range[0] = maxTemp - upPosition
        } else {
            range[0] = maxTemp - upPosition - 1
        }

        // Bottom edge offset from the first row. With 610 = 5×120 rem 10, the remainder is not
        // over half a row, so the range ends at row position+4 (the +1 below); a remainder over 60
        // includes row position+5.
        val downPosition = position + (loc[1] + tempCover.height - firstY) / itemHeight
        if ((loc[1] + tempCover.height - firstY) % itemHeight > (itemHeight / 2)) {
            range[1] = maxTemp - downPosition
        } else {
            range[1] = maxTemp - downPosition + 1
        }
        return range
    }


    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * e1 is the down event, so the displacement is cumulative since the touch began, which
         * matches the snapshot taken in checkScale.
         */
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float):
                Boolean {
            val virtualX = e1.rawX
            val virtualY = e1.rawY
            val actualX = e2.rawX.toInt()
            val actualY = e2.rawY.toInt()

            val scaleX = Math.abs(actualX - virtualX)
            val scaleY = actualY - virtualY

            // Only vertically dominant drags resize the cover; scaleY < 0 means the finger moved
            // up.
            if (scaleX < Math.abs(scaleY)) {
                scrollY(scaleY < 0, Math.abs(scaleY))
            }
            return true
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // SimpleOnGestureListener.onDown returns false, so ACTION_DOWN is not consumed here and
        // still reaches checkScale; later scroll moves are consumed.
        if (mGestureDetector.onTouchEvent(event))
            return true
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN// 触摸屏幕时刻
                -> checkScale(event.x, event.y)
        }
        return super.onTouchEvent(event)

    }

    private fun checkScale(x: Float, y: Float) {
        initHeight = tempCover.height
        initTopMargin = if (tempCover.layoutParams is ViewGroup.MarginLayoutParams) {
            val layoutParams = (tempCover.layoutParams as ViewGroup.MarginLayoutParams)
            layoutParams?.topMargin ?: 0
        } else {
            0
        }
        val upRange = IntArray(2)
        upScale.getLocationInWindow(upRange)
        val downRange = IntArray(2)
        downScale.getLocationInWindow(downRange)
        // Hit tests against the handles' window bounds, using strict inequalities, so a touch
        // exactly on an edge selects no handle.
        scaleType = if (x > upRange[0] && x < upRange[0] + upScale.width && y > upRange[1] && y < upRange[1] + upScale.height) {
            1
        } else if (x > downRange[0] && x < downRange[0] + downScale.width && y > downRange[1] && y < downRange[1] + downScale.height) {
            2
        } else {
            -1
        }

    }

    // For the upper handle, moving up is a positive offset that raises the top edge. For the lower
    // handle, moving down is a positive offset that lowers the bottom edge.
    fun scrollY(isUp: Boolean, y: Float) {
        if (scaleType > 0) {
            if (scaleType == 1) {
                if (isUp) {
                    changeUpCover(y.toInt())
                } else {
                    changeUpCover(-y.toInt())
                }
            } else if (scaleType == 2) {
                if (isUp) {
                    changeDownCover(-y.toInt())
                } else {
                    changeDownCover(y.toInt())
                }
            }
        }
    }

    private fun changeUpCover(y: Int) {

        val layoutParams = tempCover.layoutParams as FrameLayout.LayoutParams
        // The bottom edge stays fixed and the top is limited so the height cannot fall below
        // minHeight. With initTop 200, initHeight 300 and minHeight 180, dragging down 200 gives
        // min(400, 320) = 320 and height 180.
        layoutParams.topMargin = Math.min(topMarginRange(initTopMargin - y), initTopMargin + initHeight - minHeight)
        layoutParams.height = initTopMargin + initHeight - layoutParams.topMargin
        tempCover.layoutParams = layoutParams
    }

    private fun changeDownCover(y: Int) {
        val layoutParams = tempCover.layoutParams as FrameLayout.LayoutParams
        // When shrinking below minHeight, the height is held at minHeight and the cover shifts up
        // instead. With 200/300/180 and y = -200, the top becomes 200+300-200-180 = 120.
        if (initHeight + y < minHeight) {
            layoutParams.height = minHeight
            layoutParams.topMargin = topMarginRange(initTopMargin + initHeight + y - minHeight)
        } else {
            layoutParams.height = initHeight + y
        }
        tempCover.layoutParams = layoutParams
    }

    private fun topMarginRange(topMargin: Int): Int {
        return when {
            topMargin < 0 -> 0
            topMargin > maxHeight - minHeight -> maxHeight - minHeight
            else -> topMargin
        }
    }

    /**
     * @param   kTop    RelativeLayout顶部的margin
     * @param   kHeight 布局高度
     */
    private fun setCoverLayoutParams(kTop: Int, kHeight: Int) {
        val layoutParams = tempCover.layoutParams as FrameLayout.LayoutParams

        // The height is raised to at least minHeight and the top is clamped to the frame.
        layoutParams.height = if (kHeight < minHeight) minHeight else kHeight
        layoutParams.topMargin = topMarginRange(kTop)
        tempCover.layoutParams = layoutParams
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        dismissLoading()
        when (tag) {
            "habit" -> {
                // Stored so that a later confirm edits this record and keeps its fields.
                val habit= gson?.fromJson(data,HabitRange::class.java)
                if (habit!=null){
                    habitRange=habit
                    showRangeCover(habitRange.maxValue,habitRange.minValue)
                }
            }
            "update" -> {
                toast(msg)
                // The screen closes only after the update succeeds; on error the loading indicator
                // is just dismissed.
                finish()
            }
        }
    }
}
