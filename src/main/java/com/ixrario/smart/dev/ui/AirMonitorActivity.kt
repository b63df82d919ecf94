/*
 * Shows seven air-quality readings in a grid and refreshes them from device messages.
 * setViewLayout fills amData with placeholder rows, binds them to the adapter and starts the keep
 * service. serviceResponse applies one live reading at a time, and showDeviceParamJson applies a
 * whole map of readings; both write into the same amData rows and then notify the adapter.
 * Function number n maps to row n-1, so numbers must lie between 1 and 7.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.widget.GridView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.model.AmBean
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.adapter.AmGridAdapter
import com.ixrario.smart.dev.ui.base.DeviceActivity

import java.text.DecimalFormat

class AirMonitorActivity : DeviceActivity() {

    private lateinit var amGridAdapter: AmGridAdapter
    private val amData = ArrayList<AmBean>()

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_air_monitor)
        // Row order fixes which function number each reading answers to: row 0 is function 1 and
        // row 6 is function 7.
        amData.add(AmBean("温度", "--", "℃"))
        amData.add(AmBean("湿度", "--", "%"))
        amData.add(AmBean("TVOC", "--", "mg/m³"))
        amData.add(AmBean("甲醛", "--", "ppm"))
        amData.add(AmBean("CO2", "--", "ppm"))
        amData.add(AmBean("PM2.5", "--", "ug/m³"))
        amData.add(AmBean("PM10", "--", "ug/m³"))
        amGridAdapter = AmGridAdapter(this, amData)
        findViewById<GridView>(R.id.cellList).adapter = amGridAdapter
        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        // Only messages tagged with this device's st-si pair are readings; the net_type message
        // instead records whether the connection is intranet.
        if (type == "${device.st}-${device.si}") {
            val value = gson.fromJson(response, ParamValue::class.java)
            value?.run {
                // Function numbers 1..3 carry values scaled by 100
                if (fn < 3) {
                    // For example, fv 2356 becomes 23.56 and is shown as 23.6. Function 3 keeps
                    // two decimals, so fv 12 shows 0.12.
                    amData[fn - 1].value = DecimalFormat("0.#").format(fv / 100.0)
                } else if (fn == 3) {
                    amData[fn - 1].value = DecimalFormat("0.##").format(fv / 100.0)
                } else {
                    amData[fn - 1].value = fv.toString()
                }
                amGridAdapter.notifyDataSetChanged()
            }
        } else if (type == "net_type") {
            isIntra = "intranet" == response
        }
    }

    override fun showDeviceParamJson(paramJson: String) {
        val paramMap = gson.fromJson<HashMap<Int, Number>>(
            paramJson,
            ConfigData.paramType
        )
        if (paramMap != null) {
            paramMap.keys.forEach {
                if(it < 3){
                    // Keys come from keys, so each lookup finds a value. Values are truncated to
                    // Int before scaling, and keys above 3 print the Number without scaling.
                    amData[it-1].value = DecimalFormat("0.#").format(paramMap[it]!!.toInt() / 100.0)
                }else if(it == 3){
                    amData[it-1].value = DecimalFormat("0.##").format(paramMap[it]!!.toInt() / 100.0)
                }else{
                    amData[it-1].value = paramMap[it].toString()
                }
            }
            amGridAdapter.notifyDataSetChanged()
        }
    }


}
