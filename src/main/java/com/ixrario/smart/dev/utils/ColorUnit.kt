package com.ixrario.smart.dev.utils

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * ARGB <-> HSV conversion for the colour wheels (ColorPickerPanel, RgbPickerPanel), with the
 * same ranges as android.graphics.Color: hue in [0, 360), saturation and value in [0, 1].
 */
object ColorUnit {

    /**
     * Writes hue, saturation and value of color into hsv[0..2]; alpha is ignored.
     */
    @JvmStatic
    fun colorToHSV(color: Int, hsv: FloatArray) {
        val r = (color shr 16 and 0xFF) / 255f
        val g = (color shr 8 and 0xFF) / 255f
        val b = (color and 0xFF) / 255f
        val max = maxOf(r, g, b)
        val delta = max - minOf(r, g, b)
        var h = when {
            delta == 0f -> 0f
            max == r -> 60f * ((g - b) / delta)
            max == g -> 60f * ((b - r) / delta + 2f)
            else -> 60f * ((r - g) / delta + 4f)
        }
        if (h < 0f) h += 360f
        hsv[0] = h
        hsv[1] = if (max == 0f) 0f else delta / max
        hsv[2] = max
    }

    /**
     * Builds an ARGB colour. h is taken modulo 360 (360 is red again); s, v and alpha are
     * clamped to their ranges.
     */
    @JvmStatic
    fun HSVToColor(alpha: Int, h: Float, s: Float, v: Float): Int {
        val hue = (h % 360f + 360f) % 360f
        val value = v.coerceIn(0f, 1f)
        val c = value * s.coerceIn(0f, 1f)
        val x = c * (1f - abs(hue / 60f % 2f - 1f))
        val m = value - c
        val rgb = when ((hue / 60f).toInt()) {
            0 -> floatArrayOf(c, x, 0f)
            1 -> floatArrayOf(x, c, 0f)
            2 -> floatArrayOf(0f, c, x)
            3 -> floatArrayOf(0f, x, c)
            4 -> floatArrayOf(x, 0f, c)
            else -> floatArrayOf(c, 0f, x)
        }
        val r = ((rgb[0] + m) * 255f).roundToInt().coerceIn(0, 255)
        val g = ((rgb[1] + m) * 255f).roundToInt().coerceIn(0, 255)
        val b = ((rgb[2] + m) * 255f).roundToInt().coerceIn(0, 255)
        return (alpha.coerceIn(0, 255) shl 24) or (r shl 16) or (g shl 8) or b
    }
}
