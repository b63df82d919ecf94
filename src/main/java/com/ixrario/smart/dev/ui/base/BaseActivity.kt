/*
 * Base screen for the app's activities. It runs a fixed creation sequence of subclass hooks and
 * offers helpers for the nav bar, toasts, loading dialogs, role and permission checks. Retrofit
 * results arrive through ResponseCallBack and are passed to the subclass hooks only while the
 * screen is not paused; onPause cancels the tracked calls. A subclass may call startKeepService to
 * bind KeepService over AIDL. Service messages then come back to serviceResponse on the UI thread,
 * and sendToService sends messages out; the binding is released in onDestroy.
 */
package com.ixrario.smart.dev.ui.base

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.text.Editable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.ixrario.smart.dev.IServiceCallback
import com.ixrario.smart.dev.IServiceInput
import com.ixrario.smart.dev.MyApplication
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.ResponseCallBack
import com.ixrario.smart.dev.api.RetrofitCallBack
import com.ixrario.smart.dev.api.response.HomeInfo
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.service.KeepService
import com.ixrario.smart.dev.ui.LoginActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.LoadingDialog
import com.elvarel.frame.ui.widget.TextViewPlus
import com.elvarel.frame.utils.CommonUtils

import retrofit2.Call

abstract class BaseActivity : AppCompatActivity(), ResponseCallBack {

    /**
     * Evaluated on the runtime class, so each subclass gets its own simple name.
     */
    protected val mTAG: String = this::class.java.simpleName

    var isIntra = false

    /**
     * Set by startKeepService so that onDestroy unbinds only when a bind was requested.
     */
    private var isBindService = false
    /**
     * True between onPause and onResume; API callbacks that arrive in that window are dropped.
     */
    private var isPause = false
    private lateinit var serviceCallback: IServiceCallback

    private lateinit var serviceInput: IServiceInput

    /**
     * Every call passed to enqueueCall is kept here so onPause can cancel the ones still running.
     */
    private val callArray: ArrayList<Call<Any>> = ArrayList()

    private lateinit var loadingDialog: LoadingDialog

    protected var gson = Gson()

    private lateinit var mToast: Toast

    /**
     * The order matters: setLayout must inflate the views before addViewListener and showInitData
     * look them up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyApplication.instance!!.addStackActivity(this)
        setLayout(savedInstanceState)
        addViewListener()
        showInitData()
    }

    abstract fun setLayout(savedInstanceState: Bundle?)

    open fun addViewListener() {}

    open fun showInitData() {}

    /**
     * Reads the stored "home_info" entry. If it is missing, the method shows a toast and returns
     * false without checking any role.
     */
    open fun checkUserRole(): Boolean {
        var result = false
        val homeInfo = SPUtils.instance!!.getJsonInfo("home_info", HomeInfo::class.java)
        if (homeInfo != null) {
            result = checkRole(homeInfo.role)
        } else {
            toast("房屋信息为空")
        }
        return result
    }

    /**
     * Grants access only when the role is in ConfigData.roleAuth; otherwise it shows a toast and
     * returns false.
     */
    open fun checkRole(role: Int): Boolean {
        val result = ConfigData.roleAuth.contains(role)
        if (!result) {
            toast("无操作权限")
        }
        return result
    }

    /**
     * Replaces the view's layout params with full-width, wrap-height LinearLayout params whose top
     * margin equals the system status bar height.
     */
    open fun marginStateBarHeight(view: View) {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val top = resources.getDimensionPixelSize(resourceId)
        val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(0, top, 0, 0)
        view.layoutParams = layoutParams
    }

    /**
     * When canBack is false, no click listener is set and any earlier listener on the title stays.
     */
    open fun setNavTitle(title: String, canBack: Boolean) {
        findViewById<TextViewPlus>(R.id.navTitle).text = title
        if (canBack) {
            findViewById<TextViewPlus>(R.id.navTitle).setOnClickListener {
                // The keyboard is hidden before finish so it does not stay open over the previous
                // screen.
                CommonUtils.hideSoftInput(this, currentFocus)
                finish()
            }
        }
    }

