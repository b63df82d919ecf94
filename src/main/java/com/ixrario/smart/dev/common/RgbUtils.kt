/*
 * Converts colour ints between hex strings, a 0–200 scale, and light levels split across red,
 * green and blue.
 */
package com.ixrario.smart.dev.common

object RgbUtils {

    /**
     * 颜色int转16进制字符串
     */
    fun colorToHex(color: Int): String {
        // toHexString drops leading zeros, so 10 becomes "A" and then "0A". Longer values are not
        // padded.
        var hex = Integer.toHexString(color).toUpperCase()
        if (hex.length == 1) {
            hex = "0$hex"
        }
        return hex
    }

    /**
     * 颜色转为0-200,均匀分布
     */
    fun colorToValue(color: Int): Int {
        return (color / 255f * 200).toInt()
    }

    /**
     * rgb int颜色转三个数字，按比例分配总量light
     */
    fun rgbColorToValue(color: Int, light: Int): IntArray {
        val rgb = IntArray(3)
        val r = (color shr 16) and 0xFF
        val g = (color shr 8) and 0xFF
        val b = color and 0xFF

        // Example: 0x808080 with light 100 gives 33 in each slot, because truncation drops the
        // remainder.
        val total = (r + g + b).toDouble()
        //单个值占总颜色的比例*总数
        rgb[0] = (r / total * light).toInt()
        rgb[1] = (g / total * light).toInt()
        rgb[2] = (b / total * light).toInt()

        return rgb
    }

    /**
     * 均匀分布转为0~255
     */
    fun valueToColor(value: Int): Int {
        return (value / 200f * 255).toInt();
    }

}
