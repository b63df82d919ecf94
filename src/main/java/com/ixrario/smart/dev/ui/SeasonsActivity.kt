/*
 * Shows each season's start date and the end date of the season before it, and lets the user
 * change either one by picking a date. setLayout fills three parallel view arrays. It seeds each
 * start from timeRhythm and sets the paired end one day earlier through shiftDays. The click
 * listeners read a view's tag as the array index and keep each pair one day apart in both
 * directions. The arrays are lateinit state, so setLayout must run before addViewListener or any
 * click.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.widget.DatePickDialog
import com.ixrario.smart.dev.ui.widget.DatePickListener
import com.elvarel.frame.utils.DateFormatUtils
import java.util.Calendar
import java.util.Date

/**
 * @Description 四季
 */
class SeasonsActivity : BaseActivity() {

    /**
     * Default start of each season as month and day text; the parsing in setLayout relies on
     * exactly this M月d日 shape.
     */
    private val timeRhythm = arrayOf("3月1日", "6月1日", "9月1日", "12月1日")
    private val rhythmNames = arrayOf("春天", "夏天", "秋天", "冬天")
    private lateinit var seasonArray: Array<View>
    private lateinit var startArray: Array<TextView>
    private lateinit var endArray: Array<TextView>

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_seasons)
        setNavTitle("四季", true)

        seasonArray = arrayOf(
            findViewById<ImageView>(R.id.season1),
            findViewById<ImageView>(R.id.season2),
            findViewById<ImageView>(R.id.season3),
            findViewById<ImageView>(R.id.season4)
        )
        startArray = arrayOf(
            findViewById(R.id.timeStart1),
            findViewById(R.id.timeStart2),
            findViewById(R.id.timeStart3),
            findViewById(R.id.timeStart4)
        )
        // Ordered so that index k holds the end of the season before season k: with the default
        // starts, index 0 (timeEnd4) shows the day before 3月1日, which is 2月28日 or 2月29日 depending
        // on the current year.
        endArray = arrayOf(
            findViewById(R.id.timeEnd4),
            findViewById(R.id.timeEnd1),
            findViewById(R.id.timeEnd2),
            findViewById(R.id.timeEnd3)
        )
        for (k in 0..3) {
            startArray[k].text = timeRhythm[k]
            // Strips the trailing 日 and splits on 月, so 12月1日 yields 12 and 1.
            val parts = timeRhythm[k].removeSuffix("日").split("月")
            endArray[k].text = DateFormatUtils.getDate2Str(
                shiftDays(
                    Calendar.getInstance().get(Calendar.YEAR),
                    parts[0].toInt(),
                    parts[1].toInt(),
                    -1
                ), "M月d日"
            )
        }
    }

    private val startListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            DatePickDialog(this@SeasonsActivity, false, object : DatePickListener {
                override fun onDatePick(year: Int, month: Int, day: Int) {
                    // The clicked view's tag must parse to an index from 0 to 3 that matches its
                    // position in the array, otherwise toInt or the array access throws.
                    var i = view.tag.toString().toInt()
                    startArray[i].text = "${month}月${day}日"
                    // Moving a start also moves the paired end to the day before, e.g. picking
                    // 6月1日 sets the end to 5月31日.
                    endArray[i].text = DateFormatUtils.getDate2Str(
                        shiftDays(
                            year,
                            month,
                            day,
                            -1
                        ), "M月d日"
                    )
                }
            }).show()
        }
    }

    private val endListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            DatePickDialog(this@SeasonsActivity, false, object : DatePickListener {
                override fun onDatePick(year: Int, month: Int, day: Int) {
                    var i = view.tag.toString().toInt()
                    endArray[i].text = "${month}月${day}日"
                    // This is the inverse of the start case: the season after the picked end
                    // starts one day later, e.g. 2月29日 gives 3月1日.
                    startArray[i].text = DateFormatUtils.getDate2Str(
                        shiftDays(
                            year,
                            month,
                            day,
                            1
                        ), "M月d日"
                    )
                }
            }).show()
        }
    }

    private val listener2 = object : View.OnClickListener {
        override fun onClick(view: View) {
        }
    }

    /**
     * m is 1-based and is shifted to Calendar's 0-based month, and roll is added in days, with the
     * month and year rolling over as needed, e.g. (2024, 3, 1, -1) gives 29 February 2024. The
     * time of day stays at the current time, which the M月d日 format ignores.
     */
    internal fun shiftDays(y: Int, m: Int, d: Int, roll: Int): Date {
        var c = Calendar.getInstance()
        c.set(Calendar.YEAR, y)
        c.set(Calendar.MONTH, m - 1)
        c.set(Calendar.DATE, d) //得到传进来的日期
        c.add(Calendar.DATE, roll)
        return c.time
    }

    /**
     * Iterates the arrays filled in setLayout.
     */
    override fun addViewListener() {
        for (imageView in startArray) {
            imageView.setOnClickListener(startListener)
        }
        for (imageView in endArray) {
            imageView.setOnClickListener(endListener)
        }
        for (imageView in seasonArray) {
            imageView.setOnClickListener(listener2)
        }
    }
}
