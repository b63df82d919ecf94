/*
 * The abstract parent of device control screens. The final setLayout lets the subclass build its
 * views, then opens the device DAO, reads the row id passed as "extra" and sets up gesture
 * detection. It then calls getDeviceInfo, which is called again on every resume. getDeviceInfo
 * loads the DeviceEntity, passes its name, param JSON and other config to the subclass hooks, and
 * requests server detail under the tag "detail". deviceControl and deviceControlSub send commands
 * either to a local service or over HTTP with the tag "control", and onApiResponseSuccess routes
 * both tags. Touch drags go through MyGestureListener, which turns them into scrollX and scrollY
 * calls, and endScroll runs once the finger lifts after a drag.
 */
package com.ixrario.smart.dev.ui.base

import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import com.ixrario.smart.db.DbManager
import com.ixrario.smart.db.dao.DeviceEntityDao
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.ResponseCallBack
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.DeviceControl
import com.ixrario.smart.dev.api.request.DeviceSubControl
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.model.ControlBean
import com.ixrario.smart.dev.ui.Device232SetActivity
import com.ixrario.smart.dev.ui.Device485SetActivity
import com.ixrario.smart.dev.ui.DeviceSetActivity
import com.ixrario.smart.dev.ui.GatewayGroupSetActivity
import com.ixrario.smart.dev.ui.KnxDeviceSetActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.ixrario.smart.dev.common.ConfigData
import com.google.gson.JsonElement
import com.elvarel.frame.utils.CommonUtils

/**
 * 设备控制界面父类
 */
abstract class DeviceActivity : BaseActivity(), ResponseCallBack {

    /**
     * Assigned in setLayout. Both getDeviceInfo and getDeviceParams read from it.
     */
    lateinit var deviceEntityDao: DeviceEntityDao
    /**
     * Taken from the intent extra "extra". It is 0 when the extra is missing.
     */
    private var id: Long = 0
    /**
     * Set only when deviceEntityDao.load finds a row. deviceControl and deviceControlSub read its
     * fields, so they need it to be set first.
     */
    lateinit var device: DeviceEntity
    private lateinit var mGestureDetector: GestureDetector

    // 屏幕高度的一半
    protected var dmHeight: Int = 0

    // 屏幕宽度的一半
    protected var dmWidth: Int = 0

    /**
     * Holds the time, in milliseconds, of the most recent deviceControl or deviceControlSub call.
     * It is stamped even when nothing is sent.
     */
    var controlTime: Long = 0

    /**
     * setViewLayout runs before the DAO, id and device are set, so subclass code in it cannot use
     * device yet.
     */
    final override fun setLayout(savedInstanceState: Bundle?) {
        setViewLayout(savedInstanceState)
        setNavIcon(R.mipmap.ic_home_setting, navListener)

        deviceEntityDao = DbManager.getDaoSession(this).deviceEntityDao

        id = this.intent.getLongExtra("extra", 0)

        val displayMetrics = CommonUtils.getDisplayMetrics(this)
        // For example, a 1080x2340 display gives dmWidth 540 and dmHeight 1170.
        dmWidth = displayMetrics.widthPixels / 2
        dmHeight = displayMetrics.heightPixels / 2

        // Built here before any touch arrives, because onTouchEvent passes every event to it.
        mGestureDetector = GestureDetector(this, MyGestureListener())
        getDeviceInfo()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the row and requests the detail again every time the activity resumes, for
        // example after returning from a settings screen.
        getDeviceInfo()
    }