    open fun setNavRight(right: String, listener: View.OnClickListener) {
        findViewById<TextView>(R.id.navRight).text = right
        findViewById<TextView>(R.id.navRight).visibility = View.VISIBLE
        findViewById<TextView>(R.id.navRight).setOnClickListener(listener)
    }

    open fun setNavIcon(res: Int, listener: View.OnClickListener) {
        findViewById<ImageButton>(R.id.navIcon).setImageResource(res)
        findViewById<ImageButton>(R.id.navIcon).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.navIcon).setOnClickListener(listener)
    }

    open fun setNavIcon2(res: Int, listener: View.OnClickListener) {
        findViewById<ImageButton>(R.id.navIcon2).setImageResource(res)
        findViewById<ImageButton>(R.id.navIcon2).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.navIcon2).setOnClickListener(listener)
    }

    /**
     * Returns true on error, and false means the input passed. It checks only emptiness and
     * length; for example "1380013800" has 10 characters and fails.
     */
    fun checkMobileInputError(editable: Editable?): Boolean {
        if (TextUtils.isEmpty(editable)) {
            toast("请输入手机号码")
            return true
        }
        if (editable.toString().length != 11) {
            toast("手机号码位数错误")
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Can be called from any thread because the work is posted to the main looper. A null or empty
     * message does nothing, and any exception from posting is swallowed.
     */
    open fun toast(msg: String?) {
        if (TextUtils.isEmpty(msg)) return
        try {
            // 避免线程问题
            Handler(Looper.getMainLooper()).post {
                // On API 28 and below a new Toast is made on every call. On newer versions one
                // Toast is reused, so a new message replaces the one on screen.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    Toast.makeText(this@BaseActivity, msg, Toast.LENGTH_SHORT).show()
                } else {
                    if (this::mToast.isInitialized) {
                        mToast.setText(msg)
                        mToast.duration = Toast.LENGTH_SHORT
                    } else {
                        mToast = Toast.makeText(this@BaseActivity, msg, Toast.LENGTH_SHORT)
                    }
                    mToast.show()
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Same flow as the string overload, but with no empty check, no duration reset and no
     * try/catch.
     */
    protected open fun toast(resId: Int) {
        Handler(Looper.getMainLooper()).post {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Toast.makeText(this@BaseActivity, resId, Toast.LENGTH_SHORT).show()
            } else {
                if (this::mToast.isInitialized) {
                    mToast.setText(resId)
                } else {
                    mToast = Toast.makeText(this@BaseActivity, resId, Toast.LENGTH_SHORT)
                }
                mToast.show()
            }
        }
    }

    open fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
    }

    open fun onApiResponseError(tag: String?, code: Int, msg: String?) {
    }

    /**
     * Final so that subclasses cannot skip the pause check; they override onApiResponseSuccess
     * instead.
     */
    final override fun onResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        if (isPause) {
            return
        }
        onApiResponseSuccess(tag, data, code, msg)
    }

    /**
     * The error is logged even while the screen is paused. A toast is skipped for tags in
     * ConfigData.errorIgnoreSet, but the subclass hook still runs.
     */
    final override fun onResponseError(tag: String?, code: Int, msg: String?) {
        LogUtils.error(msg)
        if (isPause) {
            return
        }
        if (!ConfigData.errorIgnoreSet.contains(tag)) {
            toast(msg)
        }
        // Code -9 removes the stored user_token, opens LoginActivity and clears the activity
        // stack. After that, onApiResponseError is still called.
        if (code == -9) {
            SPUtils.instance?.removeKey("user_token")
            startActivity(Intent(this, LoginActivity::class.java))
            MyApplication.instance!!.clearStackActivity()
        }
        onApiResponseError(tag, code, msg)
    }

    /**
     * A null call is ignored. The RetrofitCallBack routes the result back to this activity, tagged
     * so handlers can tell requests apart.
     */
    fun enqueueCall(call: Call<Any>?, tag: String) {
        if (call != null) {
            call.enqueue(RetrofitCallBack(tag, this))
            callArray.add(call)
        }
    }

    open fun showLoading() {
        showLoading(true, "")
    }

    open fun showLoading(msg: String) {
        showLoading(true, msg)
    }

    /**
     * The dialog is created on first use and then reused. An empty msg leaves the previous message
     * in place. The no-arg and String overloads pass cancelable as true.
     */
    open fun showLoading(cancelable: Boolean, msg: String) {
        if (!this::loadingDialog.isInitialized) {
            loadingDialog = LoadingDialog(this)
        }
        if (!TextUtils.isEmpty(msg)) {
            loadingDialog.setMessage(msg)
        }
        loadingDialog.setCancelable(cancelable)
        loadingDialog.show()
    }

    open fun dismissLoading() {
        if (this::loadingDialog.isInitialized) {
            if (loadingDialog.isShowing) {
                loadingDialog.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        isPause = false
    }

    override fun onPause() {
        // The flag is set before the calls are canceled, so failure callbacks caused by cancel are
        // dropped rather than shown.
        isPause = true
        dismissLoading()
        for (call in callArray) {
            // Only calls that were started and not yet canceled are cancelled; calls still in the
            // list from earlier are skipped.
            if (!call.isCanceled && call.isExecuted) {
                call.cancel()
            }
        }
        super.onPause()
    }

    /**
     * 获取未授予的权限
     */
    open fun checkNeedsPermission(permissions: Array<String>): Array<String> {
        // Keeps the input order. The result is an empty array when every permission is already
        // granted.
        val needRequestPermissionList = ArrayList<String>()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(permission)
            }
        }
        val needArray = needRequestPermissionList.toTypedArray()
        return needArray
    }

    override fun onDestroy() {
        // The callback is unregistered before unbinding, while the binder interface can still be
        // reached.
        if (isBindService) {
            unregisterCallBack()
            unbindService(conn)
        }
        super.onDestroy()
    }

    /**
     * 初始化保持连接服务
     *
     */
    protected fun startKeepService() {
        // 实现aidl方法的类
        serviceCallback = object : IServiceCallback.Stub() {
            override fun onResponse(type: String, response: String) {
                // AIDL callbacks run on a binder thread, so the subclass hook is moved onto the UI
                // thread.
                runOnUiThread { serviceResponse(type, response) }
            }
        }
        // The callback object must exist before bindService, because onServiceConnected registers
        // it right away.
        isBindService = true
        bindService(Intent(this, KeepService::class.java), conn, Context.BIND_AUTO_CREATE)
    }

    private val conn: ServiceConnection = object : ServiceConnection {
        // onKeepServiceConnected runs only if registerCallBack succeeds; a RemoteException is
        // logged and the hook is skipped.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            serviceInput = IServiceInput.Stub.asInterface(service)
            try {
                serviceInput.registerCallBack(serviceCallback)
                onKeepServiceConnected()
            } catch (e: RemoteException) {
                LogUtils.error(e)
            }
        }

        // Attempts to unregister after the link drops; any RemoteException is caught and logged by
        // unregisterCallBack.
        override fun onServiceDisconnected(name: ComponentName) {
            unregisterCallBack()
        }
    }

    protected open fun onKeepServiceConnected() {

    }

    protected open fun serviceResponse(type: String, response: String) {
    }

    /**
     * Does nothing until a service connection has set serviceInput.
     */
    open fun unregisterCallBack() {
        if (this::serviceInput.isInitialized) {
            try {
                serviceInput.unregisterCallBack(serviceCallback)
            } catch (e: RemoteException) {
                LogUtils.error(e.message)
            }
        }
    }

    /**
     * Messages sent before the service connects are silently dropped; a RemoteException is logged,
     * not thrown.
     */
    open fun sendToService(type: String, message: String) {
        if (this::serviceInput.isInitialized) {
            try {
                serviceInput.inputService(type, message)
            } catch (e: RemoteException) {
                LogUtils.error(e.message)
            }
        }
    }
}
