/*
 * Shows the members of one home in a swipe list, and lets the user add or remove members through
 * the home API. The HomeInfo passed as the "extra" supplies the homeId. Each request is built with
 * the stored "user_token" and given to enqueueCall with a tag, "list", "add" or "remove", and the
 * response handlers below switch on that tag. Adding goes through InputEditActivity, whose
 * "result" extra holds the mobile number. Both add and remove end by fetching the list again, and
 * onResume also fetches it, including on return from the input screen.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.AddMember
import com.ixrario.smart.dev.api.response.HomeInfo
import com.ixrario.smart.dev.api.response.HomeMember
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.ui.adapter.MemberListAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.ui.recycleview.VerticalDecoration
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.LoadingView
import com.elvarel.frame.ui.widget.SlideRecyclerView
import com.elvarel.frame.utils.CommonUtils

class MemberListActivity : BaseActivity() {
    private lateinit var homeInfo: HomeInfo
    private val memberData= ArrayList<HomeMember>()
    private lateinit var memberListAdapter: MemberListAdapter
    /**
     * Request code for the input screen: it is passed to startActivityForResult and checked again
     * in onActivityResult.
     */
    private val getMobile = 1


    private val listener=object :View.OnClickListener{
        override fun onClick(v: View) {
            when(v.id){
                findViewById<ImageButton>(R.id.navIcon).id->{
                    startActivityForResult(Intent(this@MemberListActivity, InputEditActivity::class.java)
                        .putExtra("extra", InputExtra("添加成员", "请输入成员手机号", "")), getMobile)
                }
            }
        }
    }

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_slide_recycler)
        setNavTitle("分享",true)
        setNavIcon(R.mipmap.ic_add_nav,listener)
        // The "!!" throws if the activity is started without a HomeInfo extra, and homeInfo is
        // lateinit, so nothing may read it before setLayout has run.
        homeInfo=intent.getParcelableExtra<HomeInfo>("extra")!!
        memberListAdapter= MemberListAdapter(this,memberData)
        val slideRecycler=findViewById<SlideRecyclerView>(R.id.slideRecycler)
        slideRecycler.setAdapter(memberListAdapter)
        slideRecycler.setLayoutManager(LinearLayoutManager(this,RecyclerView.VERTICAL,false))
        slideRecycler.addItemDecoration(VerticalDecoration(CommonUtils.dp2px(this,4f)))
    }

    override fun onResume() {
        super.onResume()
        getMemberList()
    }

    override fun addViewListener() {
        memberListAdapter.recyclerViewItemListener = object :RecyclerViewItemListener<HomeMember>{
            // Only the "delete" menu tag is acted on; any other tag is ignored.
            override fun onItemMenuClick(tag: String, position: Int, value: HomeMember) {
                when(tag){
                    "delete"->{
                        removeHomeMember(value)
                    }
                }
            }
        }
    }

    private fun removeHomeMember(member: HomeMember) {
        ConfirmDialog(this,"是否删除该成员？",object :DialogConfirmListener{
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                // Nothing is sent unless the user confirms; a false result just closes the dialog.
                if (result){
                    showLoading()
                    // without a token the call stays null and is still handed on
                    val call=SPUtils.getInstance().getString("user_token")?.let {
                        RetrofitUtils.homeApi.removeMember(it,member.memberId)
                    }
                    enqueueCall(call,"remove")
                }
            }
        }).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val mobile = data?.getStringExtra("result")
        // All three checks must pass, so a cancelled input screen or a null data intent sends no
        // request and leaves the loading state untouched.
        if (resultCode == Activity.RESULT_OK && requestCode == getMobile && mobile != null) {
            val member = AddMember()
            member.homeId = homeInfo.homeId
            member.mobile = mobile
            showLoading()
            val call = SPUtils.getInstance().getString("user_token")?.let {
                RetrofitUtils.homeApi.addMember(it, member)
            }
            enqueueCall(call, "add")
        }
    }

    private fun getMemberList() {
        val call=SPUtils.getInstance()?.getString("user_token")?.let {
            RetrofitUtils.homeApi.getMemberList(it,homeInfo.homeId)
        }
        enqueueCall(call,"list")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        dismissLoading()
        when(tag){
            "list"->{
                // The list is cleared before parsing, so if the parse yields null the adapter
                // shows an empty list rather than stale members.
                memberData.clear()
                val token=object :TypeToken<ArrayList<HomeMember>>(){}.type
                val result=gson.fromJson<ArrayList<HomeMember>>(data,token)
                result?.let {
                    memberData.addAll(result)
                }
                memberListAdapter.notifyDataSetChanged()
                // An empty member list also removes the cached "home_info" key from SPUtils.
                if (memberData.isEmpty()){
                    findViewById<LoadingView>(R.id.loadingView).setLoadingState(2)
                    SPUtils.getInstance().removeKey("home_info")
                }else{
                    findViewById<LoadingView>(R.id.loadingView).setLoadingState(3)
                }
            }
            "remove","add"->{
                toast(msg)
                // The list is fetched again rather than edited locally, so what is shown matches
                // the server after a removal or an addition.
                getMemberList()
            }
        }
    }

    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        super.onApiResponseError(tag, code, msg)
        dismissLoading()
        // Only a failed "list" call empties the view; after a failed add or remove the loading is
        // dismissed and the current list stays.
        when(tag){
            "list"->{
                memberData.clear()
                memberListAdapter.notifyDataSetChanged()
                findViewById<LoadingView>(R.id.loadingView).setLoadingState(4)
            }
        }
    }

}