    private val navListener: View.OnClickListener = View.OnClickListener { v ->
        CommonUtils.hideSoftInput(this, this.currentFocus)
        when (v.id) {
            // Only a click on the navIcon view is handled.
            findViewById<ImageButton>(R.id.navIcon).id -> {
                // If no device row has been loaded yet, the click does nothing.
                if (!::device.isInitialized) return@OnClickListener
                // Types 1, 2, 3 and 6 open their own settings screens, and any other type opens
                // DeviceSetActivity. Each one gets device.id under "extra", the same key this
                // class reads.
                when (device.type) {
                    1 -> {
                        startActivity(Intent(this,
                            KnxDeviceSetActivity::class.java).putExtra("extra", device.id))
                    }
                    2 -> {
                        startActivity(Intent(this,
                            Device485SetActivity::class.java).putExtra("extra", device.id))
                    }
                    3 -> {
                        startActivity(Intent(this,
                            Device232SetActivity::class.java).putExtra("extra", device.id))
                    }
                    6 -> {
                        startActivity(Intent(this,
                            GatewayGroupSetActivity::class.java).putExtra("extra", device.id))
                    }
                    else -> {
                        startActivity(Intent(this,
                            DeviceSetActivity::class.java).putExtra("extra", device.id))
                    }
                }
            }
        }
    }

    /**
     * 设置Title和Param
     */
    private fun getDeviceInfo() {
        // When no row matches id, device keeps its earlier value and no hook or request runs.
        val temp = deviceEntityDao.load(id)
        if (temp != null) {
            device = temp
            if (this.device.name != null) {
                setNavTitle(this.device.name, true)
            }
            if (this.device.paramJson != null) {
                showDeviceParamJson(this.device.paramJson)
            }
            if (this.device.otherConfig != null) {
                showDeviceOtherConfig(this.device.otherConfig)
            }

            // The detail request is sent only when both deviceId and a stored token exist. Its
            // result comes back to onApiResponseSuccess under "detail".
            if (this.device.deviceId != null) {
                val token = SPUtils.getInstance().getString("user_token")
                if (token != null) {
                    this.enqueueCall(RetrofitUtils.deviceApi.getDetail(token, this.device.deviceId), "detail")
                }
            }
        }
    }

    /**
     * 子类进行元素初始化，赋予元素Id等
     */
    abstract fun setViewLayout(savedInstanceState: Bundle?)

    /**
     * 展示设备级别的参数
     */
    open fun showDeviceParamJson(paramJson: String) {}

    /**
     * 展示设备配置参数
     */
    open fun showDeviceOtherConfig(otherConfig: String) {}

    /**
     * 展示设备详细
     */
    open fun showDeviceDetail(detail: DeviceDetail) {}

    /**
     * 设备控制
     */
    fun deviceControl(fn: Int, fv: Int) {
        controlTime = System.currentTimeMillis()
        // When isIntra is true, commands go as JSON to sendToService under "udp_control".
        // Otherwise they go through the HTTP API with the tag "control".
        if (isIntra) {
            val controlBeans: MutableList<ControlBean> = ArrayList()
            // A single command is still wrapped in a one-item list, which gives the same JSON
            // shape that deviceControlSub sends.
            controlBeans.add(ControlBean(this.device.st, this.device.si, fn, fv, this.device.addr, this.device.channel, this.device.brand))
            val data = gson.toJson(controlBeans)
            sendToService("udp_control", data)
        } else {
            // The HTTP path needs a stored home_info to get deviceSn. Without it nothing is sent.
            // The token is read with !!, so a stored user_token is required.
            val homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
            if (homeInfo != null) {
                this.enqueueCall(
                    RetrofitUtils.deviceApi.deviceControl(
                        token = SPUtils.getInstance().getString("user_token")!!,
                        deviceControl = DeviceControl(
                            projectCode = ConfigData.projectCode,
                            deviceSn = homeInfo.deviceSn,
                            st = this.device.st,
                            si = this.device.si,
                            fn = fn,
                            fv = fv,
                            address = this.device.addr,
                            channel = this.device.channel,
                            brand = this.device.brand
                        )
                    ),
                    "control"
                )
            }
        }
    }

