/*
 * Profile page that shows the user's avatar and nickname and links to other screens. When the view
 * is created, it first shows the user JSON cached under "user_info", so the page is filled before
 * any network reply. Each onResume then requests fresh info with the stored token. On success the
 * raw JSON overwrites that cache and the view is redrawn. A single click listener dispatches on
 * view id: the avatar or nickname opens UserInfoActivity, and mineMenus opens CommonActivity.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.response.User
import com.ixrario.smart.dev.ui.CommonActivity
import com.ixrario.smart.dev.ui.UserInfoActivity
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.ui.widget.RoundImageView
import com.elvarel.frame.ui.widget.TextViewPlus

class MineFragment : BaseFragment() {

    /**
     * Ids are looked up through requireView on each click, so taps are only handled while the view
     * exists.
     */
    private val listener = object:View.OnClickListener{
        override fun onClick(v: View) {
            val vid = v.id
            if (vid == requireView().findViewById<RoundImageView>(R.id.userHeader).id ||
                    vid == requireView().findViewById<TextView>(R.id.userNick).id){
                startActivity(Intent(requireActivity(), UserInfoActivity::class.java))
            }else if (vid == requireView().findViewById<TextViewPlus>(R.id.mineRooms).id){
                return
            }else if (vid == requireView().findViewById<TextViewPlus>(R.id.mineMenus).id){
                startActivity(Intent(requireActivity(), CommonActivity::class.java))
            }
        }

    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextViewPlus>(R.id.mineRooms).setOnClickListener(listener)
        requireView().findViewById<TextViewPlus>(R.id.mineMenus).setOnClickListener(listener)
        requireView().findViewById<TextViewPlus>(R.id.mineAbout).setOnClickListener(listener)

        requireView().findViewById<RoundImageView>(R.id.userHeader).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.userNick).setOnClickListener(listener)

        // The cached JSON is rebuilt into a User here so the header and name show without waiting
        // for onResume's request.
        var userCache = SPUtils.getInstance()?.getString("user_info")
        if(!TextUtils.isEmpty(userCache)) {
            val user = gson.fromJson(userCache, User::class.java)
            showUserInfo(user)
        }
    }

    override fun onResume() {
        super.onResume()

        val userToken = SPUtils.getInstance()?.getString("user_token")
        // This runs on every resume, so edits made in UserInfoActivity appear on return; without a
        // token, enqueueCall gets null.
        enqueueCall(userToken?.let { RetrofitUtils.httpService?.getUserInfo(it) }, "info")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "info" -> {
                // The raw JSON text is stored so the next onViewCreated can decode it with gson
                // into a User.
                SPUtils.getInstance()?.setString("user_info", data?.toString())
                val user = gson.fromJson(data, User::class.java)
                showUserInfo(user)
            }

        }
    }


    private fun showUserInfo(user: User){
        Glide.with(this).load(user.header).apply(GlideUtils.loadHeaderOptions()).into(requireView().findViewById<RoundImageView>(R.id.userHeader))
        // A null or empty nickname shows a fixed prompt instead, so the label never keeps a name
        // from an earlier user.
        if(TextUtils.isEmpty(user.nickname)){
            requireView().findViewById<TextView>(R.id.userNick).setText("设置昵称")
        }else{
            requireView().findViewById<TextView>(R.id.userNick).setText(user.nickname)
        }
    }
}
