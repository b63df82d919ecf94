/*
 * Shows and controls a lamp that has an RGB mode and a white mode, driven by device parameters 1
 * to 6. Parameter updates arrive through serviceResponse or showDeviceParamJson. Power (param 1)
 * is shown at once, while any colour param (2 to 5) starts a 500 ms batch that later redraws from
 * getDeviceParams. Vertical drags preview brightness and horizontal drags preview a colour-wheel
 * hue, and endScroll commits them and sends a control batch. lightValue, tempValue, rgbColor and
 * speed are shared by the drag handlers, the redraw and sendColorControl.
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

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.ControlBean
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.utils.StatusBarUtils
import kotlinx.android.synthetic.main.activity_lamp05.*
import kotlinx.android.synthetic.main.layout_nav.*

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlin.math.ceil

class Lamp5Activity : DeviceActivity() {

    /**
     * Brightness on a 0..200 scale; the label shows ceil(lightValue / 2), so 150 shows 75%.
     */
    private var lightValue = 0
    /**
     * Brightness delta of the current vertical drag; a non-zero value tells endScroll to commit
     * and send.
     */
    private var scrollValue: Int = 0
    /**
     * Hue delta of the current horizontal drag, in 0..100 wheel units.
     */
    private var scrollTemp: Int = 0
    /**
     * Committed colour-wheel position in 0..100, which showProgress maps to 0..360 degrees.
     */
    private var tempValue: Int = 0
    /**
     * Colour stops handed to colorPick.interCircleColor; the first and last also bound horizontal
     * drags in scrollX.
     */
    private val mCircleColors = intArrayOf(-0x10000, -0x100, -0xff0100, -0xff0001, -0xffff01, -0xff01)
    /**
     * Colour param numbers received while a batch timer is pending; empty means no timer is
     * scheduled.
     */
    internal var rgbSet = HashSet<Int>()
    private var rgbColor = -0x10000
    /**
     * Sent as param 6 at the head of every batch from sendColorControl and the power listener;
     * onResume may override it from otherConfig.
     */
    private var speed = 48

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_lamp05)
        StatusBarUtils.translucentStatusBar(this)
        marginStateBarHeight(titleLayout)
        // Starts the preview in the same colour as rgbColor's initial value, so view and state
        // agree before device data arrives.
        colorCell.setBackgroundColor(-0x10000)
        val oval = OvalShape()
        val shape = ShapeDrawable(oval)
        shape.paint.color = -0x10000
        shape.paint.style = Paint.Style.FILL
        point.background = shape
        setNavBackground()
        startKeepService()
    }

    private fun setNavBackground() {
        navTitle.setBackgroundResource(R.drawable.bg_ripple_rect_)
        navIcon.setBackgroundResource(R.drawable.bg_ripple_rect_)
        navIcon2.setBackgroundResource(R.drawable.bg_ripple_rect_)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the stored device on each resume so the current otherConfig is read.
        device = deviceEntityDao.load(device.id)
        if (!TextUtils.isEmpty(device.otherConfig)) {
            val type = object : TypeToken<HashMap<String, Int>>() {

            }.type
            val map = gson.fromJson<HashMap<String, Int>>(device.otherConfig, type)
            // Only the "speed" key is used; when it is absent, the current speed is kept.
            val speed = map["speed"]
            if (speed != null) {
                this.speed = speed
            }
        }
    }

    override fun serviceResponse(type: String, response: String) {
        // Messages keyed by this device's "st-si" carry one parameter update; the other keys
        // report the network mode and the result of an intranet send.
        if (type == "${device.st}-${device.si}") {
            val paramValue = gson.fromJson(response, ParamValue::class.java)
            if (null != paramValue) {
                showDeviceParam(paramValue.fn, paramValue.fv)
            }
        } else if (type == "net_type") {
            isIntra = "intranet" == response
        } else if (type == "udp_control") {
            toast(if (response == "true") "内网下发成功" else "内网下发失败")
        }
    }

    private fun showDeviceParam(fn: Int, fv: Int) {
        when (fn) {
            1 -> {
                lampPower.isChecked = fv == 1
                lightState.visibility = if (fv == 1) View.VISIBLE else View.GONE
            }
            2, 3, 4, 5 -> {
                // Only the first colour param in a burst schedules the timer. If params 2, 3, 4
                // and 5 arrive within 500 ms, one redraw then uses all of them.
                if (rgbSet.isEmpty()) {
                    delayShowRgb()
                }
                rgbSet.add(fn)
            }
        }
    }

    override fun showDeviceParamJson(paramJson: String) {
        // Keys are param numbers; entries with null values are skipped.
        val map: HashMap<Int, Int?>? = gson.fromJson(paramJson, ConfigData.paramType)
        if (null != map) {
            for (key in map.keys) {
                val value = map[key]
                if (null != value) {
                    showDeviceParam(key, value)
                }
            }
        }
    }

    private fun delayShowRgb() {
        val timer = Timer()
        val date = Date(System.currentTimeMillis() + 500)
        val task = object : TimerTask() {
            override fun run() {
                // The timer cancels itself so its thread ends after one run. The redraw is posted
                // to the UI thread because the task runs on the timer thread.
                timer.cancel()
                runOnUiThread {
                    showRgbColor(getDeviceParams())
                    // Clearing the set after the redraw lets the next colour update schedule a new
                    // batch.
                    rgbSet.clear()
                }
            }
        }
        timer.schedule(task, date)
    }

    /**
     * 解析设备参数，显示RGB颜色或冷暖白亮度
     */
    internal fun showRgbColor(paramJson: String) {
        val map: HashMap<Int, Int?>? = gson.fromJson(paramJson, ConfigData.paramType)
        // Nothing changes unless all four params 2 to 5 are present.
        if (null != map && map.containsKey(2) && map.containsKey(3) && map.containsKey(4) && map.containsKey(5)) {
            val red = map[2]!!
            val green = map[3]!!
            val blue = map[4]!!
            // A non-zero RGB sum selects RGB mode, with the sum (clamped to 0..200) as brightness.
            // The hue is scaled so its largest channel becomes 255: red 40, green 20, blue 0 gives
            // lightValue 60, colour (255,127,0) and a 30% label.
            if (red + green + blue > 0) {
                lightValue = formatParamValue(red + green + blue, 0, 200)
                val max = Math.max(Math.max(red, green), blue)
                val r = (red * 255.0 / max).toInt()
                val g = (green * 255.0 / max).toInt()
                val b = (blue * 255.0 / max).toInt()
                val color = Color.rgb(r, g, b)
                if (color != Color.BLACK) {
                    rgbColor = color
                }
                showRgbGradient(color, lightValue)
                paramLight.text = "${ceil(lightValue / 2f).toInt()}%"
                rgb.isChecked = true
                colorCellView.visibility = View.VISIBLE
                rgbPanel.visibility = View.VISIBLE
            } else if (map[5]!! > 0) {
                lightValue = formatParamValue(map[5]!!, 0, 200)
                paramLight.text = "${ceil(lightValue / 2f).toInt()}%"
                cw.isChecked = true
                colorCellView.visibility = View.INVISIBLE
                rgbPanel.visibility = View.GONE
                rootView.setBackgroundResource(R.drawable.background_l2)
                rootView.alpha = 0.5f + lightValue / 400f
            } else {
                lightValue = 0
                paramLight.text = "0%"
            }
        }
    }

    override fun addViewListener() {
        // Switching mode only changes the views; nothing is sent until the next drag ends.
        rgbcw.setOnCheckedChangeListener { _, i ->
            if (i == rgb.id) {
                rootView.alpha = 1f
                colorCellView.visibility = View.VISIBLE
                rgbPanel.visibility = View.VISIBLE
            } else if (i == cw.id) {
                colorCellView.visibility = View.INVISIBLE
                rgbPanel.visibility = View.GONE
                rootView.setBackgroundResource(R.drawable.background_l2)
            }
        }

        lampPower.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                lightState.visibility = if (isChecked) View.VISIBLE else View.GONE
                // Speed (param 6) goes in the same batch, ahead of the power value.
                deviceControlSub(listOf(
                        ControlBean(device.st, device.si, 6, speed, device.addr, device.channel, device.brand),
                        ControlBean(device.st, device.si, 1, if (isChecked) 1 else 0, device.addr, device.channel, device.brand)
                ))
            }
        }
        timerCount.setOnClickListener {
            // The timer screen needs a server-side device id; null or 0 means the device has not
            // been uploaded.
            if (device.deviceId == null || device.deviceId == 0L) {
                toast("请先上传设备")
            } else {
                startActivity(Intent(this@Lamp5Activity, DevTimerActivity::class.java).putExtra("extra", device.deviceId!!))
            }
        }
    }

    override fun scrollY(isUp: Boolean, y: Float) {
        // Drags past either limit are ignored. A drag the full screen height equals 200 units:
        // with dmHeight 1000 and y 250, that is 50 units, or 25 points. This only previews,
        // because lightValue changes in endScroll.
        if (isUp && lightValue == 200 || !isUp && lightValue == 0) return
        if (dmHeight > 0) {
            scrollValue = (200 * (y.toFloat() / dmHeight)).toInt()
            if (!isUp) scrollValue = -scrollValue
            val current = formatParamValue(lightValue + scrollValue, 0, 200)
            paramLight.text = "${ceil(current / 2f).toInt()}%"
            if (rgb.isChecked) {
                showRgbGradient(rgbColor, current)
            } else {
                rootView.alpha = 0.5f + current / 400f
            }
        }
    }

    override fun scrollX(isLeft: Boolean, x: Float) {
        if (dmWidth > 0 && rgb.isChecked) {
            // Works only in RGB mode. A drag the full width equals 100 wheel units, and it stops
            // at the first or last colour stop.
            if (isLeft && rgbColor == -0x10000 || !isLeft && rgbColor == -0xff01) return
            scrollTemp = (100 * (x.toFloat() / dmWidth)).toInt()
            if (isLeft) scrollTemp = -scrollTemp
            val temp = formatParamValue(tempValue + scrollTemp, 0, 100)
            showProgress(temp)
        }
    }

    override fun endScroll() {
        super.endScroll()
        if (scrollValue != 0) {
            lightValue = formatParamValue(lightValue + scrollValue, 0, 200)
            // Rounds brightness up to an even value so it maps to a whole percent: 123 becomes
            // 124.
            lightValue = (ceil(lightValue / 2f) * 2).toInt()
            scrollValue = 0
            // Setting isChecked here sends no power command, because the power listener acts only
            // while the button is pressed.
            lampPower.isChecked = lightValue > 0
            lightState.visibility = if (lightValue > 0) View.VISIBLE else View.GONE
            sendColorControl(rgbColor)
        }
        // The hue is committed only in RGB mode, but scrollTemp is reset either way.
        if (scrollTemp != 0) {
            if (rgb.isChecked) {
                tempValue = formatParamValue(tempValue + scrollTemp, 0, 100)
                sendColorControl(rgbColor)
                lampPower.isChecked = true
                lightState.visibility = View.VISIBLE
            }
            scrollTemp = 0
        }
    }

    private fun sendColorControl(color: Int) {
        val list = ArrayList<ControlBean>()
        list.add(ControlBean(device.st, device.si, 6, speed, device.addr, device.channel, device.brand))
        if (rgb.isChecked) {
            // In RGB mode, params 2 to 4 come from RgbUtils at the current brightness and param 5
            // is zeroed. In white mode, params 2 to 4 are zeroed and param 5 carries the
            // brightness.
            val values = RgbUtils.rgbColorToValue(color, lightValue)
            list.add(ControlBean(device.st, device.si, 2, values[0], device.addr, device.channel, device.brand))
            list.add(ControlBean(device.st, device.si, 3, values[1], device.addr, device.channel, device.brand))
            list.add(ControlBean(device.st, device.si, 4, values[2], device.addr, device.channel, device.brand))
            list.add(ControlBean(device.st, device.si, 5, 0, device.addr, device.channel, device.brand))
        } else {
            list.add(ControlBean(device.st, device.si, 2, 0, device.addr, device.channel, device.brand))
            list.add(ControlBean(device.st, device.si, 3, 0, device.addr, device.channel, device.brand))
            list.add(ControlBean(device.st, device.si, 4, 0, device.addr, device.channel, device.brand))
            list.add(ControlBean(device.st, device.si, 5, lightValue, device.addr, device.channel, device.brand))
        }
        deviceControlSub(list)
    }

    override fun showDeviceDetail(detail: DeviceDetail) {
        timerCount.text = "${detail.timerCount}个"
    }

    private fun showProgress(temp: Int) {
        // Maps temp 0..100 to a 0..180 degree progress rotation and a 0..360 degree wheel angle;
        // temp 25 gives 45 and 90 degrees.
        val angle = temp.toFloat() / 100
        colorProgress.rotation = 180 * angle
        rgbColor = colorPick.interCircleColor(mCircleColors, angle * 360)
        // A result equal to Color.WHITE switches to the neutral look instead of a tinted one.
        if (rgbColor == -1) {
            showNormalGradient()
        } else {
            showRgbGradient(rgbColor, lightValue)
        }
    }

    private fun showRgbGradient(color: Int, light: Int) {
        // 绘制灯泡
        val red = (Color.red(color) * light / 200f).toInt()
        val green = (Color.green(color) * light / 200f).toInt()
        val blue = (Color.blue(color) * light / 200f).toInt()
        val oval = OvalShape()
        val shape = ShapeDrawable(oval)
        shape.paint.color = Color.rgb(red, green, blue)
        shape.paint.style = Paint.Style.FILL
        point.background = shape
        val gradient = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(resources
                .getColor(R.color.background_color), Color.rgb(red, green, blue)))
        // 设置渲染器
        gradient.gradientType = GradientDrawable.LINEAR_GRADIENT
        rootView.background = gradient
        colorCell.setBackgroundColor(Color.rgb(red, green, blue))
    }

    private fun showNormalGradient() {
        // The neutral look used when the wheel returns white: a white cell on a flat background.
        colorCell.setBackgroundColor(-0x1)
        rootView.setBackgroundColor(Color.parseColor("#D7E1EC"))
    }
}
