/*
 * Lets the user pick a humidity range by resizing an overlay (tempCover) drawn over a scrolling
 * list of labels from 100% down to 0% in 5% steps, then saves the range through the home API. On
 * start the stored range is requested with tag "habit". Once the list is laid out, showRangeCover
 * scrolls the list and places the overlay over that range. A touch-down on upScale or downScale
 * picks the edge to move and records the overlay's size, and later vertical scrolls resize the
 * overlay from that baseline. The confirm button turns the overlay's screen position back into two
 * values, sends them with tag "update" and closes the screen on success.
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
import kotlinx.android.synthetic.main.activity_habit_wet.*
import kotlinx.android.synthetic.main.layout_nav.*
import kotlin.math.abs

class HabitWetActivity : BaseActivity() {

    private lateinit var mGestureDetector: GestureDetector

    /**
     * Smallest overlay height in pixels (60dp); every placement and resize keeps the height at
     * least this large.
     */
    private var minHeight = 0

    /**
     * Height of contentFrame, set only in showRangeCover; topMarginRange keeps the overlay's top
     * margin within 0..maxHeight - minHeight.
     */
    private var maxHeight = 0

    /**
     * Overlay height and top margin recorded by checkScale at touch-down; drag offsets are total
     * distances since the down, so they are applied to these values, not the current ones.
     */
    private var initHeight = 0

    private var initTopMargin = 0

    /**
     * Pixel height of one list row (40dp), assumed by every conversion between rows and values.
     */
    private var itemHeight = 0

    /**
     * Range last loaded from the server; modifyRange fills in this object when it exists instead
     * of building a new one.
     */
    private var habitRange: HabitRange? = null

    private lateinit var temperatureAdapter: TemperatureAdapter

    private var scaleList = arrayListOf<String>()

    private var minWet = 0
    private val maxWet = 100
    private val wetStep = 5

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_habit_wet)
        mGestureDetector = GestureDetector(this, MyGestureListener())
        minHeight = CommonUtils.dp2px(this, 60F)
        itemHeight = CommonUtils.dp2px(this, 40F)

        setNavTitle("湿度", true)
        setNavRight("确定", listener)

        // Row 0 is 100% and row i is 100 - 5i, 21 rows in all; the index math in showRangeCover
        // and getCoverItem relies on this order.
        for (temp in maxWet downTo minWet step wetStep) {
            scaleList.add("$temp%")
        }

        temperatureAdapter = TemperatureAdapter(this, scaleList)
        wetList.adapter = temperatureAdapter

        // Posted so the list and contentFrame have been laid out first. Otherwise the visible
        // positions and the height read in showRangeCover are not yet valid. A range the "habit"
        // response loaded before then is drawn, else the default 40/30 until that response redraws it.
        wetList.post {
            habitRange?.let { showRangeCover(it.maxValue, it.minValue) } ?: showRangeCover(40, 30)
        }
    }

    /**
     * 显示遮罩区间
     */
    private fun showRangeCover(maxRange: Int, minRange: Int) {
        // Values become step counts from 0%: 40 gives 8 and 30 gives 6. A value that is not a
        // multiple of 5 is truncated.
        val maxScale = maxRange / wetStep
        val minScale = minRange / wetStep

        maxHeight = contentFrame.height
        val fromPos = wetList.firstVisiblePosition
        val visiblePos = wetList.lastVisiblePosition - fromPos
        val offsetPos = visiblePos / 2

        val fromWetScale = (maxWet - minWet) / wetStep
        val scaleHeight = fromWetScale - visiblePos
        val offset = (maxScale + minScale) / 2
        // Picks the first visible row so the middle of the range sits about mid-screen: with rows
        // 0..6 visible, offsetPos is 3, and 40/30 gives offset 7, so selection is 20 - 3 - 7 = 10,
        // the 50% row.
        var selection = maxWet / wetStep - offsetPos - offset
        if (selection <= 0) {
            selection = 0
        }
        // scaleHeight is the largest first-row index that still fills the screen down to the 0%
        // row (20 - 6 = 14 in the example).
        if (selection > scaleHeight) {
            selection = scaleHeight
        }
        wetList.setSelection(selection)

        // maxTemp is the first row's value in steps (10 for 50%). So 10 - 8 = 2 rows lie above the
        // range, and the overlay covers both ends inclusive, 8 - 6 + 1 = 3 rows, each multiplied
        // by itemHeight.
        val maxTemp = maxWet / wetStep - selection
        val topMargin = maxTemp - maxScale
        val coverHeight = maxScale - minScale + 1
        setCoverLayoutParams(topMargin * itemHeight, coverHeight * itemHeight)
    }

    /**
     * The query object is local, so habitRange stays null until the response reaches
     * onApiResponseSuccess under tag "habit".
     */
    override fun showInitData() {
        val homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        if (homeInfo != null) {
            val habitRange = HabitRange()
            habitRange.homeId = homeInfo.homeId
            habitRange.habitName = "湿度"
            showLoading()

            val token = SPUtils.getInstance().getString("user_token")
            if (token != null) {
                enqueueCall(RetrofitUtils.homeApi.getHabit(token, habitRange), "habit")
            }
        } else {
            toast("房屋信息不存在")
        }
    }

    /**
     * 修改湿度范围
     */
    private fun modifyRange(tempRange: IntArray) {

        val homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        if (homeInfo != null) {
            // When there is no loaded range, builds one for the cached home with the same habit
            // name used by the query.
            if (habitRange == null) {
                habitRange = HabitRange()
                habitRange!!.homeId = homeInfo.homeId
                habitRange!!.habitName = "湿度"
            }
            // Index 0 is the overlay's top (max) value and index 1 its bottom (min), as
            // getCoverItem returns them.
            habitRange!!.maxValue = tempRange[0]
            habitRange!!.minValue = tempRange[1]
            showLoading()

            val token = SPUtils.getInstance().getString("user_token")
            if (token != null) {
                enqueueCall(RetrofitUtils.homeApi.modifyHabit(token, habitRange!!), "update")
            }
        } else {
            toast("房屋信息不存在")
        }
    }

    /**
     *  网络请求回调
     */
    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        // Hides the loading shown by either request, then dispatches on the tag given to
        // enqueueCall.
        dismissLoading()
        when (tag) {
            "habit" -> {
                val range = gson.fromJson(data, HabitRange::class.java)
                if (range != null) {
                    habitRange = range
                    showRangeCover(range.maxValue, range.minValue)
                }
            }
            "update" -> {
                toast(msg)
                finish()
            }
        }
    }

    /**
     * Errors only hide loading; the overlay keeps its position and the screen stays open.
     */
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        dismissLoading()
    }

    /**
     * 获取遮罩的区间范围
     */
    private fun getCoverItem(firstItem: Int, firstItemY: Int): IntArray {
        val tempRanges = intArrayOf(0, 0)

        val location = IntArray(2)
        tempCover.getLocationInWindow(location)
        // Overlay top measured from the first visible row's top. That row can be partly scrolled
        // off, so its window y may lie above the list.
        val offsetY = location[1] - firstItemY

        val maxItem = offsetY / itemHeight + firstItem
        // Rounds the top edge to the nearest row boundary. Example: first row 10, offsetY 80 and
        // 40px rows give row 12 with remainder 0, so the max is (20 - 12) * 5 = 40.
        if (offsetY % itemHeight < itemHeight / 2) {
            tempRanges[0] = (maxWet / wetStep - maxItem) * wetStep
        } else {
            tempRanges[0] = (maxWet / wetStep - maxItem - 1) * wetStep
        }

        val minItem = (offsetY + tempCover.height) / itemHeight + firstItem
        // The bottom edge rounds the opposite way. With height 120, (80 + 120) / 40 gives row 15
        // with remainder 0, not past half, so the min is (20 - 15 + 1) * 5 = 30.
        if ((offsetY + tempCover.height) % itemHeight > itemHeight / 2) {
            tempRanges[1] = (maxWet / wetStep - minItem) * wetStep
        } else {
            tempRanges[1] = (maxWet / wetStep - minItem + 1) * wetStep
        }

        return tempRanges
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        // Scrolls are consumed here so they only resize the overlay; a down the detector does not
        // consume falls through to checkScale.
        if (mGestureDetector.onTouchEvent(event)) {
            return true
        }

        if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_DOWN) {
            checkScale(event.x, event.y)
        }

        return super.onTouchEvent(event)
    }

    // scaleType  1:upScale 2:downScale
    private var scaleType = -1

    /**
     * Records the baseline and which handle the down landed on (1 upper, 2 lower, -1 neither) by
     * comparing the point with each handle's window rectangle; edges count as outside.
     */
    private fun checkScale(x: Float, y: Float) {
        initHeight = tempCover.height
        initTopMargin = (tempCover.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0

        val upScaleLocation = IntArray(2)
        upScale.getLocationInWindow(upScaleLocation)
        val downScaleLocation = IntArray(2)
        downScale.getLocationInWindow(downScaleLocation)

        scaleType = when {
            x > upScaleLocation[0] && x < upScaleLocation[0] + upScale.width
                    && y > upScaleLocation[1] && y < upScaleLocation[1] + upScale.height -> 1
            x > downScaleLocation[0] && x < downScaleLocation[0] + downScale.width
                    && y > downScaleLocation[1] && y < downScaleLocation[1] + downScale.height -> 2
            else -> -1
        }
    }

    /**
     * y is the distance since the down. Moving up grows the overlay through the upper handle and
     * shrinks it through the lower one, and moving down does the reverse; with scaleType -1
     * nothing changes.
     */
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

    private fun changeUpCover(offsetY: Int) {
        val params = tempCover.layoutParams as FrameLayout.LayoutParams
        // Height grows by offsetY and the top moves up by the same amount: height 120, top 80 and
        // a 50px upward drag give 170 and 30. Both are clamped separately, so they can stop
        // matching at the limits.
        params.height = if (initHeight + offsetY >= minHeight) (initHeight + offsetY) else minHeight
        params.topMargin = topMarginRange(initTopMargin - offsetY)
        tempCover.layoutParams = params
    }

    private fun changeDownCover(offsetY: Int) {
        val params = tempCover.layoutParams as FrameLayout.LayoutParams
        // Lower handle changes only the height; once the height would fall below minHeight it is
        // pinned there and the top margin shifts by offsetY instead.
        if (initHeight + offsetY < minHeight) {
            params.height = minHeight
            params.topMargin = topMarginRange(initTopMargin + offsetY)
        } else {
            params.height = initHeight + offsetY
        }
        tempCover.layoutParams = params
    }

    /**
     * Keeps an overlay of minHeight inside contentFrame.
     */
    private fun topMarginRange(topMargin: Int): Int {
        return when {
            topMargin < 0 -> 0
            topMargin > maxHeight - minHeight -> maxHeight - minHeight
            else -> topMargin
        }
    }

    private fun setCoverLayoutParams(topMargin: Int, coverHeight: Int) {
        val params = tempCover.layoutParams as FrameLayout.LayoutParams
        params.height = if (coverHeight >= minHeight) coverHeight else minHeight
        params.topMargin = topMarginRange(topMargin)
        tempCover.layoutParams = params
    }

    /**
     * 导航栏右侧点击
     */
    private var listener = View.OnClickListener { v ->
        when (v.id) {
            navRight.id -> {
                // The first visible child's window y is the reference that getCoverItem pairs with
                // row index firstPos.
                val firstPos = wetList.firstVisiblePosition
                val firstView = wetList.getChildAt(0)
                val location = intArrayOf(0, 0)
                firstView.getLocationInWindow(location)
                val temperatureRange = getCoverItem(firstPos, location[1])
                LogUtils.error("区间" + temperatureRange[0] + "/" + temperatureRange[1])
                modifyRange(temperatureRange)
            }
        }
    }

    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * e1 is the gesture's down event, so the delta is the total since touch-down, matching
         * checkScale's baseline; only moves more vertical than horizontal count. Returning true
         * makes onTouchEvent skip checkScale and super.
         */
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val firstX = e1.x
            val firstY = e1.y
            val secondX = e2.x.toInt()
            val secondY = e2.y.toInt()

            if (abs(secondX - firstX) < abs(secondY - firstY)) {
                scrollY(secondY - firstY < 0, abs(secondY - firstY))
            }
            return true
        }

    }
}
