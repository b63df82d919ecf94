/*
 * Gathers app-wide constants and lookup tables in one singleton: storage and extra keys, condition
 * and parameter tags, mode icon and panel layout maps, serial port option lists, Gson target
 * types, and default port and product lists. Callers read the members directly. The var members
 * and the ArrayList contents can change at runtime, and every reader then sees the change.
 */
package com.ixrario.smart.dev.common

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.ProductInfo
import com.ixrario.smart.dev.model.PortConfig
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object ConfigData {

    const val projectCode = "SH-COMPANY"
    const val agreementUrl = "http://app.example:10000/h5/agreement_gtd.html"

    const val FLAG = "flag"
    const val EXTRA = "extra"
    const val HAS_RUN = "has_run"
    const val RESULT = "result"

    const val ROOM_UPLOAD = "room_upload"
    const val ROOM_CHANGE = "room_change"
    const val DEVICE_UPLOAD = "device_upload"
    const val DEVICE_CHANGE = "device_change"

    const val LEVEL_HIGH = 1
    const val LEVEL_NORMAL = 2
    const val LEVEL_LOW = 3

    const val ICON_ = "icon_"
    const val EQ = "eq"
    const val ABOVE = "abv"
    const val BELOW = "low"
    const val PARAM_VALUE = "value"
    const val PARAM_BOOL = "bool"
    const val PARAM_ENUM = "enum"

    /**
     * A membership check against this set passes only for 0 and 1.
     */
    val roleAuth = setOf(0, 1)
    /**
     * Declared var, so the whole set can be replaced at runtime; later reads see the new set.
     */
    var errorIgnoreSet = setOf("version", "config", "list", "6001")

    const val VERSION_IGNORE = "version_ignore"

    const val LOGIN_MOBILE = "login_mobile"
    const val USER_TOKEN = "user_token"
    const val USER_INFO = "user_info"
    const val HOME_INFO = "home_info"
    const val WEA_TIME = "wea_time"
    const val WEA_CONFIG = "wea_config"
    const val WEA_INFO = "wea_info"

    /**
     * Keyed by the mode's display name, so a name not listed here returns null from get.
     */
    val modelIcons = mapOf(
        "自动" to R.mipmap.ic_model_auto_black,
        "通风" to R.mipmap.ic_model_wind_black,
        "地暖" to R.mipmap.ic_model_heat_black,
        "冷热一体" to R.mipmap.ic_model_cah_black,
        "除湿" to R.mipmap.ic_model_wet_black
    )

    /**
     * Keys follow count × 1000 + variant, so 3002 selects the second three-key panel layout; an
     * unlisted code such as 4002 returns null.
     */
    val layoutMap = mapOf(
        1001 to R.layout.key_panel_one,
        2001 to R.layout.key_panel_two_1, 2002 to R.layout.key_panel_two_2,
        3001 to R.layout.key_panel_three_1, 3002 to R.layout.key_panel_three_2, 3003 to R.layout.key_panel_three_3,
        4001 to R.layout.key_panel_four,
        5001 to R.layout.key_panel_five_1, 5002 to R.layout.key_panel_five_2,
        6001 to R.layout.key_panel_six_1, 6002 to R.layout.key_panel_six_2,
        7001 to R.layout.key_panel_seven_1, 7002 to R.layout.key_panel_seven_2,
        8001 to R.layout.key_panel_eight, 9001 to R.layout.key_panel_nine
    )

    const val DELAY_TIME = 1000         //延迟时间 1秒
    const val CONTROL_INTERVAL = 2000   //控制间隔时间 2秒

    val knxData = arrayListOf("1 bite", "2 bite", "4 bite", "1 byte", "2 byte")
    val scaleData = arrayListOf("不缩放", "10倍", "100倍")


    /**
     * The anonymous TypeToken subclass keeps the generic element type that erasure would drop, so
     * Gson can rebuild an ArrayList<String> instead of a raw list.
     */
    val configType: Type = object : TypeToken<ArrayList<String>>() {
    }.type
    /**
     * JSON object keys are always strings; with this type Gson turns them and their values into
     * Int.
     */
    val paramType: Type = object : TypeToken<HashMap<Int, Int>>() {
    }.type

    /**
     * Option lists for the serial settings; 9600 and 8 in the port defaults below also appear in
     * the baud rate and data length lists.
     */
    var baudRateArray = arrayListOf("1200", "2400", "9600", "19200", "38400", "57600", "115200")
    var checkArray = arrayListOf("无校验", "奇校验", "偶校验")
    var lengthArray = arrayListOf("6", "7", "8", "9")
    var stopArray = arrayListOf("1", "1.5", "2")

    /**
     * Eight separate PortConfig instances with equal values, so editing one entry leaves the
     * others unchanged.
     */
    val portList = arrayListOf(
        PortConfig(9600, 0, 8, 0),
        PortConfig(9600, 0, 8, 0),
        PortConfig(9600, 0, 8, 0),
        PortConfig(9600, 0, 8, 0),
        PortConfig(9600, 0, 8, 0),
        PortConfig(9600, 0, 8, 0),
        PortConfig(9600, 0, 8, 0),
        PortConfig(9600, 0, 8, 0)
    )

    val daliProductList = arrayListOf(
        ProductInfo(2, 9, "调光灯", "GT", "调光灯", 10201, 16),
        ProductInfo(3, 10, "色温灯", "GT", "色温灯", 10301, 16),
        ProductInfo(11, 15, "RGBW", "GT", "RGBW", 10401, 16)
    )
}
