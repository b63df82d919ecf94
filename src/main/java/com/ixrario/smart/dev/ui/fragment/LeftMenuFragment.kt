/*
 * Side menu that shows the user's avatar, name and the app version, and routes menu taps. A single
 * click listener compares the clicked view's id with the ids of the menu views. Exit and version
 * taps are reported to onMenuItemListener, which the host sets; the agreement row opens
 * WebActivity with a fixed title and URL; the avatar or mobile text opens UserInfoActivity. Each
 * onResume requests user info under the tag "info", and the success callback decodes a User and
 * redraws the header and name.
 */
package com.ixrario.smart.dev.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.response.User
import com.ixrario.smart.dev.ui.UserInfoActivity
import com.ixrario.smart.dev.ui.WebActivity
import com.ixrario.smart.dev.ui.base.BaseFragment
import com.ixrario.smart.dev.utils.GlideUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.ui.widget.RoundImageView
import com.elvarel.frame.utils.CommonUtils

class LeftMenuFragment : BaseFragment() {

    /**
     * The host must assign this before exit or version taps matter; while it is unassigned, the
     * isInitialized checks make those taps do nothing.
     */
    lateinit var onMenuItemListener:ListItemListener<String>

    /**
     * Ids are looked up through requireView on each click, so the listener only works while the
     * fragment's view exists.
     */
    private val listener = object:View.OnClickListener{
        override fun onClick(v: View) {
            val vid = v.id
            if(vid == requireView().findViewById<Button>(R.id.exitConfirm).id) {
                if (this@LeftMenuFragment::onMenuItemListener.isInitialized) {
                    // The string is the key the host switches on; the index and empty extra are
                    // passed along as they are.
                    onMenuItemListener.onItemMenuClick("exit", 0, "")
                }
            }else if (vid == requireView().findViewById<RelativeLayout>(R.id.updateVersion).id){
                if (this@LeftMenuFragment::onMenuItemListener.isInitialized) {
                    onMenuItemListener.onItemMenuClick("version", 1, "")
                }
            }else if (vid == requireView().findViewById<RelativeLayout>(R.id.agreement).id){
                // WebActivity receives the page title and address as the "title" and "url" extras.
                startActivity(Intent(requireContext(), WebActivity::class.java)
                        .putExtra("title", "隐私协议")
                        .putExtra("url", "http://docs.example:10000/h5/agreement_gtd.html"))
            }else if (vid == requireView().findViewById<RoundImageView>(R.id.userHeader).id||
                        vid == requireView().findViewById<TextView>(R.id.userMobile).id){
                startActivity(Intent(requireContext(), UserInfoActivity::class.java))
            }

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_left_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RoundImageView>(R.id.userHeader).setOnClickListener(listener)
        // Filled once from the installed package's version name, not from the server.
        requireView().findViewById<TextView>(R.id.version).text = CommonUtils.getVersionName(requireContext())
        requireView().findViewById<Button>(R.id.exitConfirm).setOnClickListener(listener)

        requireView().findViewById<RelativeLayout>(R.id.agreement).setOnClickListener(listener)
        requireView().findViewById<RelativeLayout>(R.id.updateVersion).setOnClickListener(listener)

        requireView().findViewById<RoundImageView>(R.id.userHeader).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.userMobile).setOnClickListener(listener)
    }

    override fun onResume() {
        super.onResume()

        val userToken = SPUtils.getInstance()?.getString("user_token")
        // This runs on every resume, so the menu refreshes after returning from UserInfoActivity;
        // without a stored token, let yields null and enqueueCall gets null.
        enqueueCall(userToken?.let { RetrofitUtils.debugApi?.getUserInfo(it) }, "info")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        when (tag) {
            "info" -> {
                // Decoded with the gson instance inherited from BaseFragment.
                val user = gson.fromJson(data, User::class.java)
                showUserInfo(user)
            }

        }
    }


    private fun showUserInfo(user: User){
        // Glide.with(this) ties the image request to this fragment's lifecycle.
        Glide.with(this).load(user.header).apply(GlideUtils.loadHeaderOptions()).into(requireView().findViewById<RoundImageView>(R.id.userHeader))
        // An empty nickname leaves the label's current text in place.
        if(!TextUtils.isEmpty(user.nickname)){
            requireView().findViewById<TextView>(R.id.userMobile).setText(user.nickname)
        }
    }
}
