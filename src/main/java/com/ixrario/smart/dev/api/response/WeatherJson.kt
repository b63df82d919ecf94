/*
 * Holds one weather report as strings that all default to empty, and formats it as a single
 * readable line.
 */
package com.ixrario.smart.dev.api.response

class WeatherJson {
    var city = ""
    var wea = ""            //天气描述
    var wea_img = ""        //天气图标名字
    var tem = ""            //实时温度
    var tem1 = ""           //最高温度
    var tem2 = ""           //最低温度
    var win = ""            //风向
    var win_speed = ""      //风力
    var air_level = ""      //空气质量等级
    var air_tips = ""       //空气质量提示
    var humidity = ""       //湿度

    override fun toString(): String {
        // Prints the low before the high, so tem2 "3" and tem1 "9" give "3-9℃"; tem, wea_img and
        // humidity are not printed.
        return "$city $wea $tem2-$tem1℃ $win $win_speed 空气质量 $air_level $air_tips"
    }
}
