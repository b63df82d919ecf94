/*
 * Shows and edits one security module passed in by the launching screen. setLayout reads the
 * SecurityItem from the intent, showInitData requests its details under the tag "info", and
 * onApiResponseSuccess fills the defence and device radio groups and the task label from the
 * reply. User taps on those radio buttons send SecuritySet requests tagged "set", and the reply
 * message is only toasted. The task button opens SecuritySceneActivity with the current task JSON,
 * and an OK result is written back into info and sent as a "task" SecuritySet.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.response.SecurityInfo
import com.ixrario.smart.dev.api.response.SecurityItem
import com.ixrario.smart.dev.api.response.SecuritySet
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.TextViewPlus

class SecurityInfoActivity : BaseActivity() {

    /**
     * Request code for SecuritySceneActivity, matched again in onActivityResult.
     */
    private val getTask = 1
    /**
     * Filled only by the "info" reply and uninitialized until then, so any code that reads it must
     * run after that reply.
     */
    private lateinit var info: SecurityInfo
    private lateinit var security: SecurityItem

    private var listener = View.OnClickListener { v ->
        when (v.id) {
        }
    }


    override fun setLayout(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_security_info)
        // The caller must put a SecurityItem under "extra", as SecurityListActivity does; a
        // missing extra throws here.
        security = intent.getParcelableExtra<Parcelable>("extra")!! as SecurityItem
        setNavTitle(security.modelName, true)
    }

    override fun showInitData() {

        val call = RetrofitUtils.homeApi.getSecurityInfo(SPUtils.getInstance().getString("user_token")!!, security.id!!)
        enqueueCall(call, "info")
    }


    fun onViewClick(view: View) {
        when (view.id) {
            R.id.setTask -> {
                // Ignores taps that come before the "info" reply, so onActivityResult only runs
                // once info is set.
                if (!::info.isInitialized) return
                val intent = Intent(this, SecuritySceneActivity::class.java)
                startActivityForResult(intent.putExtra("extra", info.taskJson), getTask)
            }
        }
    }


    override fun addViewListener() {
        findViewById<RadioGroup>(R.id.defenceState).setOnCheckedChangeListener { group, checkedId ->

            val radioButton = findViewById<RadioButton>(checkedId)
            // isPressed is true only for a user touch, so the isChecked changes made while
            // applying the "info" reply do not send a request back.
            if (radioButton.isPressed) {
                when (checkedId) {
                    R.id.open -> {// 警戒－开启
                        setSecurity(SecuritySet(security.id!!, "defence", 1, "", ""))
                    }
                    R.id.close -> {// 警戒－关闭
                        setSecurity(SecuritySet(security.id!!, "defence", 0, "", ""))
                    }
                }
            }
        }
        findViewById<RadioGroup>(R.id.deviceState).setOnCheckedChangeListener { group, checkedId ->

            val radioButton = findViewById<RadioButton>(checkedId)
            if (radioButton.isPressed) {
                when (checkedId) {
                    R.id.enable -> {// 警戒－有效
                        // Device state codes run opposite to the labels: enable sends 0 and
                        // disable sends 1, which matches the check of info.state == 1 in the reply
                        // handler.
                        setSecurity(SecuritySet(security.id!!, "state", 0, "", ""))
                    }
                    R.id.disable -> {// 警戒－无效
                        setSecurity(SecuritySet(security.id!!, "state", 1, "", ""))
                    }
                }
            }
        }
    }

    private fun setSecurity(set: SecuritySet) {

        val call = RetrofitUtils.homeApi.setSecurity(SPUtils.getInstance().getString("user_token")!!, set)
        enqueueCall(call, "set")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        val apiTag = tag ?: return
        when (apiTag) {
            "info" -> {
                info = gson.fromJson<SecurityInfo>(data, SecurityInfo::class.java)
                if (info.defence == 1)
                    findViewById<RadioButton>(R.id.open).isChecked = true
                else
                    findViewById<RadioButton>(R.id.close).isChecked = true

                if (info.state == 1)
                    findViewById<RadioButton>(R.id.disable).isChecked = true
                else
                    findViewById<RadioButton>(R.id.enable).isChecked = true

                // The label changes only when a task exists; otherwise the layout's text stays.
                if (!TextUtils.isEmpty(info.taskJson))
                    findViewById<TextViewPlus>(R.id.taskState).text = "已设置"
            }
            "set" -> {
                toast(msg)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                getTask -> {
                    // Each extra replaces the stored value only when it is present, so a result
                    // without "cmd" keeps the earlier taskCmd.
                    data?.getStringExtra("result")?.let { info.taskJson = it }
                    data?.getStringExtra("cmd")?.let { info.taskCmd = it }
                    // An empty result JSON sends nothing and leaves the label as it is.
                    if (!TextUtils.isEmpty(info.taskJson)) {
                        setSecurity(SecuritySet(security.id!!, "task", 0, info.taskJson!!, info.taskCmd!!))
                        findViewById<TextViewPlus>(R.id.taskState).text = "已设置"
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
