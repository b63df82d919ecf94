/*
 * Shows and controls a colour lamp that has an RGB mode and a cold/warm mode. Device reports reach
 * serviceResponse or showDeviceParamJson as function-code/value pairs. Codes 2, 3, 4 and 6 are
 * collected for 500 ms and then drawn together by showRgbColor, which also sets the lightValue,
 * mode and panel state. Vertical drags change brightness and horizontal drags change hue or colour
 * temperature. Both are only previewed while the finger moves, and endScroll stores the pending
 * deltas (scrollValue, scrollTemp) and sends one command batch through sendColorControl. Every
 * batch begins with code 7 carrying speed, which onResume reloads from the device's otherConfig.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.DeviceUtils
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.ControlBean
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.ui.widget.RgbPickerPanel
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.StatusBarUtils
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.math.ceil

/**
 *    彩光灯
 */
class Lamp6Activity : DeviceActivity() {

    /**
     * The colour cell and point start red so they match the initial rgbColor before any device
     * report arrives.
     */
    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_lamp6)
        StatusBarUtils.translucentStatusBar(this)
        marginStateBarHeight(findViewById(R.id.titleLayout))
        findViewById<View>(R.id.colorCell).setBackgroundColor(Color.RED)
        val ovalShape = OvalShape()
        val drawable = ShapeDrawable(ovalShape)
        drawable.paint.color = Color.RED
        drawable.paint.style = Paint.Style.FILL
        findViewById<View>(R.id.point).background = drawable
        setNavBackground()
        //启动长连接服务
        startKeepService()
    }

    /**
     * 设置标题栏背景
     */
    private fun setNavBackground() {
        findViewById<TextViewPlus>(R.id.navTitle).setBackgroundResource(R.drawable.bg_ripple_rect_)
        findViewById<ImageButton>(R.id.navIcon).setBackgroundResource(R.drawable.bg_ripple_rect_)
        findViewById<ImageButton>(R.id.navIcon2).setBackgroundResource(R.drawable.bg_ripple_rect_)
    }

    override fun onResume() {
        super.onResume()
        // The device is reloaded on every resume, so a changed otherConfig is picked up. A missing
        // or null "speed" entry keeps the current speed.
        device = deviceEntityDao.load(device.id)
        if (!TextUtils.isEmpty(device.otherConfig)) {
            // Gson needs the TypeToken to keep the generic map type.
            val type = object : TypeToken<HashMap<String, Int?>?>() {}.type
            val configMap = gson.fromJson<HashMap<String, Int?>>(device.otherConfig, type)
            val speed = configMap["speed"]
            if (speed != null)
                this.speed = speed
        }
    }

    override fun serviceResponse(type: String, response: String) {
        // Parameter reports are keyed as "st-si" of this device. A null parse result is skipped.
        if (type == "${device.st}-${device.si}") {
            val paramValue = gson.fromJson<ParamValue>(response, ParamValue::class.java)
            if (paramValue != null)
                showDeviceParam(paramValue.fn, paramValue.fv)
        } else if (type == "net_type") {
            //网络类型切换
            isIntra = "intranet" == response
        } else if (type == "udp_control") {
            //内网设备下发结果
            toast(if (response == "true") "内网下发成功" else "内网下发失败")
        }
    }

    /**
     * Maps function codes to the UI: 1 is power, 2/3/4 are red/green/blue, 6 is cold/warm
     * brightness and 5 is colour temperature. Other codes are ignored.
     */
    private fun showDeviceParam(fn: Int, fv: Int) {
        when (fn) {
            //开关
            1 -> {
                findViewById<CheckBox>(R.id.lampPower).apply {
                    isChecked = fv == 1
                }
                findViewById<ImageView>(R.id.lightState).apply {
                    visibility = if (fv == 1) View.VISIBLE else View.GONE
                }
            }
            //RGB及亮度，延时汇总后统一显示
            2, 3, 4, 6 -> {
                // Only the first code of a burst schedules the timer, and later codes just join
                // the set. Example: code 2 arrives at t=0 and codes 3, 4 and 6 at t=100 ms, giving
                // one render at t=500 ms. The set is emptied after rendering, so the next code
                // opens a new window.
                if (rgbSet.isEmpty()) {
                    delayShowRgb()
                }
                rgbSet.add(fn)
            }
            //冷暖色温
            5 -> {
                // cValue also serves as the base for horizontal drags in cold/warm mode, so a
                // device report moves the starting point of the next drag.
                cValue = fv
                findViewById<TextView>(R.id.colorTemp).apply {
                    text = cValue.toString()
                }
            }
        }
    }

    /**
     * Every entry goes through showDeviceParam, so RGB and brightness codes are batched here too.
     */
    override fun showDeviceParamJson(paramJson: String) {
        val paramMap = gson.fromJson<HashMap<Int, Int>>(paramJson, ConfigData.paramType)
        paramMap?.keys?.forEach { code ->
            paramMap[code]?.let {
                showDeviceParam(code, it)
            }
        }
    }

    /**
     * TimerTask runs on the timer's own thread. The timer cancels itself after one run, and the
     * drawing is posted to the UI thread.
     */
    private fun delayShowRgb() {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                runOnUiThread {
                    showRgbColor(getDeviceParams())
                    rgbSet.clear()
                }
            }
        }, Date(System.currentTimeMillis() + 500))
    }

    /**
     * 根据设备参数显示RGB颜色或冷暖亮度
     * @param paramJson 设备参数JSON
     */
    fun showRgbColor(paramJson: String) {
        // Nothing changes unless all four codes 2, 3, 4 and 6 are present.
        val paramMap = gson.fromJson<HashMap<Int, Int>>(paramJson, ConfigData.paramType)
        if (paramMap != null && paramMap.containsKey(2)
            && paramMap.containsKey(3) && paramMap.containsKey(4)
            && paramMap.containsKey(6)) {
            // Any non-zero RGB channel selects RGB mode, and the channel sum, within the range
            // 0–200, becomes lightValue.
            if (paramMap[2]!! + paramMap[3]!! + paramMap[4]!! > 0) {
                lightValue = formatParamValue(
                    paramMap[2]!! + paramMap[3]!! + paramMap[4]!!, 0, 200
                )

                // Channels are scaled so the largest becomes 255. Example: 2=50, 3=25, 4=0 gives
                // red 255, green 127 and blue 0, and lightValue 75 shows ceil(37.5) = 38%.
                val maxValue = Math.max(paramMap[2]!!,
                    Math.max(paramMap[3]!!, paramMap[4]!!))
                val red = 255 * paramMap[2]!! / maxValue.toDouble()
                val green = 255 * paramMap[3]!! / maxValue.toDouble()
                val blue = 255 * paramMap[4]!! / maxValue.toDouble()
                val color = Color.rgb(red.toInt(), green.toInt(), blue.toInt())
                if (color != Color.BLACK)
                    rgbColor = color
                showRgbGradient(color, lightValue)
                // The percent label is lightValue halved and rounded up.
                findViewById<TextView>(R.id.paramLight).text = "${ceil(lightValue / 2f).toInt()}%"
                findViewById<RadioButton>(R.id.rgb).isChecked = true
                findViewById<LinearLayout>(R.id.colorTempView).visibility = View.GONE
                findViewById<LinearLayout>(R.id.colorCellView).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rgbPanel).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.cwPanel).visibility = View.GONE
            } else if (paramMap[6]!! > 0) {
                lightValue = formatParamValue(paramMap[6]!!, 0, 200)
                findViewById<TextView>(R.id.paramLight).text =
                    "${(ceil(lightValue / 2f).toInt())}%"
                findViewById<RadioButton>(R.id.cw).isChecked = true
                findViewById<LinearLayout>(R.id.colorTempView).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.colorCellView).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rgbPanel).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.cwPanel).visibility = View.VISIBLE
                //按亮度调整背景透明度
                findViewById<RelativeLayout>(R.id.rootView).apply {
                    setBackgroundResource(R.drawable.background_l2)
                    // Alpha runs from 0.5 at brightness 0 to 1.0 at 200. For example, 100 gives
                    // 0.75.
                    alpha = 0.5f + lightValue / 400f
                }
            } else {
                // When everything is zero, only the label changes. The mode, panels and lightValue
                // stay as they were.
                findViewById<TextView>(R.id.paramLight).text = "0%"
            }
        }
    }

    /**
     * Switching the radio group changes only the visible panels. No command is sent until a drag
     * ends.
     */
    override fun addViewListener() {
        //模式切换
        findViewById<RadioGroup>(R.id.rgbcw).setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == findViewById<RadioButton>(R.id.rgb).id) {
                findViewById<LinearLayout>(R.id.colorTempView).visibility = View.GONE
                findViewById<LinearLayout>(R.id.colorCellView).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rgbPanel).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.cwPanel).visibility = View.GONE
            } else if (checkedId == findViewById<RadioButton>(R.id.cw).id) {
                findViewById<LinearLayout>(R.id.colorTempView).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.colorCellView).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rgbPanel).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.cwPanel).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rootView).setBackgroundResource(R.drawable.background_l2)
            }
        }

        //开灯关灯
        findViewById<CheckBox>(R.id.lampPower).setOnCheckedChangeListener { view, isChecked ->
            if (view.isPressed) {
                findViewById<ImageView>(R.id.lightState).visibility = if (isChecked) View.VISIBLE else View.GONE
                // The power command is sent after the speed command, in the same batch.
                deviceControlSub(
                    listOf(
                        ControlBean(
                            device.st, device.si, 7, speed, device.addr, device.channel, device.brand
                        ),
                        ControlBean(
                            device.st, device.si, 1, if (isChecked) 1 else 0, device.addr, device.channel,
                            device.brand
                        )
                    )
                )
            }
        }

        findViewById<TextView>(R.id.timerCount).setOnClickListener {
            val deviceId = device.deviceId
            // A null or zero deviceId means the device has no server id, so the timer screen is
            // not opened.
            if (deviceId != null && deviceId != 0L)
                startActivity(Intent(this, DevTimerActivity::class.java).putExtra("extra", deviceId))
            else
                toast("请先上传设备")
        }
    }

    /**
     * scrollValue holds the brightness delta of the current drag, in units of the 0–200 scale.
     */
    private var scrollValue = 0
    /**
     * scrollTemp holds the horizontal delta: hue units (0–100) in RGB mode, or colour-temperature
     * units in cold/warm mode.
     */
    private var scrollTemp = 0
    /**
     * lightValue is the committed brightness, 0–200. It changes only in endScroll and
     * showRgbColor.
     */
    private var lightValue = 0
    private var cValue = 0
    /**
     * tempValue is the committed hue position on the colour ring, 0–100.
     */
    private var tempValue = 0
    private var maxC = 200
    private var minC = 0

    override fun scrollY(isUp: Boolean, y: Float) {
        // At a brightness limit, a drag further in that direction is ignored, and any earlier
        // scrollValue is kept.
        if (isUp && lightValue == 200 || !isUp && lightValue == 0)
            return
        if (dmHeight > 0) {
            // A drag over the full height spans the whole 0–200 range. Example: y = dmHeight/4
            // gives 50, which is +25%. Only a preview value is built here, and lightValue is left
            // unchanged.
            scrollValue = (200 * (y / dmHeight)).toInt()
            if (!isUp) {
                scrollValue = -scrollValue
            }
            val value = formatParamValue(lightValue + scrollValue, 0, 200)
            findViewById<TextView>(R.id.paramLight).text = "${ceil(value / 2f).toInt()}%"
            if (findViewById<RadioButton>(R.id.rgb).isChecked) {
                showRgbGradient(rgbColor, value)
            } else {
                //按亮度调整背景透明度
                findViewById<RelativeLayout>(R.id.rootView).alpha = 0.5f + value / 400f
            }
        }
    }

    override fun scrollX(isLeft: Boolean, x: Float) {
        if (dmWidth > 0) {
            if (findViewById<RadioButton>(R.id.rgb).isChecked) {
                // Hue stops at red on the left and magenta on the right, the two ends of
                // mCircleColors.
                if (isLeft && rgbColor == Color.RED || !isLeft && rgbColor == Color.MAGENTA)
                    return
                // A drag over the full width spans 100 hue units. showProgress updates rgbColor
                // right away, unlike brightness, which waits for endScroll.
                scrollTemp = (100 * (x / dmWidth)).toInt()
                if (isLeft) {
                    scrollTemp = -scrollTemp
                }
                val value = formatParamValue(tempValue + scrollTemp, 0, 100)
                showProgress(value)
            } else {
                // In cold/warm mode a drag over the full width spans maxC - minC, which is 200 by
                // default.
                scrollTemp = ((maxC - minC) * (x / dmWidth)).toInt()
                if (isLeft) {
                    scrollTemp = -scrollTemp
                }
                val value = formatParamValue(cValue + scrollTemp, minC, maxC)
                findViewById<TextView>(R.id.colorTemp).text = value.toString()
                showCwProgress(value)
                showTempColor(value)
            }
        }
    }

    private fun showCwProgress(value: Int) {
        // Maps the value to a fraction from 0 to 1 and rotates from 0 to 180 degrees. Example: 50
        // → 0.25 → 45°.
        val rotation = (value - minC) / ((maxC - minC) * 1f)
        findViewById<RelativeLayout>(R.id.cwProgress).apply {
            this.rotation = 180 * rotation
        }
    }

    /**
     * Commits the pending deltas and sends them. When both are non-zero, two batches are sent.
     */
    override fun endScroll() {
        super.endScroll()
        if (scrollValue != 0) {
            lightValue = formatParamValue(lightValue + scrollValue, 0, 200)
            // Brightness is rounded up to an even number, so the label percent is exact. Example:
            // 75 → ceil(37.5) × 2 = 76.
            lightValue = (ceil(lightValue / 2f) * 2).toInt()
            scrollValue = 0
            // These are set in code, so the power listener does not fire a command; the batch
            // below carries the change.
            findViewById<CheckBox>(R.id.lampPower).isChecked = lightValue > 0
            findViewById<ImageView>(R.id.lightState).visibility = if (lightValue > 0) View.VISIBLE else View.GONE
            sendColorControl(rgbColor)
        }
        if (scrollTemp != 0) {
            // Committing a hue also shows the lamp as on.
            if (findViewById<RadioButton>(R.id.rgb).isChecked) {
                tempValue = formatParamValue(tempValue + scrollTemp, 0, 100)
                findViewById<CheckBox>(R.id.lampPower).isChecked = true
                findViewById<ImageView>(R.id.lightState).visibility = View.VISIBLE
            } else {
                cValue = formatParamValue(cValue + scrollTemp, minC, maxC)
            }
            scrollTemp = 0
            sendColorControl(rgbColor)
        }
    }

    /**
     * 颜色控制数据下发
     * @param color
     */
    private fun sendColorControl(color: Int) {
        // Code 7 with speed always comes first.
        val controlBeanList = arrayListOf(
            ControlBean(device.st, device.si, 7, speed, device.addr, device.channel, device.brand)
        )
        // In RGB mode, brightness reaches the device only through the RGB values from
        // RgbUtils.rgbColorToValue, and code 6 is sent as 0. Cold/warm mode does the reverse: RGB
        // is zeroed and code 6 carries lightValue. Both modes send cValue as code 5.
        if (findViewById<RadioButton>(R.id.rgb).isChecked) {
            val rgbArray = RgbUtils.rgbColorToValue(color, lightValue)
            controlBeanList.add(
                ControlBean(device.st, device.si, 2, rgbArray[0], device.addr, device.channel, device.brand)
            )
            controlBeanList.add(
                ControlBean(
                    device.st, device.si, 3, rgbArray[1], device.addr, device.channel, device.brand
                )
            )
            controlBeanList.add(
                ControlBean(device.st, device.si, 4, rgbArray[2], device.addr, device.channel, device.brand)
            )
            //同时下发冷暖值
            controlBeanList.add(
                ControlBean(device.st, device.si, 5, cValue, device.addr, device.channel, device.brand)
            )
            controlBeanList.add(
                ControlBean(device.st, device.si, 6, 0, device.addr, device.channel, device.brand)
            )
        } else {
            controlBeanList.add(
                ControlBean(device.st, device.si, 2, 0, device.addr, device.channel, device.brand)
            )
            controlBeanList.add(
                ControlBean(device.st, device.si, 3, 0, device.addr, device.channel, device.brand)
            )
            controlBeanList.add(
                ControlBean(device.st, device.si, 4, 0, device.addr, device.channel, device.brand)
            )
            controlBeanList.add(
                ControlBean(device.st, device.si, 5, cValue, device.addr, device.channel, device.brand)
            )
            controlBeanList.add(
                ControlBean(device.st, device.si, 6, lightValue, device.addr, device.channel, device.brand)
            )
        }

        //统一下发所有指令
        deviceControlSub(controlBeanList)
    }

    /**
     * The hue ring stops, in order. interCircleColor samples them at an angle of percent × 360.
     */
    private val mCircleColors =
        intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA)
    /**
     * rgbSet holds the codes waiting for the delayed RGB render.
     */
    private var rgbSet = HashSet<Int>()
    /**
     * rgbColor starts red, matching the initial views, and is the hue that sendColorControl sends.
     */
    private var rgbColor = Color.RED
    /**
     * speed is the default code-7 value until onResume reads one from otherConfig.
     */
    private var speed = 0x30

    override fun showDeviceDetail(detail: DeviceDetail) {
        // Shows the number of timers from the device detail.
        findViewById<TextView>(R.id.timerCount).text = "${detail.timerCount}个"
    }

    /**
     * 显示进度条
     * @param value 0-100
     */
    private fun showProgress(value: Int) {
        // Example: value 50 → the indicator rotates 90° and the ring is sampled at 180°.
        val percent = value / 100f
        findViewById<RelativeLayout>(R.id.colorProgress).apply {
            this.rotation = 180 * percent
        }
        rgbColor = findViewById<RgbPickerPanel>(R.id.colorPick).interCircleColor(mCircleColors, percent * 360)
        // White bypasses the brightness gradient and shows the plain gray-white background.
        if (rgbColor == Color.WHITE)
            showNormalGradient()
        else
            showRgbGradient(rgbColor, lightValue)
    }

    /**
     * 根据RGB颜色和亮度设置颜色渐变
     * @param color
     * @param light
     */
    private fun showRgbGradient(color: Int, light: Int) {
        // Each channel is scaled by light/200. Example: red 255 at light 100 → 127.
        val red = ((color shr 16 and 0xff) * light / 200f).toInt()
        val green = ((color shr 8 and 0xff) * light / 200f).toInt()
        val blue = ((color and 0xff) * light / 200f).toInt()
        val ovalShape = OvalShape()
        val drawable = ShapeDrawable(ovalShape)
        drawable.paint.color = Color.rgb(red, green, blue)
        drawable.paint.style = Paint.Style.FILL
        findViewById<View>(R.id.point).background = drawable
        // The gradient runs from the theme background colour at the top to the dimmed colour at
        // the bottom, and the point and colour cell use the same dimmed colour.
        val gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(resources.getColor(R.color.background_color), Color.rgb(red, green, blue))
        )
        gradientDrawable.gradientType = GradientDrawable.LINEAR_GRADIENT
        findViewById<RelativeLayout>(R.id.rootView).background = gradientDrawable
        findViewById<View>(R.id.colorCell).setBackgroundColor(Color.rgb(red, green, blue))
    }

    /**
     * 正常灰白渐变
     */
    private fun showNormalGradient() {
        findViewById<View>(R.id.colorCell).setBackgroundColor(Color.WHITE)
        // Uses a fixed light gray-blue for the white hue.
        findViewById<RelativeLayout>(R.id.rootView).setBackgroundColor(Color.parseColor("#D7E1EC"))
    }

    /**
     * 显示色温条颜色
     * @param value
     */
    private fun showTempColor(value: Int) {
        // The bottom of the gradient comes from DeviceUtils.tempToRgbColor for the previewed
        // colour temperature.
        val gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(resources.getColor(R.color.background_color), DeviceUtils.tempToRgbColor(value))
        )
        gradientDrawable.gradientType = GradientDrawable.LINEAR_GRADIENT
        findViewById<RelativeLayout>(R.id.rootView).background = gradientDrawable
    }
}
