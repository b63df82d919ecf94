/*
 * A base fragment that sends Retrofit calls and receives their results. enqueueCall hands each
 * call a RetrofitCallBack that points back to this fragment, and it keeps the call so onPause can
 * cancel it. Results come back through onResponseSuccess and onResponseError. Both drop a result
 * while the fragment is paused, then pass it on to the onApi* hooks that subclasses override. The
 * error path can also show a toast and, for code -9, send the user back to login. The class also
 * has helpers for role checks, status-bar margins and finding missing permissions.
 */
package com.ixrario.smart.dev.ui.base

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.ixrario.smart.dev.MyApplication
import com.ixrario.smart.dev.api.ResponseCallBack
import com.ixrario.smart.dev.api.RetrofitCallBack
import com.ixrario.smart.dev.api.response.HomeInfo
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.ui.LoginActivity
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import retrofit2.Call

/**
 * 抽象的Fragment基类，完成回调统一处理的抽象
 */
abstract class BaseFragment : Fragment(), ResponseCallBack {

    /**
     * Uses the runtime subclass name, so each subclass logs under its own tag.
     */
    protected val mTAG: String = javaClass.simpleName

    protected var gson: Gson = Gson()


    /**
     * 设置控件加偏移高度
     */
    open fun marginStateBarHeight(view: View) {
        //获取status_bar_height资源的ID
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusHeight = resources.getDimensionPixelSize(resourceId)
        // These params replace the view's existing layout params: width becomes match_parent,
        // height becomes wrap_content, and only a top margin equal to the status bar height is
        // kept.
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(0, statusHeight, 0, 0)
        view.layoutParams = params
    }

    /**
     * 检查用户角色
     */
    open fun checkUserRole(): Boolean {
        var result = false
        // Reads the "home_info" JSON stored in preferences. If it is missing, the method shows a
        // toast and returns false without checking any role.
        val homeInfo = SPUtils.getInstance().getJsonInfo("home_info", HomeInfo::class.java)
        if (homeInfo != null) {
            result = checkRole(homeInfo.role)
        } else {
            toast("房屋信息为空")
        }
        return result
    }

    /**
     * 检查用户角色
     */
    open fun checkRole(role: Int): Boolean {
        var result = false
        // A role passes only if it is listed in ConfigData.roleAuth. Every other value shows a
        // toast and returns false.
        if (ConfigData.roleAuth.contains(role)) {
            result = true
        } else {
            toast("无操作权限")
        }
        return result
    }

    /**
     * 接口成功回调，注意此处已经屏蔽暂停状态的回调
     */
    final override fun onResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        // isPause is true from onPause until the next onResume, so a late result is dropped
        // without any hook being called.
        if (isPause) return
        onApiResponseSuccess(tag, data, code, msg)
    }

    /**
     * 接口失败回调，注意此处已经屏蔽暂停状态的回调
     */
    final override fun onResponseError(tag: String?, code: Int, msg: String?) {
        // The message is logged before the pause check, so errors are still logged while paused.
        LogUtils.error(msg)
        if (isPause) return
        // A tag in errorIgnoreSet only hides the toast. The -9 handling and onApiResponseError
        // still run.
        if (!ConfigData.errorIgnoreSet.contains(tag)) {
            toast(msg)
        }
        // 登录失效，清除token并返回登录页
        if (code == -9) {
            SPUtils.getInstance()?.removeKey("user_token")
            startActivity(Intent(requireActivity(), LoginActivity::class.java))
            MyApplication.instance.clearStackActivity()
        }
        onApiResponseError(tag, code, msg)
    }

    /**
     * 成功回调，子类按需实现
     */
    open fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {

    }

    /**
     * 失败回调，子类按需实现
     */
    open fun onApiResponseError(tag: String?, code: Int, msg: String?) {

    }

    open fun toast(msg: String?) {
        // A null or empty message shows nothing. The toast is posted to the main looper so it can
        // be called from any thread, and requireContext runs only when the post executes.
        if (TextUtils.isEmpty(msg)) return
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Holds every call sent through enqueueCall since the last pause, so onPause can cancel them.
     */
    private val callArray = ArrayList<Call<Any>>()

    fun enqueueCall(call: Call<Any>?, tag: String) {
        if (call != null) {
            call.enqueue(RetrofitCallBack(tag, this))
            callArray.add(call)
        }
    }

    override fun onResume() {
        super.onResume()
        isPause = false
    }

    override fun onPause() {
        isPause = true
        for (call in callArray) {
            // Cancels only calls that have started and are not already cancelled.
            if (!call.isCanceled && call.isExecuted) {
                call.cancel()
            }
        }
        // Emptied on each pause, so the list never holds calls from an earlier session.
        callArray.clear()
        super.onPause()
    }

    /**
     * 是true表示fragment没有get焦点或者运行在后台，则不回调
     */
    private var isPause = false

    /**
     * 判断权限集合
     * permissions 权限数组
     * return 权限数组
     */
    open fun checkNeedsPermission(permissions: Array<String>): Array<String>? {
        // Collects the permissions that are not yet granted. If all are granted, the result is an
        // empty array, not null.
        val needRequestPermissionList: MutableList<String> = ArrayList()
        for (perm in permissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(perm)
            }
        }
        return needRequestPermissionList.toTypedArray()
    }

}
