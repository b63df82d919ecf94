/*
 * Edits a video matrix device's input and output numbers and keeps them in the device's stored
 * config JSON. showDeviceOtherConfig loads the saved "in" and "out" values into the others map and
 * the two labels. Each set row opens a SelectCountDialog, and the chosen number is then written
 * into others and saved at once through saveConfig.
 */
package com.ixrario.smart.dev.ui

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.base.DeviceActivity
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.ixrario.smart.dev.ui.widget.SelectCountDialog
import com.google.gson.reflect.TypeToken
import com.elvarel.frame.ui.widget.TextViewPlus

class VideoMatrixActivity : DeviceActivity() {

    /**
     * Holds the device's extra config. Only the "in" and "out" keys are edited here, and the whole
     * map is written back on save.
     */
    var others = HashMap<String, Int>()

    override fun setViewLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_video_matrix)
    }

    override fun addViewListener() {

        findViewById<RelativeLayout>(R.id.videoInSet).setOnClickListener(listener)

        findViewById<RelativeLayout>(R.id.videoOutSet).setOnClickListener(listener)
    }

    override fun showDeviceOtherConfig(mapJson: String) {
        // This replaces the map wholesale, so any other keys in the stored JSON are kept and saved
        // again later.
        others = gson.fromJson(mapJson, object : TypeToken<java.util.HashMap<String, Int>>() {}.type)
        others["in"]?.let {
            // Loaded values are shown as decimal text, while picks from the dialog show the hex
            // string the dialog supplies.
            findViewById<TextViewPlus>(R.id.videoIn).setText(it.toString())
        }
        others["out"]?.let {
            findViewById<TextViewPlus>(R.id.videoOut).setText(it.toString())
        }
    }

    private val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                findViewById<RelativeLayout>(R.id.videoInSet).id -> {
                    SelectCountDialog(this@VideoMatrixActivity, object : HexPickListener {
                        override fun onHexPick(number: Int, hex: String?) {
                            findViewById<TextViewPlus>(R.id.videoIn).setText(hex)
                            // If no config was loaded first, the map is still empty, so the save
                            // holds only the keys picked so far.
                            others["in"] = number
                            saveConfig()
                        }
                    }).show()
                }
                findViewById<RelativeLayout>(R.id.videoOutSet).id -> {
                    SelectCountDialog(this@VideoMatrixActivity, object : HexPickListener {
                        override fun onHexPick(number: Int, hex: String?) {
                            findViewById<TextViewPlus>(R.id.videoOut).setText(hex)
                            others["out"] = number
                            saveConfig()
                        }
                    }).show()
                }
            }
        }
    }

    /**
     * Serialises the whole map into the device entity's otherConfig and persists that entity with
     * saveInTx.
     */
    internal fun saveConfig() {
        device.otherConfig = gson.toJson(others)
        deviceEntityDao.saveInTx(device)
    }
}
