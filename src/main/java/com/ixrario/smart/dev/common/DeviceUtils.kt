/*
 * Decodes a device's st code (type = st / 10000, model = the middle two digits) to pick its screen
 * and its short type label, and to tell whether it has a power parameter. It reads the power state
 * from the JSON in paramJson, and getPowerControl uses checkDevicePower to build a command that
 * flips that state. The object also holds lookup tables for air-conditioner mode codes and sensor
 * parameter keys. It also holds an orange-to-white colour table that tempToRgbColor indexes by
 * temperature.
 */
package com.ixrario.smart.dev.common

import android.content.Context
import android.content.Intent
import android.graphics.Color
import com.ixrario.smart.db.entity.DeviceEntity
import com.ixrario.smart.dev.service.mq.ParamValue
import com.ixrario.smart.dev.ui.AirConditionerActivity
import com.ixrario.smart.dev.ui.AirMonitorActivity
import com.ixrario.smart.dev.ui.Curtain2Activity
import com.ixrario.smart.dev.ui.CurtainActivity
import com.ixrario.smart.dev.ui.DefDeviceActivity
import com.ixrario.smart.dev.ui.DoorLockActivity
import com.ixrario.smart.dev.ui.FilmPlayerActivity
import com.ixrario.smart.dev.ui.FreshAirActivity
import com.ixrario.smart.dev.ui.HeatingActivity
import com.ixrario.smart.dev.ui.KtvActivity
import com.ixrario.smart.dev.ui.KwhActivity
import com.ixrario.smart.dev.ui.Lamp2Activity
import com.ixrario.smart.dev.ui.Lamp3Activity
import com.ixrario.smart.dev.ui.Lamp4Activity
import com.ixrario.smart.dev.ui.Lamp5Activity
import com.ixrario.smart.dev.ui.Lamp6Activity
import com.ixrario.smart.dev.ui.LampActivity
import com.ixrario.smart.dev.ui.MusicPlayer127Activity
import com.ixrario.smart.dev.ui.MusicPlayerActivity
import com.ixrario.smart.dev.ui.PointSwitchActivity
import com.ixrario.smart.dev.ui.ProjectorActivity
import com.ixrario.smart.dev.ui.RollingActivity
import com.ixrario.smart.dev.ui.TvActivity
import com.ixrario.smart.dev.ui.VcdPlayerActivity
import com.ixrario.smart.dev.ui.VideoMatrixActivity
import com.google.gson.Gson

object DeviceUtils {
    /**
     * Forty-one colours running from orange to near-white; tempToRgbColor reads index temp / 5, so
     * the table covers temperatures 0 to 204.
     */
    private var rgbArray2 = arrayListOf("#ffaa4d",
        "#ffae54",
        "#ffb25b",
        "#ffb662",
        "#ffb969",
        "#ffbd6f",
        "#ffc076",
        "#ffc37c",
        "#ffc682",
        "#ffc987",
        "#ffcb8d",
        "#ffce92",
        "#ffd097",
        "#ffd39c",
        "#ffd5a1",
        "#ffd7a6",
        "#ffd9ab",
        "#ffdbaf",
        "#ffddb4",
        "#ffdfb8",
        "#ffe1bc",
        "#ffe2c0",
        "#ffe4c4",
        "#ffe5c8",
        "#ffe7cc",
        "#ffe8d0",
        "#ffead3",
        "#ffebd7",
        "#ffedda",
        "#ffeede",
        "#ffefe1",
        "#fff0e4",
        "#fff1e7",
        "#fff3ea",
        "#fff4ed",
        "#fff5f0",
        "#fff6f3",
        "#fff7f5",
        "#fff8f8",
        "#fff9fb",
        "#fff9fd")

