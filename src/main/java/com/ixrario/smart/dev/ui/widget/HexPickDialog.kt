/*
 * Older two-wheel picker for a byte value, marked deprecated in favour of HexInputDialog. Two
 * WheelViews share one sixteen-entry adapter, and the constructor's number presets them as high
 * and low nibble. Confirm reports their combined index to the HexPickListener with an empty name,
 * while cancel only closes.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import com.bigkoo.pickerview.adapter.WheelAdapter
import com.bigkoo.pickerview.lib.WheelView
import com.ixrario.smart.dev.R
import com.elvarel.frame.utils.CommonUtils
import kotlin.ReplaceWith

@Deprecated("被替换", replaceWith = ReplaceWith("HexInputDialog"))
class HexPickDialog(context: Context, number: Int, private val hexPickListener: HexPickListener) : Dialog(context, R.style.menu_dialog_style) {

    /**
     * Lookup string for indexOf; its positions match the uppercase labels getItem produces for
     * indices 0 to 15.
     */
    private val hexStr = "0123456789ABCDEF"

    private var hexAdapter = object: WheelAdapter<String> {
        override fun getItem(index: Int): String {
            return Integer.toHexString(index).uppercase()
        }

        override fun indexOf(o: String?): Int {
            // A label missing from the string gives -1, and a null label throws at the non-null
            // assertion.
            return hexStr.indexOf(o!!)
        }

        override fun getItemsCount(): Int {
            return 16
        }
    }

    /**
     * Both buttons share this listener: every click dismisses, and only confirm reports a value
     * first.
     */
    private val onClickListener = View.OnClickListener {
        val id = it.id
        if (id == findViewById<Button>(R.id.confirmSure).id) {
            val hex1Index = findViewById<WheelView>(R.id.hex1).currentItem
            val hex2Index = findViewById<WheelView>(R.id.hex2).currentItem
            // Wheel indices 10 and 11 report 10*16+11=171.
            hexPickListener!!.onHexPick(hex1Index * 16 + hex2Index, "")
        }
        dismiss()
    }

    init {
        setContentView(R.layout.dialog_hex_pick)
        val window: Window? = window
        window!!.setGravity(Gravity.BOTTOM)
        val layoutParams: WindowManager.LayoutParams = window.attributes
        layoutParams.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        window.attributes = layoutParams

        findViewById<WheelView>(R.id.hex1).setCyclic(false)
        findViewById<WheelView>(R.id.hex2).setCyclic(false)
        findViewById<WheelView>(R.id.hex1).adapter = hexAdapter
        findViewById<WheelView>(R.id.hex2).adapter = hexAdapter

        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)

        // Zero or a negative number leaves both wheels at their default position; 171 sets them to
        // 10 and 11.
        if (number > 0) {
            findViewById<WheelView>(R.id.hex1).currentItem = number / 16
            findViewById<WheelView>(R.id.hex2).currentItem = number % 16

        }
    }
}
