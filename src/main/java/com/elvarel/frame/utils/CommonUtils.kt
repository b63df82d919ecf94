package com.elvarel.frame.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlin.math.roundToInt

object CommonUtils {

    fun getDisplayMetrics(context: Context): DisplayMetrics {
        return context.resources.displayMetrics
    }

    /**
     * dp to pixels, rounded to the nearest pixel, e.g. 4 dp at density 3.0 gives 12 px. Negative
     * values stay negative.
     */
    fun dp2px(context: Context, dp: Float): Int {
        return (dp * getDisplayMetrics(context).density).roundToInt()
    }

    /**
     * Hides the soft keyboard. With no view given, the focused view (or the window) of an
     * activity context is used; otherwise nothing happens.
     */
    fun hideSoftInput(context: Context, view: View?) {
        val activity = context as? Activity
        val token = (view ?: activity?.currentFocus ?: activity?.window?.decorView)?.windowToken
            ?: return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(token, 0)
    }

    /**
     * The device's IPv4 address on the LAN, or null when there is none. A site-local address on a
     * Wi-Fi interface (wlan*) is preferred, then any site-local one, then any other non-loopback
     * IPv4 address.
     */
    fun getLocalIpAddress(): String? {
        // Runs and tests give the phone a loopback address with the system property local.address.
        System.getProperty("local.address")?.let { return it }
        val found = ArrayList<Pair<String, Inet4Address>>()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (ni in interfaces) {
                if (!ni.isUp || ni.isLoopback) continue
                for (address in ni.inetAddresses) {
                    if (address is Inet4Address && !address.isLoopbackAddress && !address.isLinkLocalAddress) {
                        found.add(Pair(ni.name ?: "", address))
                    }
                }
            }
        } catch (e: Exception) {
            return null
        }
        val best = found.firstOrNull { it.first.startsWith("wlan") && it.second.isSiteLocalAddress }
            ?: found.firstOrNull { it.second.isSiteLocalAddress }
            ?: found.firstOrNull()
        return best?.second?.hostAddress
    }

    private fun getPackageInfo(context: Context): PackageInfo? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /** The app's version code, or 0 when it cannot be read. */
    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int {
        val info = getPackageInfo(context) ?: return 0
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
    }

    /** The app's version name, or "" when it cannot be read. */
    fun getVersionName(context: Context): String {
        return getPackageInfo(context)?.versionName ?: ""
    }

    fun getPackageName(context: Context): String {
        return context.packageName
    }

    /**
     * Formats an amount with at most two decimals and no trailing zeros: 25.0 gives "25", 25.50
     * gives "25.5", 1.005 gives "1.01".
     */
    fun formatRMBnoZero(value: Double): String {
        if (value.isNaN() || value.isInfinite()) return value.toString()
        val rounded = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
        return if (rounded.signum() == 0) "0" else rounded.stripTrailingZeros().toPlainString()
    }

    /**
     * A duration in seconds as text, skipping zero parts in the same way as the delay dialogs:
     * 150 gives "2分钟30秒", 3605 gives "1小时5秒", 0 gives "立即执行".
     */
    fun getTimeDesc(seconds: Int): String {
        if (seconds <= 0) return "立即执行"
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val secs = seconds % 60
        val builder = StringBuilder()
        if (hours > 0) builder.append(hours).append("小时")
        if (minutes > 0) builder.append(minutes).append("分钟")
        if (secs > 0) builder.append(secs).append("秒")
        return builder.toString()
    }
}