    private var rgbArray10 = arrayListOf("#ffa54f",
        "#ffa957",
        "#ffad5e",
        "#ffb165",
        "#ffb46b",
        "#ffb872",
        "#ffbb78",
        "#ffbe7e",
        "#ffc184",
        "#ffc489",
        "#ffc78f",
        "#ffc994",
        "#ffcc99",
        "#ffce9f",
        "#ffd1a3",
        "#ffd3a8",
        "#ffd5ad",
        "#ffd7b1",
        "#ffd9b6",
        "#ffdbba",
        "#ffddbe",
        "#ffdfc2",
        "#ffe1c6",
        "#ffe3ca",
        "#ffe4ce",
        "#ffe6d2",
        "#ffe8d5",
        "#ffe9d9",
        "#ffebdc",
        "#ffece0",
        "#ffeee3",
        "#ffefe6",
        "#fff0e9",
        "#fff2ec",
        "#fff3ef",
        "#fff4f2",
        "#fff5f5",
        "#fff6f8",
        "#fff8fb",
        "#fff9fd",
        "#fef9ff")

    /**
     * Mode label to mode code; only codes 2 to 6 have entries, so the labels for codes 0 and 1 are
     * not found in this map.
     */
    val airModelFv: Map<String, Int> = mapOf("通风" to 2, "除湿" to 3,
        "自动" to 4, "地暖" to 5, "冷热一体" to 6)

    /**
     * Mode code 0 to 6 to its label; for codes 2 to 6 it is the exact reverse of airModelFv.
     */
    val airModelText: Map<Int, String> = mapOf(0 to "制冷", 1 to "制热",
        2 to "通风", 3 to "除湿", 4 to "自动", 5 to "地暖", 6 to "冷热一体")

    /**
     * Display label to sensor parameter key; two labels both lead to "co2", so the mapping cannot
     * be inverted one-to-one.
     */
    val rangeParam: Map<String, String> =
        mapOf("温度" to "temp", "湿度" to "humidity", "二氧化碳" to "co2", "CO2" to "co2",
            "PM2.5" to "pm25", "照度" to "light", "GPS" to "gps")

    /**
     * Returns false for types 6, 9 and 11 and true for any other type, including unknown ones;
     * e.g. st 60101 gives type 6, so false.
     */
    fun hasPowerParam(device: DeviceEntity): Boolean {
        val deviceType = device.st / 10000
        return when (deviceType) {
            6, 11, 9 -> false
            else -> true
        }
    }

    /**
     * Builds a command with fn = 1 whose fv inverts the current power reading: a device read as on
     * gets 0, one read as off or unreadable gets 1.
     */
    fun getPowerControl(device: DeviceEntity): ParamValue {
        val fv = if (checkDevicePower(device)) 0 else 1
        return ParamValue(device.st, device.si, 0, 0).apply { fn = 1; this.fv = fv }
    }

    /**
     * Only type 1 gets a specific label. Model 4 maps to "L5" and model 5 to "L4", matching the
     * screens getDeviceIntent opens. E.g. st 10405 gives 10405 / 100 = 104, minus 100 = model 4,
     * so "L5".
     */
    fun getTypeDesc(device: DeviceEntity): String {
        val deviceType = device.st / 10000
        // middle two digits of st: the model within the device type
        val model = device.st / 100 - deviceType * 100
        return when (deviceType) {
            1 -> {
                when (model) {
                    1 -> "L1"
                    2 -> "L2"
                    3 -> "L3"
                    4 -> "L5"
                    5 -> "L4"
                    6 -> "L6"
                    else -> "L0"
                }
            }
            else -> "OTHER"
        }
    }

    /**
     * True only when paramJson parses to a map whose key 1 holds 1. A null paramJson, a parse
     * exception, a null map, a missing key or any other value all end at false.
     */
    fun checkDevicePower(device: DeviceEntity): Boolean {
        device.paramJson?.let {
            try {
                val map: HashMap<Int, Int>? = Gson().fromJson(it, ConfigData.paramType)
                map?.get(1)?.let { power->
                    return power == 1
                }
                return false

            } catch (ex: Exception) {
            }
        }
        return false
    }

