/*
 * Drives a lamp control screen that shows power, brightness and hue from device parameters and
 * sends commands built from drag gestures. Device updates reach showDeviceParam through
 * serviceResponse or showDeviceParamJson. Colour parameters 2 to 4 are batched and read back 500
 * ms later through getDeviceParams to repaint. Vertical drags preview brightness on a 0 to 200
 * scale, shown as a percent, and horizontal drags preview hue on a 0 to 100 scale. endScroll
 * commits the drags and sends parameter 5 with speed, then 2, 3 and 4, with lightValue and
 * rgbColor shared by the preview and send paths.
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
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.common.RgbUtils
import com.ixrario.smart.dev.model.ControlBean
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.ui.widget.RgbPickerPanel
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.StatusBarUtils
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask
import kotlin.math.ceil

class Lamp4Activity : DeviceActivity() {

    /**
     * Committed brightness on a 0 to 200 scale, where 200 is shown as 100%.
     */
    private var lightValue = 0

    /**
     * Hue offset of the current horizontal drag; it is 0 when no drag is pending and is cleared in
     * endScroll.
     */
    private var scrollTemp = 0

    /**
     * Brightness offset of the current vertical drag; a nonzero value tells endScroll to commit
     * and send.
     */
    private var scrollValue = 0

    /**
     * Committed hue position from 0 to 100, which showProgress turns into a 0 to 180 degree
     * rotation and a 0 to 360 wheel angle.
     */
    private var tempValue = 0

    /**
     * Colour stops passed to interCircleColor; the last stop is also the colour that makes scrollX
     * stop at the right end.
     */
    private val mCircleColors = intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, -0xff01)

    /**
     * Holds which of parameters 2, 3 and 4 arrived since the last redraw; while it is non-empty a
     * delayed redraw is already scheduled.
     */
    private var rgbSet = HashSet<Int>()

    /**
     * Hue at full intensity; brightness is applied separately in showRgbGradient and RgbUtils.
     */
    private var rgbColor = Color.RED

    /**
     * Sent as parameter 5 before each command; it defaults to 48 and onResume may replace it.
     */
    private var speed = 48

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_lamp4)
        StatusBarUtils.translucentStatusBar(this)
        val titleLayout: View = findViewById(R.id.titleLayout)
        marginStateBarHeight(titleLayout)

        // Starts red to match the default rgbColor.
        findViewById<View>(R.id.colorCell).setBackgroundColor(Color.RED)
        val icon = ShapeDrawable(OvalShape())
        icon.paint.color = Color.RED
        icon.paint.style = Paint.Style.FILL
        val point:View = findViewById(R.id.point)
        point.background = icon

        setNavBackground()
        startKeepService()
    }

    private fun setNavBackground() {
        findViewById<TextViewPlus>(R.id.navTitle).setBackgroundResource(R.drawable.bg_ripple_rect_)
        findViewById<ImageButton>(R.id.navIcon).setBackgroundResource(R.drawable.bg_ripple_rect_)
        findViewById<ImageButton>(R.id.navIcon2).setBackgroundResource(R.drawable.bg_ripple_rect_)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the device on every resume, so a speed saved elsewhere applies. Only the "speed"
        // key of otherConfig is used, and if it is missing the previous speed is kept.
        device = deviceEntityDao.load(device.id)
        if (!TextUtils.isEmpty(device.otherConfig)) {
            val type = object : TypeToken<HashMap<String, Int>>() {}.type
            val map = gson.fromJson<HashMap<String, Int>>(device.otherConfig, type)
            val speed0 = map["speed"]
            if (speed0 != null)
                speed = speed0
        }
    }

    override fun serviceResponse(type: String, response: String) {
        when (type) {
            "${device.st}-${device.si}" -> {
                val bean = gson.fromJson<ParamValue>(response, ParamValue::class.java)
                if (bean != null) {
                    showDeviceParam(bean.fn, bean.fv)
                }
            }
            "net_type" -> {
                isIntra = "intranet" == response
            }
            "udp_control" -> {
                toast(if ("true" == response) "内网下发成功" else "内网下发失败")
            }
        }
    }

    /**
     * fn 1 is power. fns 2, 3 and 4 are colour channels: only the first of a burst schedules a
     * redraw and later ones just join the set, so a burst gives one redraw. Any other fn is
     * ignored.
     */
    private fun showDeviceParam(fn: Int, fv: Int) {
        when (fn) {
            1 -> {
                val cb = findViewById<CheckBox>(R.id.lampPower)
                cb.isChecked = (fv == 1)
                val image: ImageView = findViewById(R.id.lightState)
                image.visibility = if (fv == 1) View.VISIBLE else View.GONE
            }
            2, 3, 4 -> {
                if (rgbSet.isEmpty()) {
                    delayShowRgb()
                }
                rgbSet.add(fn)
            }
        }
    }

    /**
     * Map order does not matter, because channels 2 to 4 are repainted together after the delay.
     */
    override fun showDeviceParamJson(paramJson: String) {
        val map: HashMap<Int, Int>? = gson.fromJson(paramJson, ConfigData.paramType)
        if (map != null) {
            for (key in map.keys) {
                val value = map[key]
                if (value != null) {
                    showDeviceParam(key, value)
                }
            }
        }
    }

    /**
     * The timer fires once after 500 ms, cancels itself and moves to the UI thread. It repaints
     * from the full stored parameters, not from the single values, then clears the set so the next
     * update starts a new batch.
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

    fun showRgbColor(paramJson: String) {
        val map = gson.fromJson<HashMap<Int, Int>>(paramJson, ConfigData.paramType)
        if (map != null) {
            // Repaints only when all three channels are present. Example: 50, 100, 0 sums to 150,
            // so the max is 100, the colour becomes 127, 255, 0 and the label shows 75%.
            if (map.containsKey(2) && map.containsKey(3) && map.containsKey(4)) {
                lightValue = formatParamValue(map[2]!! + map[3]!!+ map[4]!!, 0, 200)
                // At zero brightness the previous hue is kept, which also avoids dividing by a
                // zero maximum.
                if (lightValue > 0) {
                    val maxValue = Math.max(Math.max(map[2]!!, map[3]!!), map[4]!!)
                    val r = (map[2]!! * 255.0 / maxValue).toInt()
                    val g = (map[3]!! * 255.0 / maxValue).toInt()
                    val b = (map[4]!! * 255.0 / maxValue).toInt()
                    val color = Color.rgb(r, g, b)
                    // Pure black carries no hue, so rgbColor keeps its last value.
                    if (color != Color.BLACK) {
                        rgbColor = color
                    }
                }
                showRgbGradient(rgbColor, lightValue)
                val tv = findViewById<TextView>(R.id.paramLight)
                // Rounds up to a whole percent, so 101 shows as 51%.
                val light = ceil(lightValue / 2f).toInt()
                tv.text = "$light%"
            }
        }
    }


    override fun addViewListener() {
        findViewById<CheckBox>(R.id.lampPower).setOnCheckedChangeListener { button, isChecked ->
             if (button.isPressed) {
                val image: ImageView = findViewById(R.id.lightState)
                image.visibility = if (isChecked) View.VISIBLE else View.GONE
                val controls = ArrayList<ControlBean>()
                controls.add(ControlBean(device.st, device.si, 5, speed, device.addr, device.channel, device.brand))
                controls.add(ControlBean(device.st, device.si, 1, if(isChecked) 1 else 0, device.addr, device.channel, device.brand))
                deviceControlSub(controls)
            }
        }

        findViewById<TextView>(R.id.timerCount).setOnClickListener {
            // The timer screen needs an uploaded device id; null or 0 means the device has not
            // been uploaded.
            if (device.deviceId == null || device.deviceId == 0L) {
                toast("请先上传设备")
            } else {
                val intent = Intent(this, DevTimerActivity::class.java)
                startActivity(intent.putExtra("extra", device.deviceId!!))
            }
        }
    }

    override fun scrollY(isUp: Boolean, y: Float) {
        // Returns early when brightness is already at the limit in the drag direction.
        if (isUp && lightValue == 200) return
        if (!isUp && lightValue == 0) return
        if (dmHeight > 0) {
            // A drag over the whole dmHeight equals 200 steps, so half the height is 100, or 50%.
            // scrollValue is replaced on each call, not added to, and lightValue stays unchanged
            // until endScroll.
            scrollValue = (200 * (y / dmHeight)).toInt()
            if (!isUp) {
                scrollValue = -scrollValue
            }

            val light = formatParamValue(lightValue + scrollValue, 0, 200)
            val tv = findViewById<TextView>(R.id.paramLight)
            val brightness = ceil(light / 2f).toInt()
            tv.text = "$brightness%"

            showRgbGradient(rgbColor, light)
        }
    }

    override fun scrollX(isLeft: Boolean, x: Float) {
        if (dmWidth > 0) {
            // Stops at the red end when dragging left and at the last stop when dragging right.
            if (isLeft && rgbColor == Color.RED) return
            if (!isLeft && rgbColor == -0xff01){
                return
            }

            // A drag over the full width is 100 hue steps, and dragging left is negative.
            scrollTemp = (100 * (x / dmWidth)).toInt()
            if (isLeft) {
                scrollTemp = -scrollTemp
            }

            val progress = formatParamValue(tempValue + scrollTemp, 0, 100)
            showProgress(progress)
        }
    }

    override fun endScroll() {
        super.endScroll()

        if (scrollValue != 0) {
            lightValue = formatParamValue(lightValue + scrollValue, 0, 200)
            // Rounds up to an even value so it maps to a whole percent: 151 gives ceil(75.5) = 76,
            // which becomes 152.
            lightValue = (ceil(lightValue / 2f) * 2).toInt()
            scrollValue = 0
            val cb = findViewById<CheckBox>(R.id.lampPower)
            cb.isChecked = (lightValue > 0)
            val iv = findViewById<ImageView>(R.id.lightState)
            iv.visibility = if (lightValue > 0) View.VISIBLE else View.GONE

            sendColorControl(rgbColor)
        }

        if (scrollTemp != 0) {
            // Hue is committed here. showProgress already set rgbColor during the drag, so the
            // command sends that colour.
            tempValue = formatParamValue(tempValue + scrollTemp, 0, 100)

            // No power command is sent for a hue change, so the power box follows the current
            // brightness.
            sendColorControl(rgbColor)

            val cb = findViewById<CheckBox>(R.id.lampPower)
            cb.isChecked = (lightValue > 0)
            val iv = findViewById<ImageView>(R.id.lightState)
            iv.visibility = if (lightValue > 0) View.VISIBLE else View.GONE

            scrollTemp = 0
        }
    }

    /**
     * Sends speed first, then channels 2 to 4 that RgbUtils derives from the hue and the committed
     * lightValue. The list must hold at least three values.
     */
    private fun sendColorControl(rgbColor: Int) {
        val controls = ArrayList<ControlBean>()
        controls.add(ControlBean(device.st, device.si, 5, speed, device.addr, device.channel, device.brand))
        val list = RgbUtils.rgbColorToValue(rgbColor, lightValue)
        controls.add(ControlBean(device.st, device.si, 2, list[0], device.addr, device.channel, device.brand))
        controls.add(ControlBean(device.st, device.si, 3, list[1], device.addr, device.channel, device.brand))
        controls.add(ControlBean(device.st, device.si, 4, list[2], device.addr, device.channel, device.brand))
        deviceControlSub(controls)
    }

    override fun showDeviceDetail(detail: DeviceDetail) {
        val tv = findViewById<TextView>(R.id.timerCount)
        // Shows the timer count from the device detail.
        tv.text = "${detail.timerCount}个"
    }

    private fun showProgress(temp: Int) {
        // Example: a hue position of 50 rotates the ring 90 degrees and samples the wheel at 180
        // degrees.
        val progress = temp.toFloat() / 100
        val rl: RelativeLayout  = findViewById(R.id.colorProgress)
        rl.rotation = progress * 180

        val pickView = findViewById<RgbPickerPanel>(R.id.colorPick)
        rgbColor = pickView.interCircleColor(mCircleColors, progress * 360)
        // When the wheel returns -1, the screen shows the neutral look instead of a tinted one.
        if (rgbColor == -1) {
            showNormalGradient()
        } else {
            showRgbGradient(rgbColor, lightValue)
        }
    }

    private fun showRgbGradient(color: Int, light: Int) {
        // Scales each channel by light over 200, so red 255 at light 100 becomes 127. The point,
        // the root gradient and colorCell all get this colour.
        val r = (Color.red(color) * light / 200f).toInt()
        val g = (Color.green(color) * light / 200f).toInt()
        val b = (Color.blue(color) * light / 200f).toInt()
        val icon = ShapeDrawable(OvalShape())
        icon.paint.color = Color.rgb(r, g, b)
        icon.paint.style = Paint.Style.FILL
        val point:View = findViewById(R.id.point)
        point.background = icon

        // Runs from the theme background colour at the top to the dimmed colour at the bottom.
        val drawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(resources.getColor(R.color.background_color), Color.rgb(r, g, b)))
        drawable.gradientType = GradientDrawable.LINEAR_GRADIENT
        // 获取当前的RelativeLayout的rootView
        val rl: RelativeLayout  = findViewById(R.id.rootView)
        rl.background = drawable

        val icon1:View = findViewById(R.id.colorCell)
        icon1.setBackgroundColor(Color.rgb(r, g, b))
    }

    private fun showNormalGradient() {
        // Sets a neutral white cell and a fixed background, and leaves the point as it was.
        val icon1:View = findViewById(R.id.colorCell)
        icon1.setBackgroundColor(Color.WHITE)

        val rl: RelativeLayout  = findViewById(R.id.rootView)
        rl.setBackgroundColor(Color.parseColor("#D7E1EC"))
    }

}
