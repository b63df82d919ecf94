/*
 * Configures an Android screen's line chart with white text, a bottom x axis fixed to 0–24 and a
 * left y axis fixed to 0–10, and provides a private path for appending integer samples to one red
 * data set. addChartData depends on setViewLayout having installed a LineData first; otherwise it
 * does nothing.
 */
package com.ixrario.smart.dev.ui

import android.graphics.Color
import android.os.Bundle
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.ColorTemplate
import kotlinx.android.synthetic.main.activity_lwir.*

class LwirActivity: DeviceActivity() {

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_lwir)

        //chart
        lineChart.description.isEnabled = false
        val data = LineData()
        data.setValueTextColor(Color.WHITE)
        // An empty LineData is installed so addChartData finds non-null data and can add the first
        // set lazily.
        lineChart.setData(data)
        val legend = lineChart.getLegend()
        legend.form = Legend.LegendForm.LINE
        legend.textColor = Color.WHITE
        //bottom
        val xAxis = lineChart.getXAxis()
        xAxis.isEnabled = true
        lineChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        lineChart.xAxis.axisMinimum = 0f
        lineChart.xAxis.axisMaximum = 24f
        lineChart.xAxis.setDrawGridLines(true)

        // 左侧
        lineChart.axisLeft.axisMaximum = 10f
        lineChart.axisLeft.axisMinimum = 0f //设置y轴的最小值
        lineChart.axisLeft.setDrawGridLines(true)
    }

    override fun addViewListener() {

    }

    override fun showDeviceDetail(detail: DeviceDetail) {

    }

    private fun addChartData(value: Int) {
        val data = lineChart.getData()
        if (data != null) {
            var set = data.getDataSetByIndex(0)
            if (set == null) {
                set = createSet()
                data.addDataSet(set)
            }
            // The new point's x is the set's current size, so points land at 0, 1, 2…; index 0 is
            // the only set.
            data.addEntry(Entry(set.entryCount.toFloat(), value.toFloat()), 0)
            // Past 180 entries the oldest point is dropped and every x shifts down by one, so 181
            // points become 180 at x 0..179.
            if(set.entryCount > 180) {
                set.removeFirst()
                for (i in 0 until set.entryCount) {
                    val e = set.getEntryForIndex(i)
                    e.x = e.x - 1f
                }
            }
            data.notifyDataChanged()
            lineChart.notifyDataSetChanged()
            // At most 60 x units are shown, and the view scrolls to the newest point.
            lineChart.setVisibleXRangeMaximum(60f)
            lineChart.moveViewToX(data.entryCount.toFloat())
        }
    }

    //参数配置
    private fun createSet(): LineDataSet {
        val set = LineDataSet(null, "分贝")
        set.color = Color.RED
        set.lineWidth = 2f
        set.setDrawCircles(false)
        set.fillAlpha = 65
        set.fillColor = ColorTemplate.getHoloBlue()
        set.highLightColor = Color.rgb(244, 117, 117)
        set.valueTextColor = Color.WHITE
        set.valueTextSize = 9f
        set.setDrawValues(false)
        return set
    }

}