    /**
     * E.g. temp 100 gives index 20, "#ffdfb8", and temp 250 gives 50, past the end, so the last
     * colour is used. Integer division truncates toward zero, so -3 still lands on index 0 while
     * -5 gives -1 and falls back to the last colour.
     */
    fun tempToRgbColor(temp: Int): Int {
        return if (((temp / 5) in 0..(rgbArray2.size - 1))) {
            Color.parseColor(rgbArray2[temp / 5])
        } else {
            Color.parseColor(rgbArray2.last())
        }
    }

    /**
     * Every intent carries device.id under the "extra" key. Unmatched models fall to a per-type
     * default and unknown types to DefDeviceActivity. E.g. st 80305 gives type 8, model 3,
     * TvActivity.
     */
    fun getDeviceIntent(context: Context, device: DeviceEntity): Intent {
        val deviceType = device.st / 10000
        // middle two digits of st: the model within the device type
        val model = device.st / 100 - deviceType * 100
        return when (deviceType) {
            1 -> {
                when (model) {
                    2 -> Intent(context, Lamp2Activity::class.java).putExtra("extra", device.id)
                    3 -> Intent(context, Lamp3Activity::class.java).putExtra("extra", device.id)
                    // Models 4 and 5 open Lamp5Activity and Lamp4Activity respectively, in step
                    // with the labels from getTypeDesc.
                    4 -> Intent(context, Lamp5Activity::class.java).putExtra("extra", device.id)
                    5 -> Intent(context, Lamp4Activity::class.java).putExtra("extra", device.id)
                    6 -> Intent(context, Lamp6Activity::class.java).putExtra("extra", device.id)
                    else -> Intent(context, LampActivity::class.java).putExtra("extra", device.id)
                }
            }
            2 -> {
                when (model) {
                    3 -> Intent(context, RollingActivity::class.java).putExtra("extra", device.id)
                    4 -> Intent(context, Curtain2Activity::class.java).putExtra("extra", device.id)
                    else -> Intent(context, CurtainActivity::class.java).putExtra("extra", device.id)
                }

            }
            3 -> Intent(context, AirConditionerActivity::class.java).putExtra("extra", device.id)
            4 -> Intent(context, FreshAirActivity::class.java).putExtra("extra", device.id)
            5 -> Intent(context, HeatingActivity::class.java).putExtra("extra", device.id)
            6 -> Intent(context, AirMonitorActivity::class.java).putExtra("extra", device.id)
            7 -> {
                // Type 7 is split by exact st value rather than by model, so 70127 and 70129 open
                // MusicPlayer127Activity while e.g. 70128 opens MusicPlayerActivity.
                if (device.st == 70127 || device.st == 70129) {
                    Intent(context, MusicPlayer127Activity::class.java).putExtra("extra", device.id)
                } else {
                    Intent(context, MusicPlayerActivity::class.java).putExtra("extra", device.id)
                }

            }
            8 -> {
                when (model) {
                    1 -> Intent(context, ProjectorActivity::class.java).putExtra("extra", device.id)
                    2 -> Intent(context, FilmPlayerActivity::class.java).putExtra("extra", device.id)
                    3 -> Intent(context, TvActivity::class.java).putExtra("extra", device.id)
                    4 -> Intent(context, VcdPlayerActivity::class.java).putExtra("extra", device.id)
                    5 -> Intent(context, KtvActivity::class.java).putExtra("extra", device.id)
                    else -> Intent(context, FilmPlayerActivity::class.java).putExtra("extra",
                        device.id)
                }
            }
            9 -> Intent(context, PointSwitchActivity::class.java).putExtra("extra", device.id)
            10 -> {
                when (model) {
                    2 -> Intent(context, DoorLockActivity::class.java).putExtra("extra", device.id)
                    else -> Intent(context, DefDeviceActivity::class.java).putExtra("extra",
                        device.id)
                }
            }
            11 -> Intent(context, KwhActivity::class.java).putExtra("extra", device.id)
            12 -> Intent(context, VideoMatrixActivity::class.java).putExtra("extra", device.id)
            else -> Intent(context, DefDeviceActivity::class.java).putExtra("extra", device.id)
        }
    }

}
