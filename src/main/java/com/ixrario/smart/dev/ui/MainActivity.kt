/*
 * Hosts the home screen: a bottom menu of radio buttons swaps three lazily created fragments in
 * one content area, and a shared HomeVModel carries weather and device updates to them. On setup
 * it starts the keep service, and once connected sends the saved home info to it; device messages
 * coming back are forwarded to the view model. Weather is fetched through Retrofit at most once
 * per hour and otherwise read from SPUtils. Back must be pressed twice within two seconds to exit.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.CompoundButton
import android.widget.RadioButton
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import com.ixrario.smart.dev.MyApplication
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.WeatherApi
import com.ixrario.smart.dev.api.request.HomeBean
import com.ixrario.smart.dev.api.response.HomeInfo
import com.ixrario.smart.dev.api.response.WeatherJson
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.ixrario.smart.dev.ui.fragment.MineFragment
import com.ixrario.smart.dev.ui.fragment.StoreFragment
import com.ixrario.smart.dev.ui.fragment.TimeFragment
import com.ixrario.smart.dev.ui.vmodel.HomeVModel
import com.ixrario.smart.dev.utils.LogUtils
import com.ixrario.smart.dev.utils.SPUtils
import com.google.gson.GsonBuilder
import com.elvarel.frame.utils.StatusBarUtils
import kotlinx.android.synthetic.main.activity_main.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.math.abs

/**
 * 主页
 */
class MainActivity : BaseActivity() {

    /**
     * Holds the four menu buttons, so the checked listener can uncheck every button except the one
     * just checked.
     */
    private lateinit var menuRadios: List<RadioButton>
    /**
     * Each fragment stays null until its menu item is first checked, then is kept and only hidden
     * or shown.
     */
    var storeFragment: StoreFragment? = null
    var mineFragment: MineFragment? = null
    var timeFragment: TimeFragment? = null

