/*
 * Shows the user's home list screen: a navigation drawer holding a menu fragment, a searchable,
 * pull-to-refresh list of HomeBean items, and an app-update flow. The list is fetched with the
 * stored user token and the keyword in key, and results come back through onApiResponseSuccess and
 * onApiResponseError, which switch on the tags "list", "check" and "version". A version check runs
 * at startup, after the phone-state permission step on Android 6.0 and above, or on demand from
 * the menu. A newer version opens an update dialog; confirming it binds DownloadService, whose
 * progress callbacks drive the download dialog and then open the finished file through the
 * FileProvider. Two back presses within two seconds exit the app.
 */
package com.ixrario.smart.dev.ui

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixrario.smart.dev.MyApplication
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.RetrofitUtils
import com.ixrario.smart.dev.api.request.ApkView
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.model.VersionInfo
import com.ixrario.smart.dev.ui.adapter.HomeListAdapter
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.fragment.LeftMenuFragment
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.listener.DialogConfirmListener
import com.elvarel.frame.listener.ListItemListener
import com.elvarel.frame.listener.RecyclerViewItemListener
import com.elvarel.frame.service.DownloadService
import com.elvarel.frame.ui.recycleview.VerticalDecoration
import com.elvarel.frame.ui.widget.ConfirmDialog
import com.elvarel.frame.ui.widget.DownloadDialog
import com.elvarel.frame.ui.widget.SlipLoadLayout
import com.elvarel.frame.ui.widget.UpdateAppDialog
import com.elvarel.frame.utils.CommonUtils
import com.elvarel.frame.utils.FileUtils
import com.tencent.bugly.crashreport.CrashReport

import java.io.File

import kotlinx.android.synthetic.main.activity_home_list.*

class HomeListActivity : BaseActivity() {
    // Time of the last back press; starting at 0 means the first press always falls outside the
    // two-second window checked in onKeyDown.
    private var mExitTime: Long = 0// 双击关闭应用 按键 对应的时间

    // Assigned in setLayout; it links the drawer with the toolbar's navigation button.
    private lateinit var mActionBarDrawerToggle: ActionBarDrawerToggle

    // Shared click handler; only the navIcon id is matched, which opens HomeNewActivity, and any
    // other id does nothing.
    private val listener = View.OnClickListener { view ->
        when (view.id) {
            navIcon.id -> startActivity(Intent(this, HomeNewActivity::class.java))
        }
    }

