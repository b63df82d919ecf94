/*
 * Runs a music-player device screen. Tabs pick the source, a grid of fifteen track cells picks a
 * track, and buttons, a play switch and vertical scrolling send code/value pairs through
 * deviceControl. Device values arrive either as one pair from the service or as a JSON map, and
 * both go to showDeviceParam. Track names are kept as a JSON map in the device's otherConfig:
 * showDeviceOtherConfig rebuilds the cells from it and refreshConfig writes renames back.
 * keyGridAdapter is lateinit and set in setViewLayout, so that must run before anything calls
 * notifyDataSetChanged on it.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.DeviceDetail
import com.ixrario.smart.dev.common.ConfigData
import com.ixrario.smart.dev.model.KeyCell
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.adapter.KeyGridAdapter
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.ui.widget.EditTextDialog
import com.ixrario.smart.dev.ui.widget.InputEditListener
import com.ixrario.smart.dev.utils.LogUtils
import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_music_player_127.*

class MusicPlayer127Activity : DeviceActivity() {

    var keyCells: ArrayList<KeyCell> = ArrayList()
    private lateinit var keyGridAdapter: KeyGridAdapter

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_music_player_127)
        operaTabs.addTab(operaTabs.newTab().setText("AUX"))
        operaTabs.addTab(operaTabs.newTab().setText("USB"))
        operaTabs.addTab(operaTabs.newTab().setText("蓝牙"))
        operaTabs.addTab(operaTabs.newTab().setText("FM"))
        operaTabs.addTab(operaTabs.newTab().setText("本地"))
        // Each cell's fv is its track number from 1 to 15, which a tap later sends with code 6.
        for (i in 1..15) {
            keyCells.add(KeyCell("曲目$i", i))
        }
        keyGridAdapter = KeyGridAdapter(this, keyCells)
        musicList.adapter = keyGridAdapter
        startKeepService()
    }

    override fun serviceResponse(type: String, response: String) {
        // Only messages whose type equals this device's "st-si" are handled; for example, st 12
        // and si 3 give "12-3".
        val fullCode = "${device!!.st.toString()}-${device!!.si.toString()}"
        if (type == fullCode) {
            val pv = gson.fromJson(response, ParamValue::class.java)
            if (pv != null)
                showDeviceParam(pv.fn, pv.fv)
        }
    }

    override fun showDeviceParamJson(paramJson: String) {
        // A null map is skipped, and so is any entry with a null value.
        val paramMap: HashMap<Int, Int>? = gson.fromJson(paramJson, ConfigData.paramType)
        if (paramMap != null) {
            for (pc in paramMap.keys) {
                val fv = paramMap[pc]
                if (fv != null)
                    showDeviceParam(pc, fv)
            }
        }
    }

    override fun showDeviceOtherConfig(otherConfig: String) {
        keyCells.clear()
        val type = object : TypeToken<HashMap<Int, String>>() {}.type
        // musicNames is initialized here. Keys 1 to 15 that have no saved name fall back to the
        // default label, and any keys outside 1 to 15 are ignored.
        musicNames = gson.fromJson(otherConfig, type)
        for (i in 1..15) {
            if (musicNames.contains(i)) {
                val name = musicNames[i]!!
                keyCells.add(KeyCell(name, i))
            } else {
                val name = "曲目$i"
                keyCells.add(KeyCell(name, i))
            }
        }
        keyGridAdapter.notifyDataSetChanged()
    }


    override fun showDeviceDetail(detail: DeviceDetail) {

    }

    private var lightValue: Int = 0
    // Code 2 stores the volume base used by scrolling, and code 5 sets the play switch. All other
    // codes are ignored.
    private fun showDeviceParam(ck: Int, cv: Int) {
        when (ck) {
            2 -> {
                lightValue = cv
            }
            5 -> {
                playState.isChecked = (cv == 1)
            }
        }
    }

    // Direction buttons send code 3 with values 1 to 4, and the power buttons send code 1 with 1
    // for on and 0 for off.
    private val listener: View.OnClickListener = View.OnClickListener {
        when {
            it.id == topMenu.id -> deviceControl(3, 1)
            it.id == bottomMenu.id -> deviceControl(3, 2)
            it.id == leftMenu.id -> deviceControl(3, 3)
            it.id == rightMenu.id -> deviceControl(3, 4)
            it.id == powerOn.id -> deviceControl(1, 1)
            it.id == powerOff.id -> deviceControl(1, 0)
        }
    }

    override fun addViewListener() {
        playState.setOnCheckedChangeListener { btn, checked ->
            if (btn.isPressed)
                deviceControl(5, if (checked) 1 else 0)
        }
        musicList.setOnItemClickListener { adapterView, view, i, l ->
            val column = keyCells[i]
            deviceControl(6, column.fv)
        }
        musicList.setOnItemLongClickListener { adapterView, view, i, l ->
            EditTextDialog(this, "曲目名称", keyCells[i].name, "请输入曲目名称", object : InputEditListener {
                override fun onInputSure(value: String?) {
                    // Grid position i holds track number i + 1, so the saved key matches the
                    // cell's fv.
                    keyCells[i].name = value!!
                    refreshConfig(i + 1, value)
                    keyGridAdapter.notifyDataSetChanged()
                }

            }).show()
            true
        }
        powerOn.setOnClickListener(listener)
        powerOff.setOnClickListener(listener)
        topMenu.setOnClickListener(listener)
        bottomMenu.setOnClickListener(listener)
        leftMenu.setOnClickListener(listener)
        rightMenu.setOnClickListener(listener)
        menuPop.setOnClickListener(listener)
        menuCircle.setOnClickListener(listener)
        operaTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null)
                    // Tab position 0 to 4, in the order added (AUX, USB, 蓝牙, FM, 本地), is sent with
                    // code 4.
                    deviceControl(4, tab.position)
            }

        })
    }


    private lateinit var musicNames: HashMap<Int, String>
    private fun refreshConfig(cn: Int, cv: String) {
        // musicNames stays uninitialized until showDeviceOtherConfig has run, so a rename before
        // that starts a new map.
        if (!this::musicNames.isInitialized)
            musicNames = HashMap()
        musicNames[cn] = cv
        device.otherConfig = gson.toJson(musicNames)
        deviceEntityDao.saveInTx(device)
    }

    private var scrollValue: Int = 0
    override fun scrollY(upOrLeft: Boolean, distance: Float) {
        super.scrollY(upOrLeft, distance)
        if (dmHeight > 0) {
            // The offset is a percentage of dmHeight: a 500 px drag on a 2000 px height gives 25,
            // or -25 when upOrLeft is false. During the drag the result is only logged, not sent.
            scrollValue = (100 * (distance / dmHeight)).toInt()
            if (!upOrLeft)
                scrollValue = -scrollValue
            val volume = formatParamValue(lightValue + scrollValue, 0, 100)
            LogUtils.error(mTAG, "音量：$volume")
        }
    }

    override fun endScroll() {
        super.endScroll()
        // The offset from the last scroll is applied once, when the gesture ends. Resetting it
        // means a later gesture with no scroll sends nothing.
        if (scrollValue != 0) {
            lightValue = formatParamValue(lightValue + scrollValue, 0, 100)
            deviceControl(2, lightValue)
            toast("音量：$lightValue")
            scrollValue = 0
        }
    }

}