    private lateinit var homeVModel: HomeVModel

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_main)
        StatusBarUtils.translucentStatusBar(this)
        menuRadios = listOf(
            menuStore,menuRoom,menuTime,menuMine
        )
        // Scoped to this activity, so fragments that read it from the activity see the weather and
        // device values posted here.
        homeVModel = ViewModelProvider(this).get(HomeVModel::class.java)
        startKeepService()
        // With no saved home info, the home list screen opens over this one.
        if (SPUtils.getInstance().getJsonInfo("home_info",HomeBean::class.java)==null){
            startActivity(Intent(this,HomeListActivity::class.java))
        }
    }

    /**
     * Only types containing "-" reach deviceRefresh, and the response text is dropped.
     */
    override fun serviceResponse(type: String, response: String) {
        if (type.contains("-")) {
            homeVModel.deviceRefresh.postValue(type)
        }
    }

    /**
     * Runs on each service connection and sends nothing when no home info is saved.
     */
    override fun onKeepServiceConnected() {
        val home = SPUtils.getInstance()
            .getJsonInfo("home_info", HomeInfo::class.java)
        home?.apply {
            sendToService(
                "mq_topic",
                gson.toJson(this)
            )
        }
    }

    override fun showInitData() {
        // Defaults to true, so only a launch that passes false opens the set-password screen.
        val extra = intent.getBooleanExtra("extra", true)
        if (!extra){
            startActivity(Intent(this,SetPassActivity::class.java))
        }
        val home = SPUtils.getInstance().getJsonInfo("home_info", HomeBean::class.java)
        if (home != null) {
            // Strips "市" from the saved city before the query, and with no saved home an empty
            // city is sent.
            refreshCityWeather(home.city.replace("市", ""))
        }else{
            refreshCityWeather("")
        }

    }

    /**
     * Hides every fragment created so far and skips the null ones, so only the selected fragment
     * is visible after the show call.
     */
    private fun hideFragment(fts: FragmentTransaction) {
        storeFragment?.let { fts.hide(it) }
        mineFragment?.let { fts.hide(it) }
        timeFragment?.let { fts.hide(it) }
    }

    override fun addViewListener() {
        menuStore.setOnCheckedChangeListener(radioListener)
        menuRoom.setOnCheckedChangeListener(radioListener)
        menuTime.setOnCheckedChangeListener(radioListener)
        menuMine.setOnCheckedChangeListener(radioListener)
        menuMic.setOnClickListener {
        }
        // Checking this button here fires the listener, which shows the store fragment at startup.
        menuStore.isChecked = true
    }

    /**
     * Unchecking the other buttons fires this listener again with isChecked false, and those calls
     * do nothing.
     */
    private val radioListener = CompoundButton.OnCheckedChangeListener { btn, isChecked ->
        if (isChecked) {
            menuRadios.forEach {
                if (it.id != btn.id) {
                    it.isChecked = false
                }
            }
            val transaction = supportFragmentManager.beginTransaction()
            hideFragment(transaction)
            // On the first pick a fragment is added with its tag and then shown, in the same
            // transaction that hid the others.
            when (btn.id) {
                menuStore.id -> {
                    if (storeFragment == null) {
                        storeFragment = StoreFragment()
                        transaction.add(
                            R.id.mainContent,
                            storeFragment!!,
                            "store"
                        )
                    }
                    transaction.show(storeFragment!!).commit()
                }
                menuTime.id -> {
                    if (timeFragment == null) {
                        timeFragment = TimeFragment()
                        transaction.add(
                            R.id.mainContent,
                            timeFragment!!,
                            "time"
                        )
                    }
                    transaction.show(timeFragment!!).commit()
                }
                menuMine.id -> {
                    if (mineFragment == null) {
                        mineFragment = MineFragment()
                        transaction.add(
                            R.id.mainContent,
                            mineFragment!!,
                            "mine"
                        )
                    }
                    transaction.show(mineFragment!!).commit()
                }
                else -> {
                }
            }
        }
    }

    private fun refreshCityWeather(city: String) {
        val long = SPUtils.getInstance().getLong("wea_time")
        // The window is 1000*60*60 = 3,600,000 ms; for example, a fetch 30 minutes ago (1,800,000
        // ms) posts the cached wea_info instead. abs makes a stored time in the future count by
        // its distance too.
        if (abs(System.currentTimeMillis() - long) > 1000 * 60 * 60) {
            WeatherApi.getWeatherService().getWeatherInfo(
                mapOf(
                    "city" to city,
                    "appid" to "YOUR_APP_ID",
                    "appsecret" to "YOUR_APP_SECRET",
                    "version" to "v6"
                )
            ).enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    // wea_time is not updated on this path, so the next call tries the network
                    // again.
                    if (!response.isSuccessful || response.body() == null) {
                        LogUtils.error(response.code().toString())
                        return
                    }
                    val gson = GsonBuilder().create()
                    LogUtils.error(gson.toJson(response.body()))
                    // The body comes back untyped, so it is turned back into JSON and parsed into
                    // WeatherJson.
                    val weatherJson =
                        gson.fromJson(gson.toJson(response.body()), WeatherJson::class.java)
                    // The time and the data are saved before posting, so the next call within the
                    // hour reads this result.
                    SPUtils.getInstance().setLong("wea_time", System.currentTimeMillis())
                    SPUtils.getInstance().setJsonInfo("wea_info", weatherJson)
                    homeVModel.weatherRefresh.postValue(weatherJson)
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    LogUtils.error(t.message)
                }
            })
        } else {
            // Posts null if nothing was ever saved under wea_info.
            homeVModel.weatherRefresh.postValue(
                SPUtils.getInstance()
                    .getJsonInfo("wea_info", WeatherJson::class.java)
            )
        }
    }

    /**
     * Time of the last back press that showed the exit toast.
     */
    private var mExitTime: Long = 0

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second press within 2000 ms exits; for example, a press 1500 ms after the toast
            // exits, while one at 2500 ms shows the toast again and restarts the window.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                toast(R.string.press_again_to_exit)
                mExitTime = System.currentTimeMillis()
            } else {
                MyApplication.instance?.exitApplication()
            }
            // Back is always consumed here, so the default back handling never runs.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

}
