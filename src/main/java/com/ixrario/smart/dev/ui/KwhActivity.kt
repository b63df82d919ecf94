/*
 * Shows energy-meter readings in four text views, filled from live service messages and from a
 * stored parameter map, with the same code-to-view mapping and scaling on both paths.
 * setViewLayout inflates the layout and starts the keep-alive service.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.utils.LogUtils

import java.text.DecimalFormat

class KwhActivity : DeviceActivity() {

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_kwh)

        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        LogUtils.error(mTAG, type)
        // Only messages whose type is the device's st and si joined by a hyphen are parsed as
        // readings; other types except net_type are ignored.
        if (type == "${device.st}-${device.si}") {
            LogUtils.error(mTAG, response)
            var json: ParamValue? = gson.fromJson(response, ParamValue::class.java)
            if (json != null) {
                when (json?.fn) {
                    // fn picks the view and fv is scaled: codes 1 and 3 divide by 100 with up to
                    // two decimals (12345 gives 123.45), code 2 divides by 10 with one decimal
                    // (2205 gives 220.5), and code 4 is shown raw.
                    1 -> findViewById<TextView>(R.id.totalValue).text = DecimalFormat("0.##").format(json.fv.toDouble() / 100).toString()
                    2 -> findViewById<TextView>(R.id.realVt).text = DecimalFormat("0.#").format(json!!.fv.toDouble() / 10).toString()
                    3 -> findViewById<TextView>(R.id.realAn).text = DecimalFormat("0.##").format(json!!.fv.toDouble() / 100).toString()
                    4 -> findViewById<TextView>(R.id.realPower).text = json!!.fv.toString()
                }
            }
        } else if (type == "net_type") {
            // isIntra is true only for the exact response intranet.
            isIntra = "intranet" == response
        }
    }

    override fun showDeviceParamJson(paramJson: String) {
        val json: HashMap<Int, Any>? = gson.fromJson(paramJson, ConfigData.paramType)
        if (json != null) {
            for (key in json?.keys!!) {
                when (key) {
                    // Each value is cast to Number and truncated by toInt before scaling, so 123.7
                    // shows as 1.23.
                    1 -> findViewById<TextView>(R.id.totalValue).text = DecimalFormat("0.##").format((json?.get(key) as Number).toInt().toDouble() / 100).toString()
                    2 -> findViewById<TextView>(R.id.realVt).text = DecimalFormat("0.#").format((json?.get(key) as Number).toInt().toDouble() / 10).toString()
                    3 -> findViewById<TextView>(R.id.realAn).text = DecimalFormat("0.##").format((json?.get(key) as Number).toInt().toDouble() / 100).toString()
                    4 -> findViewById<TextView>(R.id.realPower).text = json?.get(key)!!.toString()
                }
            }
        }
    }
}
