/*
 * Shows a bottom-anchored dialog with year, month and day wheels, where the year wheel starts at
 * the current year and does not wrap. Year and month changes rebuild the day wheel from
 * getMonthLastDay. On confirm, the three selected adapter items are joined with hyphens and passed
 * to the DelaySetListener with a delay of 0. Any click then dismisses the dialog.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import com.bigkoo.pickerview.listener.OnItemSelectedListener
import com.ixrario.smart.dev.R
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.dialog_date_set.*
import java.util.Calendar

/**
 * @Description 日期设置弹框，包含年月日
 */
class DateSetDialog(context: Context, private val delaySetListener: DelaySetListener) : Dialog(context, R.style.menu_dialog_style) {

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            confirmSure.id -> {
                val builder = StringBuffer()
                // Reads the adapters' item values rather than indices, so no offset is added here.
                builder.append(dateYear.adapter.getItem(dateYear.currentItem)).append("-")
                builder.append(dateMonth.adapter.getItem(dateMonth.currentItem)).append("-")
                builder.append(dateDay.adapter.getItem(dateDay.currentItem))
                val dateStr = builder.toString()
                delaySetListener.onDelaySet(0, dateStr)
            }
        }
        dismiss()
    }

    private val onItemSelectedListener = OnItemSelectedListener {
        val selectedYear = dateYear.currentItem
        val selectedMonth = dateMonth.currentItem
        // selectedYear is an index counted from the present year, which getMonthLastDay adds back;
        // the month index is zero-based like Calendar.MONTH.
        val maximumValue = getMonthLastDay(selectedYear, selectedMonth)
        dateDay.adapter = MyWheelAdapter(1, maximumValue)
    }

    init {
        setContentView(R.layout.dialog_date_set)
        //设置Dialog显示位置
        val dialogWindow = window!!
        dialogWindow.setGravity(Gravity.BOTTOM)
        //设置Dialog宽度
        val lp = dialogWindow.attributes
        lp.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        dialogWindow.attributes = lp

        dateYear.setCyclic(false)
        val originYear = Calendar.getInstance().get(Calendar.YEAR)
        dateYear.adapter = MyWheelAdapter(originYear, 25)
        dateMonth.adapter = MyWheelAdapter(1, 12)
        dateDay.adapter = MyWheelAdapter(1, 31)

        dateYear.setOnItemSelectedListener(onItemSelectedListener)
        dateMonth.setOnItemSelectedListener(onItemSelectedListener)
        confirmSure.setOnClickListener(onClickListener)
        confirmCancel.setOnClickListener(onClickListener)
    }

    private fun getMonthLastDay(year: Int, month: Int): Int {
        val c = Calendar.getInstance()
        // E.g. year index 1 and month index 1 give February of next year; rolling back one day
        // from day 1 then wraps to day 28 or 29.
        c[Calendar.YEAR] = c[Calendar.YEAR] + year
        c[Calendar.MONTH] = month
        c[Calendar.DAY_OF_MONTH] = 1 //把日期设置为当月第一天
        c.roll(Calendar.DAY_OF_MONTH, -1) //日期回滚一天，也就是最后一天
        return c[Calendar.DAY_OF_MONTH]
    }
}
