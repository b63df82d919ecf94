/*
 * Shows a bottom-anchored dialog with month and day wheels, plus a year wheel starting at the
 * current year when hasYear is true. Choosing a year or month rebuilds the day wheel from
 * getMonthLastDay, so it lists only the days of that month. On confirm, wheel indices are turned
 * back into calendar numbers and passed to the DatePickListener. Any click then dismisses the
 * dialog.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import com.bigkoo.pickerview.listener.OnItemSelectedListener
import com.ixrario.smart.dev.R
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.dialog_date_pick.*
import java.util.Calendar

/**
 * @Description 日期选择弹框
 */
class DatePickDialog(context: Context, hasYear: Boolean, private val datePickListener: DatePickListener) : Dialog(context, R.style.menu_dialog_style) {

    /**
     * Start year of the year wheel; init replaces it with the current year, and confirm adds it to
     * the year index.
     */
    private var year = 2021

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            confirmSure.id -> {
                // Indices are zero-based: with year 2024, year index 2 gives 2026 and month index
                // 0 gives month 1.
                val dateYear = dateYear.currentItem + this.year
                val dateMonth = dateMonth.currentItem + 1
                val dateDay = dateDay.currentItem + 1
                datePickListener.onDatePick(dateYear, dateMonth, dateDay)
            }
        }
        dismiss()
    }

    private val onItemSelectedListener = OnItemSelectedListener {
        val selectedYear = dateYear.currentItem
        val selectedMonth = dateMonth.currentItem
        // The year index is an offset from the present year and the month index is zero-based,
        // which is the form getMonthLastDay expects.
        val maximumValue = getMonthLastDay(selectedYear, selectedMonth)
        dateDay.adapter = MyWheelAdapter(1, maximumValue)
    }

    init {
        setContentView(R.layout.dialog_date_pick)
        //设置Dialog显示位置
        val dialogWindow = window!!
        dialogWindow.setGravity(Gravity.BOTTOM)
        //设置Dialog宽度
        val lp = dialogWindow.attributes
        lp.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        dialogWindow.attributes = lp

        year = Calendar.getInstance().get(Calendar.YEAR)
        if (hasYear) {
            dateYear.setCyclic(false)
            dateYear.adapter = MyWheelAdapter(year, 25)
            dateYear.setOnItemSelectedListener(onItemSelectedListener)
        } else {
            dateYear.visibility = View.GONE
            unitYear.visibility = View.GONE
        }

        dateMonth.adapter = MyWheelAdapter(1, 12)
        dateDay.adapter = MyWheelAdapter(1, 31)

        dateMonth.setOnItemSelectedListener(onItemSelectedListener)

        confirmSure.setOnClickListener(onClickListener)
        confirmCancel.setOnClickListener(onClickListener)
    }

    private fun getMonthLastDay(year: Int, month: Int): Int {
        val c = Calendar.getInstance()
        // Offsets the present year by the wheel index. Setting day 1 and rolling back one day
        // wraps within the month to its last day, e.g. month index 1 in a leap year gives 29.
        c[Calendar.YEAR] = c[Calendar.YEAR] + year
        c[Calendar.MONTH] = month
        c[Calendar.DAY_OF_MONTH] = 1 //把日期设置为当月第一天
        c.roll(Calendar.DAY_OF_MONTH, -1) //日期回滚一天，也就是最后一天
        return c[Calendar.DAY_OF_MONTH]
    }
}
