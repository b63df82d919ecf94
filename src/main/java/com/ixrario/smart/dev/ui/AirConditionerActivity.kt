/*
 * Drives an air-conditioner control screen: user input on the power switch, mode buttons, mode
 * popup, wind seekbar and vertical drags is sent as deviceControl(fn, fv) pairs, and device
 * reports arriving through serviceResponse are drawn back onto the same widgets by
 * showDeviceParam. Function codes are 1 power, 2 set temperature, 3 mode, 4 wind speed and 5
 * current temperature. The lock checkbox blocks commands, and for two seconds after a command,
 * incoming reports are held back and then reread from getDeviceParams. recentTemp, scrollTemp and
 * indicatorTemp together track the setpoint, the drag in progress and the angle of the dial.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.SeekBar
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.ui.widget.AirConditionerModelListener
import com.ixrario.smart.dev.ui.widget.AirConditionerModelPop
import com.ixrario.smart.dev.utils.LogUtils
import com.elvarel.frame.utils.CommonUtils
import kotlinx.android.synthetic.main.activity_air_conditioner.*
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class AirConditionerActivity : DeviceActivity() {
    private lateinit var modelPop: AirConditionerModelPop

    private var scrollTemp = 0 //滑动的温度差值

    internal var showTimer: Timer? = null

    private var minTemp = 16
    private var maxTemp = 32
    private var recentTemp = 25

    /**
     * Temperature the dial images currently point at; rotateTempImage turns them by the difference
     * from this value, so it must match their real rotation.
     */
    private var indicatorTemp = 29
    /**
     * Indexed by wind-speed value fv (0..4); the last entry is blank.
     */
    private val windesc = arrayOf("自动", "低速", "中速", "高速", "")

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_air_conditioner)
        modelPop = AirConditionerModelPop(this)
        // A mode picked from the popup clears both radio buttons and sends fn 3 only when
        // DeviceUtils.airModelFv has a value for that name.
        modelPop.airConditionerModelListener = (object : AirConditionerModelListener{
            override fun onModelCheck(model: String) {
                paramModel.text = model
                modelCool.isChecked = false
                modelHot.isChecked = false
                val fv = DeviceUtils.airModelFv[model]
                if(fv!=null){
                    deviceControl(3,fv)
                }
            }

        })
        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        // Only reports whose type equals this device's "st-si" key are status updates; the other
        // branches handle network mode and the result of LAN sends.
        if (type == "${device.st}-${device.si}") {//设备监听
            val ms = System.currentTimeMillis()
            val paramValue = gson.fromJson<ParamValue>(response, ParamValue::class.java)
            if (paramValue != null) {
                // The difference is taken as an absolute value, so a report stamped up to 2000 ms
                // on either side of the last command is deferred.
                if (controlTime != 0L && Math.abs(ms - controlTime) <= 2000)
                //控制完成后开始计时，两秒之内不显示云端数据
                {
                    delayShowDeviceParam()
                } else {
                    showDeviceParam(paramValue.fn, paramValue.fv)
                }
            }
        } else if ("net_type" == type) {
            isIntra = "intranet" == response
        } else if ("udp_control" == type) {
            toast(if (response == "true") "内网下发成功" else "内网下发失败")
        }
    }

    /**
     * Cancelling any earlier timer leaves only the newest deferral pending; the identity check
     * inside run() stops an older timer from clearing a newer one.
     */
    private fun delayShowDeviceParam() {
        if (showTimer != null) {
            showTimer!!.cancel()
            showTimer = null
        }
        val timer = Timer()
        showTimer = timer
        val ms = System.currentTimeMillis() + 1000
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if (showTimer === timer) showTimer = null
                // TimerTask runs on a background thread, so the widget update is posted to the UI
                // thread.
                runOnUiThread { showDeviceParamJson(getDeviceParams()) }

            }
        }, Date(ms))
    }

    override fun showDeviceParamJson(paramJson: String) {
        // Reads a map of fn to fv and applies each entry; a null parse result changes nothing.
        val acValues = gson.fromJson<HashMap<Int, Int>>(paramJson, ConfigData.paramType)
        if (acValues != null) {
            for (fn in acValues.keys) {
                val fv = acValues[fn]
                if (fv != null) showDeviceParam(fn, fv)
            }
        }
    }

    private fun showDeviceParam(fn: Int, fv: Int) {
        LogUtils.error(mTAG,"$fn -- $fv")
        when (fn) {
            5 -> {
                tempView.visibility = View.VISIBLE
                // Reported value is tenths of a degree: 253 becomes 25.3 before formatting.
                tempNow.text = CommonUtils
                        .formatRMBnoZero(fv / 10.0) + "℃"
            }
            4 -> {
                windSpeed.progress = fv
                val length = windesc.size
                // The range check skips values outside windesc instead of throwing.
                if (fv in 0 until length) {
                    paramWind.text = windesc[fv]
                }
            }
            3 -> {
                // 0 selects cool, 1 selects hot, and any other mode clears both radio buttons
                // while the text still comes from airModelText.
                when (fv) {
                    0 -> {
                        modelCool.isChecked = true
                        modelHot.isChecked = false
                    }
                    1 -> {
                        modelCool.isChecked = false
                        modelHot.isChecked = true
                    }
                    else -> {
                        modelCool.isChecked = false
                        modelHot.isChecked = false
                    }
                }
                paramModel.text = DeviceUtils.airModelText[fv]
            }
            2 -> {
                paramTemp.text = fv.toString()
                // A drag starts from the reported setpoint.
                recentTemp = fv

                // Rotation is queued on the dial view's message queue rather than run immediately.
                tempPanelBack.post { rotateTempImage(fv) }
            }
            1 -> airPower.isChecked = fv == 1
        }
    }

    override fun addViewListener() {
        airPower.setOnCheckedChangeListener( object: CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // isPressed separates real taps from the programmatic isChecked set by fn 1
                // reports, so a status update is not sent back as a command.
                if (buttonView.isPressed) {
                    if (modelLock.isChecked) {
                        toast("请先解除锁定")
                        // While locked, the tap is undone by restoring the previous state.
                        buttonView.isChecked = !isChecked
                    } else {
                        deviceControl(1, if(isChecked) 1 else 0)
                    }
                }
            }

        })

        modelLock.setOnCheckedChangeListener( object  : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Only the mode buttons and seekbar are disabled; power and the mode menu stay
                // enabled and test the lock in their own handlers.
                modelHot.isEnabled = !isChecked
                modelCool.isEnabled = !isChecked
                windSpeed.isEnabled = !isChecked
            }

        })

        modelHot.setOnClickListener(listener)
        modelCool.setOnClickListener(listener)
        modelMenu.setOnClickListener(listener)

        windSpeed.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    deviceControl(4, progress)
                    paramWind.text = windesc[progress]
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        timerSet.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The timer screen is opened only for a device with a non-null, nonzero id, which
                // is passed as "extra".
                if (device.deviceId != null && device.deviceId!! != 0L) {
                    startActivity(Intent(this@AirConditionerActivity, DevTimerActivity::class.java).putExtra("extra", device.deviceId!!))
                } else {
                    toast("请先上传设备")
                }
            }

        })

    }

    /**
     * Shared click handler for hot, cool and the mode menu; each branch sends its mode and
     * unchecks the opposite button.
     */
    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (modelLock.isChecked) {
                toast("请先解除锁定")
            } else {
                val id = v.id
                if (id == modelHot.id) {
                    deviceControl(3, 1)
                    paramModel.text = "制热"
                    modelCool.isChecked = false
                } else if (id == modelCool.id) {
                    deviceControl(3, 0)
                    paramModel.text = "制冷"
                    modelHot.isChecked = false
                } else if (id == modelMenu.id) {
                    val location = IntArray(2)
                    findViewById<RadioButton>(R.id.modelMenu).getLocationInWindow(location)
                    // The popup is placed at the menu button's x position in the window, 9 dp
                    // above the bottom.
                    modelPop.showAtLocation(window.decorView, Gravity.LEFT or Gravity.BOTTOM, location[0], CommonUtils.dp2px(this@AirConditionerActivity, 9F))
                }
            }
        }

    }

    /**
     * Clamps into minTemp..maxTemp: 35 gives 32 and 10 gives 16.
     */
    private fun formatTemp(temp: Int): Int {
        when {
            temp > maxTemp -> return maxTemp
            temp < minTemp -> return minTemp
        }
        return temp
    }

    override fun scrollY(isUp: Boolean, y: Float) {
        super.scrollY(isUp, y)
        if (dmHeight > 0) {
            if (!(findViewById<View>(R.id.modelLock) as CheckBox).isChecked) {
                // Drag distance as a fraction of dmHeight is scaled over the 16-degree range: y at
                // half of dmHeight gives 8, negated for a downward drag, so 25 shows as 17.
                scrollTemp = ((maxTemp - minTemp) * (y / dmHeight)).toInt()
                if (!isUp) scrollTemp = -scrollTemp
                paramTemp.text = formatTemp(recentTemp + scrollTemp).toString()
                rotateTempImage(formatTemp(recentTemp + scrollTemp))
            }
        }
    }

    override fun endScroll() {
        super.endScroll()
        // The drag is committed only when it moved the setpoint; the command is sent only if the
        // lock is still off.
        if (scrollTemp != 0) {
            recentTemp = formatTemp(recentTemp + scrollTemp)
            scrollTemp = 0
            rotateTempImage(recentTemp)
            if (!(findViewById<View>(R.id.modelLock) as CheckBox).isChecked) {
                deviceControl(2, recentTemp)
            }
        }
    }

    private fun rotateTempImage(temp: Int) {
        if (temp != indicatorTemp) {
            // Five degrees of rotation per degree of temperature: going from 29 to 25 turns both
            // images by -20.
            val rotate = (temp - indicatorTemp) * 5f
            tempPanelBack.rotation = tempPanelBack.rotation + rotate
            tempPanelPoint.rotation = tempPanelPoint.rotation + rotate

            indicatorTemp = temp
        }
    }

    override fun showDeviceDetail(detail: DeviceDetail) {
        timerCount.text = detail.timerCount.toString() + "个"
    }

}