    /**
     * 多位置信息（扩展功能）
     */
    fun deviceControlSub(controls: List<ControlBean>) {
        controlTime = System.currentTimeMillis()
        if (isIntra) {
            // The list is serialized as given, so an empty list is sent as an empty JSON array.
            val data = gson.toJson(controls)
            sendToService("udp_control", data)
        } else {
            // Works like deviceControl's HTTP branch, but the whole list goes inside one
            // DeviceSubControl under the same "control" tag.
            val homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
            if (homeInfo != null) {
                this.enqueueCall(
                    RetrofitUtils.deviceApi.deviceControlSub(
                        token = SPUtils.getInstance().getString("user_token")!!,
                        deviceControl = DeviceSubControl(
                            projectCode = ConfigData.projectCode,
                            deviceSn = homeInfo.deviceSn,
                            controls = controls
                        )
                    ),
                    "control"
                )
            }
        }
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        // For "control" the server message is shown as a toast. For "detail" the data is parsed
        // into DeviceDetail and passed to showDeviceDetail. Any other tag is ignored.
        when (tag) {
            "control" -> {
                toast(msg)
            }
            "detail" -> {
                showDeviceDetail(gson.fromJson(data, DeviceDetail::class.java))
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When the detector does not consume the event, an ACTION_UP that follows a recognised
        // drag calls endScroll once and resets the flag.
        if (mGestureDetector.onTouchEvent(event)) {
            return true
        } else {
            // ACTION_MASK removes the pointer index bits, so ACTION_UP is matched no matter which
            // pointer it carries.
            if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP) {
                if (isScroll) {
                    endScroll()
                    isScroll = false
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * 将数值格式化到合法范围，例如温度调节等
     */
    open fun formatParamValue(fv: Int, min: Int, max: Int): Int {
        // Clamps the value to the range from min to max. For example, with min 16 and max 30, a
        // value of 35 becomes 30 and 10 becomes 16. The max check runs first.
        var result = fv
        if (result > max) {
            result = max
        } else if (result < min) {
            result = min
        }
        return result
    }

    open fun endScroll() {

    }

    /**
     * The x position of the down event for the current drag, updated on every onScroll.
     */
    var motionEventX: Float = 0f

    /**
     * distance is the total movement since the finger went down, not the change since the last
     * event. isLeft is true when the finger moved left.
     */
    open fun scrollX(isLeft: Boolean, distance: Float) {

    }

    open fun scrollY(isUp: Boolean, distance: Float) {

    }

    /**
     * 是否滑动过
     */
    private var isScroll: Boolean = false

    /**
     * Reloads the row by device.id, so device must already be set. A null paramJson is returned as
     * an empty string.
     */
    public fun getDeviceParams(): String {
        this.device = deviceEntityDao.load(this.device.id)
        return if (this.device.paramJson == null) "" else this.device.paramJson
    }

    /**
     * 手势判断，识别左右上下拖动
     */
    inner class MyGestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * The disX and disY arguments are not used. Direction comes from the full move from e1 to
         * e2, and both axes must move more than 10 px. For example, down at (100,200) and now at
         * (160,215) gives goX 60 and goY 15, which calls scrollX(false, 60). A drag that moves 10
         * px or less on either axis fires nothing.
         */
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, disX: Float, disY: Float): Boolean {
            motionEventX = e1.x
            val e1X = e1.x
            val e1Y = e1.y
            val e2X = e2.x.toInt()
            val e2Y = e2.y.toInt()
            if (Math.abs(e2X - e1X) > 10) {
                if (Math.abs(e2Y - e1Y) > 10) {
                    val goY = e2Y - e1Y
                    val goX = e2X - e1X
                    if (Math.abs(goX) > Math.abs(goY)) {
                        // 左右方向
                        if (goX < 0) {
                            // 左移动
                            scrollX(true, Math.abs(goX).toFloat())
                        } else {
                            // 右移动
                            scrollX(false, Math.abs(goX).toFloat())
                        }
                    } else {
                        // 上下方向
                        if (goY < 0) {
                            // 上移动
                            scrollY(true, Math.abs(goY).toFloat())
                        } else {
                            // 下移动
                            scrollY(false, Math.abs(goY).toFloat())
                        }
                    }

                    // 标志滑动过
                    isScroll = true
                }
            }
            // Returning true makes mGestureDetector report the move events as handled, so
            // onTouchEvent returns before calling super for them.
            return true
        }
    }
}
