/*
 * Sets up a line chart and appends integer samples to it as a scrolling series. setLayout gives
 * the chart an empty LineData, white legend and value text, an x axis fixed to 0–24 and a left y
 * axis fixed to 0–10. addChartData creates the single data set through createSet on first use,
 * keeps at most 180 points and scrolls toward the newest one. The nav icon's click listener hides
 * the soft keyboard.
 */
package com.ixrario.smart.dev.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import com.elvarel.frame.utils.CommonUtils

class KwhChartActivity : BaseActivity() {

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_kwh_chart)
        setNavTitle("用电详情", true)
        setNavIcon(R.mipmap.ic_filter, listener)

        val chart: LineChart = findViewById<LineChart>(R.id.lineChart)
        chart.getDescription().setEnabled(false)

        val data = LineData()
        data.setValueTextColor(Color.WHITE)
        // Attaching an empty LineData here means addChartData finds existing chart data and only
        // has to add the data set.
        chart.setData(data)

        val l: Legend = chart.getLegend()
        l.setForm(Legend.LegendForm.LINE)
        l.setTextColor(Color.WHITE)

        val xl: XAxis = chart.getXAxis()
        xl.setEnabled(true)
        xl.setPosition(XAxis.XAxisPosition.BOTTOM)
        xl.setAxisMinimum(0f)
        xl.setAxisMaximum(24f)
        chart.getXAxis().setDrawGridLines(true)

        val leftAxis: YAxis = chart.getAxisLeft()
        leftAxis.setAxisMaximum(10f)
        leftAxis.setAxisMinimum(0f)
        chart.getAxisLeft().setDrawGridLines(true)
    }

    private fun addChartData(currentNum: Int) {
        val lineChart: LineChart = findViewById<LineChart>(R.id.lineChart)
        val data: LineData = lineChart.getData()
        if (data != null) {
            var set = data.getDataSetByIndex(0)

            if (set == null) {
                set = createSet()
                data.addDataSet(set)
            }
            // The new point's x is the entry count before adding, so x runs 0, 1, 2 and so on with
            // no gaps.
            data.addEntry(Entry(set.getEntryCount().toFloat(),
                    currentNum.toFloat()), 0)
            // Adding the 181st point drops the oldest and shifts every x down by one, so x stays
            // within 0 to 179.
            if (set.getEntryCount() > 180) {
                set.removeFirst()
                for (i in 0 until set.getEntryCount()) {
                    val e = set.getEntryForIndex(i)
                    e.x = e.x - 1f
                }
            }
            data.notifyDataChanged()

            lineChart.notifyDataSetChanged()

            // At most 60 x units are visible at once, and the view is then moved to the end of the
            // series.
            lineChart.setVisibleXRangeMaximum(60.0f)
            lineChart.moveViewToX(data.entryCount.toFloat())
        }
    }

    private fun createSet(): LineDataSet {
        // The set starts empty and draws a red line of width 2 without circles or value labels.
        val set = LineDataSet(null, "分贝")
        set.setColor(Color.RED)
        set.setLineWidth(2f)
        set.setDrawCircles(false)
        set.setFillAlpha(65)
        set.setFillColor(ColorTemplate.getHoloBlue())
        set.setHighLightColor(Color.rgb(244, 117, 117))
        set.setValueTextColor(Color.WHITE)
        set.setValueTextSize(9f)
        set.setDrawValues(false)
        return set
    }

    override fun addViewListener() {
    }

    private val listener = View.OnClickListener { view ->
        CommonUtils.hideSoftInput(this@KwhChartActivity, this@KwhChartActivity.getCurrentFocus());
        when (view.getId()) {
            findViewById<ImageButton>(R.id.navIcon).getId() -> {
            }
        }
    }
}
