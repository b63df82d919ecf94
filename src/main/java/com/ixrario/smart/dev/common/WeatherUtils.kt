/*
 * Maps weather codes and panel item labels to drawable resources, and fills a row of icon and text
 * pairs from a WeatherJson. showWeatherInfo reads the chosen labels from saved preferences,
 * falling back to the default four. It then writes each label's value and icon into the views at
 * the same position.
 */
package com.ixrario.smart.dev.common

import android.widget.ImageView
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.api.response.WeatherJson
import com.ixrario.smart.dev.utils.SPUtils

object WeatherUtils {

    /**
     * Keyed by the wea_img code of WeatherJson. Codes not listed fall back to the generic weather
     * icon in showWeatherInfo.
     */
    private val weatherIcons = mapOf(
        "xue" to R.mipmap.ic_wea_xue,
        "lei" to R.mipmap.ic_wea_lei,
        "shachen" to R.mipmap.ic_wea_shachen,
        "wu" to R.mipmap.ic_wea_wu,
        "bingbao" to R.mipmap.ic_wea_bingbao,
        "yun" to R.mipmap.ic_wea_yun,
        "yu" to R.mipmap.ic_wea_yu,
        "yin" to R.mipmap.ic_wea_yin,
        "qing" to R.mipmap.ic_wea_qing
    )

    /**
     * Readable as WeatherUtils.panelIcons or getPanelIcons(); the JvmName keeps the getter from
     * clashing with getPanelIcons().
     */
    @get:JvmName("panelIconMap")
    val panelIcons = mapOf(
        "定位" to R.mipmap.ic_panel_loc,
        "天气" to R.mipmap.ic_panel_wea,
        "房间" to R.mipmap.ic_panel_room,
        "温度" to R.mipmap.ic_panel_temp,
        "湿度" to R.mipmap.ic_panel_wet,
        "风速" to R.mipmap.ic_panel_wind,
        "PM2.5" to R.mipmap.ic_panel_pm25,
        "PM10" to R.mipmap.ic_panel_pm10,
        "CO2" to R.mipmap.ic_panel_co2,
        "甲醛" to R.mipmap.ic_panel_jq,
        "TVOC" to R.mipmap.ic_panel_tvoc
    )

    /**
     * getWeatherDef returns this same list instance, so changes made by a caller also change the
     * fallback used by showWeatherInfo.
     */
    private val weatherDef = arrayListOf("定位", "天气", "温度", "湿度")

    fun getPanelIcons(): Map<String, Int> {
        return panelIcons;
    }

    fun getWeatherDef(): ArrayList<String> {
        return weatherDef
    }

    /**
     * 显示天气信息
     */
    fun showWeatherInfo(
        it: WeatherJson,
        images: Array<ImageView>,
        names: Array<TextView>
    ) {
        // The images and names arrays must have at least as many slots as this list, or indexing
        // throws.
        val weaInfo = SPUtils.getInstance().getJsonInfo<ArrayList<String>>("wea_config", ConfigData.configType)
            ?: weatherDef
        val range = 0 until weaInfo.size
        for (index in range) {
            // Labels with no branch here, such as "房间" or "CO2", leave the views at that index
            // unchanged.
            when (weaInfo[index]) {
                "定位" -> {
                    names[index].text = it.city
                    images[index].setImageResource(R.mipmap.ic_top_loc)
                }
                "天气" -> {
                    names[index].text = it.wea
                    if (weatherIcons.containsKey(it.wea_img)) {
                        images[index].setImageResource(weatherIcons.get(it.wea_img)!!)
                    } else {
                        images[index].setImageResource(R.mipmap.ic_panel_wea)
                    }
                }
                "温度" -> {
                    // Temperature gets a degree Celsius suffix, e.g. "25" shows as "25℃".
                    names[index].text = it.tem + "℃"
                    images[index].setImageResource(R.mipmap.ic_top_temp)
                }
                "湿度" -> {
                    names[index].text = it.humidity
                    images[index].setImageResource(R.mipmap.ic_top_wet)
                }
                "风速" -> {
                    names[index].text = it.win_speed
                    images[index].setImageResource(R.mipmap.ic_top_wind)
                }
                "PM2.5" -> {
                    // The PM2.5 slot shows air_level rather than a numeric reading.
                    names[index].text = it.air_level
                    images[index].setImageResource(R.mipmap.ic_top_pm)
                }
            }
        }
    }

}