    // homeListAdapter must be assigned here before addViewListener sets its item listener, or the
    // lateinit access throws.
    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_home_list)
        // 设置toggle对象
        this.mActionBarDrawerToggle = ActionBarDrawerToggle(this, drawer, toolBar, R.string.curtain_open, R.string.curtain_close)
        // Makes the toggle icon match the drawer's current open or closed state.
        this.mActionBarDrawerToggle.syncState()
        //设置抽屉监听事件
        drawer.addDrawerListener(this.mActionBarDrawerToggle)

        // The fragment is a field, so the instance added to the leftMenu container is the same one
        // that receives the menu listener below.
        supportFragmentManager.beginTransaction()
                .add(leftMenu.id, leftMenuFragment)
                .commit()
        // Every tap closes the drawer first; "version" runs a manual check under tag "check", so a
        // toast appears when the app is already current, "exit" asks to log out, and other tags
        // only close the drawer.
        leftMenuFragment.onMenuItemListener = object : ListItemListener<String> {// 菜单点击事件分发
            override fun onItemMenuClick(tag: String, position: Int, value: String) {
                drawer.closeDrawer(Gravity.LEFT)
                when (tag) {
                    "version" -> checkVersion("check")
                    "exit" -> showExitDialog()
                }
            }
        }
        // The adapter is given homeData itself; responses later clear and refill that same list
        // and call notifyDataSetChanged, so homeData must not be reassigned.
        homeListAdapter = HomeListAdapter(this, homeData)
        recyclerView.adapter = homeListAdapter
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // 4dp converted to pixels is used as the spacing between rows.
        recyclerView.addItemDecoration(VerticalDecoration(CommonUtils.dp2px(this, 4f)))
    }

    // Reads a string from the application's manifest meta-data; returns "" when the key is absent
    // or the package lookup throws NameNotFoundException. Used for the TAG value in the version
    // request.
    private fun getMetaData(key: String): String {
        var value = ""
        try {
            val appInfo = this.packageManager
                    .getApplicationInfo(this.packageName, PackageManager.GET_META_DATA)
            val str = appInfo.metaData.getString(key)
            if (str != null) value = str
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.error(mTAG, e)
        }
        return value
    }

    /**
     * 退出应用dialog
     */
    private fun showExitDialog(){
        // Confirming removes the token and cached home info, opens LoginActivity and then clears
        // the activity stack; declining does nothing.
        val dialog = ConfirmDialog(this, "是否退出当前账号？", object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (result) {
                    SPUtils.getInstance()?.removeKey("user_token")
                    SPUtils.getInstance()?.removeKey("home_info")
                    this@HomeListActivity.startActivity(Intent(this@HomeListActivity, LoginActivity::class.java))//跳转登录页
                    MyApplication.instance?.clearStackActivity() //销毁其他Activity
                }
            }
        })
        dialog.show()
    }
    //------------------------------------------------------------------------------------------------

    private val homeData= ArrayList<HomeBean>()
    private val leftMenuFragment = LeftMenuFragment()

    private lateinit var homeListAdapter: HomeListAdapter
    // Request code used for the phone-state permission request.
    private val requestPermission1 = 1
    private val permissions1 = arrayOf(
            android.Manifest.permission.READ_PHONE_STATE)// 要申请的权限

    // Last searched keyword, starting empty; onResume and pull-to-refresh reuse it so they reload
    // the same filtered list.
    private var key= ""

    override fun showInitData() {
        // The extra defaults to true, so only an explicit false opens SetPassActivity on top of
        // this screen.
        val response = intent.getBooleanExtra("extra", true)
        if(!response) startActivity(Intent(this, SetPassActivity::class.java))

        // On 6.0 and above the version check is deferred to the permission flow rather than run
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            checkPermissions() // android 6.0 以上需动态申请权限
        else
            checkVersion("version")
    }

    /**
     * 获取版本信息接口
     */
    private fun checkVersion(tag: String) {
        val token = SPUtils.getInstance()?.getString("user_token")
        // With no stored token, null is passed to enqueueCall in place of a call.
        val response =
            if(token != null)
                // The request carries the package name, the manifest TAG meta-data, a platform
                // string, the device brand and the model.
                RetrofitUtils.dataApi.getLastVersion(token, ApkView(
                    CommonUtils.getPackageName(this@HomeListActivity),
                    getMetaData("TAG"),
                    "Android",
                    Build.BRAND,
                    Build.MODEL))
            else null
        // The tag is "version" for startup checks and "check" for the menu; onApiResponseSuccess
        // uses it to decide whether an ignored version is honoured and whether to toast.
        enqueueCall(response, tag)
    }

    override fun onResume() {
        super.onResume()
        // Reloads whenever the screen returns to the foreground, for example after
        // HomeInfoActivity, using the current keyword.
        getHomeList(key)
    }

    override fun addViewListener() {
        navIcon.setOnClickListener(listener)//添加导航按钮的监听事件

        keyWord.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(view: TextView?, action: Int, event: KeyEvent?): Boolean {
                if(action == EditorInfo.IME_ACTION_SEARCH){
                    CommonUtils.hideSoftInput(this@HomeListActivity, keyWord)
                    // An empty field becomes ""; the result is kept in key for later refreshes.
                    key = if(TextUtils.isEmpty(keyWord.text)) "" else keyWord.text.toString()
                    getHomeList(key)
                    // Returning true consumes the search action; any other action returns false so
                    // default handling applies.
                    return true
                }
                return false
            }
        })


        slipLoadLayout.setOnRefreshListener(object :SlipLoadLayout.OnRefreshListener{
            override fun onRefreshing() {
                getHomeList(key)
            }

            // Loading more does nothing; every refresh replaces the whole list.
            override fun onLoadingMore() {}
        })
        homeListAdapter.recyclerViewItemListener = object : RecyclerViewItemListener<HomeBean> {// recycleView item点击事件监听
            override fun onItemClick(position: Int, value: HomeBean) {
                // The tapped item is cached as JSON under "home_info" and also passed in the
                // intent extra.
                SPUtils.getInstance()?.setJsonInfo("home_info", value)
                startActivity(Intent(this@HomeListActivity, HomeInfoActivity::class.java).putExtra("extra", value))
            }
            override fun onItemMenuClick(tag: String, position: Int, value: HomeBean) {
            }
            override fun onItemMove(data: ArrayList<HomeBean>) {
                super.onItemMove(data)
            }
        }
    }

    /**
     * 家庭列表
     */
    private fun getHomeList(text: String){
        val token = SPUtils.getInstance()?.getString("user_token")
        val body = mapOf("text" to text)

        val response =
            if(token != null)
                // The list comes from debugApi, while the version check uses dataApi.
                RetrofitUtils.debugApi.getHomeList(token, body)
            else null
        enqueueCall(response, "list")
    }

    override fun onApiResponseSuccess(tag: String?, data: JsonElement?, code: Int, msg: String?) {
        dismissLoading()
        when(tag){
            "list" ->{
                // The old items are cleared before parsing, so a null parse leaves the list empty
                // rather than stale.
                homeData.clear()
                slipLoadLayout.onLoadingComplete(true)
                val type = object : TypeToken<ArrayList<HomeBean>>(){}.type
                val list = gson.fromJson<ArrayList<HomeBean>>(data, type)
                if(list != null) homeData.addAll(list)
                homeListAdapter.notifyDataSetChanged()
                // An empty result sets loading state 2 and drops the cached home_info; otherwise
                // state 3 is set.
                if(homeData.isEmpty()) {
                    loadingView.setLoadingState(2)
                    SPUtils.getInstance()?.removeKey("home_info")
                } else {
                    loadingView.setLoadingState(3)
                }
            }
            "check", "version" -> {
                val info = gson.fromJson<VersionInfo>(data, VersionInfo::class.java)
                // Example: server code 12, installed 11. At startup ("version") the dialog appears
                // unless version_ignore holds 12; a manual "check" always shows it. With server
                // code 11, only "check" shows the up-to-date toast.
                if(info.versionCode > CommonUtils.getVersionCode(this)) {
                    // 当前版本小于服务端 检查是否忽略此版本
                    if("version" == tag){
                        if(SPUtils.getInstance()?.getInt("version_ignore") == info.versionCode) return // 已经忽略此版本号，取消弹出dialog
                        showUpdateDialog(info)
                    } else {
                        // 手动检查更新时直接弹出dialog
                        if ("check" == tag) showUpdateDialog(info)
                    }
                } else{
                    if("check" == tag) toast("已是最新版本")
                }
            }
        }
    }

    /**
     * 下载文件
     */
    private lateinit var downloadDialog: DownloadDialog
    // Assigned only once the service connects, which is why the dialog's cancel branch checks
    // isInitialized.
    private lateinit var downloadService: DownloadService
    // True only while a bind succeeded and has not been released, so onProgressDone unbinds once.
    private var isDownloadService = false

    private var conn: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadService = (service as DownloadService.DownloadBinder).getService()
            // Keeps the ServiceConnection, because inside the listener below this refers to the
            // listener.
            val connection = this
            // 接口回调，下载进度监听
            downloadService.setOnProgressListener(object : DownloadService.OnProgressListener {
                override fun onProgress(fraction: Float) {
                    if(this@HomeListActivity::downloadDialog.isInitialized){
                        // The fraction times 100 is truncated to an int, so 0.375 becomes 37.
                        downloadDialog.setProgress((fraction * 100).toInt())
                    }
                }

                // On completion the service is unbound, the dialog is updated only if it is still
                // showing (background download may have hidden it), and the file is opened either
                // way.
                override fun onProgressDone(downloadFile: File) {
                    if (isDownloadService) {
                        applicationContext.unbindService(connection)
                        isDownloadService = false
                    }
                    if(this@HomeListActivity::downloadDialog.isInitialized && downloadDialog.isShowing){
                        downloadDialog.setProgress(100)//设置下载完成状态及进度
                        downloadDialog.setDownloadFile(downloadFile)
                        downloadDialog.dismiss()
                    }
                    // The authority must match a FileProvider declared in the manifest, or
                    // getUriForFile throws.
                    val uri = FileProvider.getUriForFile(this@HomeListActivity, "com.ixrario.smart.dev.fileprovider", downloadFile)
                    FileUtils.openFile(this@HomeListActivity, downloadFile, uri)
                }
            })
        }
        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    /**
     * 下载Dialog
     */
    private fun downLoadApk(url: String){
        // A true result expects value to be the downloaded File and casts it; false cancels the
        // service if it has connected.
        downloadDialog = DownloadDialog(this, "下载中", "后台下载", "取消", object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if(result){// 打开文件
                    val uri = FileProvider.getUriForFile(this@HomeListActivity, "com.ixrario.smart.dev.fileprovider", value as File)
                    FileUtils.openFile(this@HomeListActivity, value, uri)
                } else {// 取消下载
                    if (this@HomeListActivity::downloadService.isInitialized) {
                        downloadService.cancelService()
                    }
                }
            }
        })
        downloadDialog.show()
        // The dialog is created and shown before binding, so progress callbacks find it
        // initialized.
        bindDownloadService(url, "gt-dev.apk")
    }

    private fun bindDownloadService(apkUrl: String, fileName: String) {
        val intent = Intent(this, DownloadService::class.java)
        intent.putExtra("download_url", apkUrl)
        intent.putExtra("download_filename", fileName)
        // bindService returns whether binding started; the flag lets onProgressDone unbind only in
        // that case.
        isDownloadService = applicationContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)
    }

    /**
     * 更新Dialog
     */
    private fun showUpdateDialog(version: VersionInfo){
        // Confirming downloads from version.url when it is not null; declining a forced update
        // exits the app, otherwise the versionCode is stored under version_ignore so startup
        // checks skip it until a higher code arrives.
        val dialog = UpdateAppDialog(this, version.versionName, version.versionLog, version.forceUpdate, object : DialogConfirmListener {
            override fun onDialogConfirm(result: Boolean, value: Any?) {
                if (result) {// 下载文件
                    if(version.url != null){
                        downLoadApk(version.url!!)
                    }
                } else {
                    if (version.forceUpdate) {// 强制更新直接退出
                        MyApplication.instance?.exitApplication()//所有界面销毁,应用退出
                    } else {
                        SPUtils.getInstance()?.setInt("version_ignore", version.versionCode)
                    }
                }
            }
        })
        dialog.show()
    }

    // Only "list" failures are handled here: the list is cleared and loading state 4 is set;
    // version-check failures get only the base handling and dismissLoading.
    override fun onApiResponseError(tag: String?, code: Int, msg: String?) {
        super.onApiResponseError(tag, code, msg)
        dismissLoading()
        when(tag){
            "list"->{
                homeData.clear()
                slipLoadLayout.onLoadingComplete(true)
                homeListAdapter.notifyDataSetChanged()
                loadingView.setLoadingState(4)
            }
        }
    }

    /**
     * 版本更新权限
     */
    @TargetApi(23)
    private fun checkPermissions() {
        // checkNeedsPermission returns the permissions not yet granted; the !! throws if it
        // returns null.
        val needsPermissions = checkNeedsPermission(permissions1)!!
        if (needsPermissions.isNotEmpty()) {// 权限未开启
            // When a request is made, startup continues in onRequestPermissionsResult.
            requestPermissions(needsPermissions, requestPermission1)
        } else {// 全部授权
            startKeepService()
            checkVersion("version")
            // Bugly sdk初始化
            CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        }
    }

    // Grant results are not read, so the keep service, version check and crash-report setup run
    // whatever the user chose.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        startKeepService()
        checkVersion("version")
        // Bugly sdk初始化
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a first press at time t shows the toast; a second press at t+1500 exits,
            // while one at t+2500 shows the toast again and restarts the window.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                toast(R.string.press_again_to_exit)
                mExitTime = System.currentTimeMillis()
            } else {
                MyApplication.instance?.exitApplication()
            }
            // Back is always consumed, so the default back handling never runs.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
