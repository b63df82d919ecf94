/*
 * Routes clicks from the channel screen. The address and channel rows open a hex input dialog, and
 * the picked value is shown as hex text and stored as a number on the activity's device. The brand
 * row opens ProductTypeActivity for a result with request code 100, and confirm calls
 * deviceControl.
 */
package com.ixrario.smart.dev.ui

import android.content.Intent
import android.view.View
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.ui.widget.HexInputDialog
import com.ixrario.smart.dev.ui.widget.HexPickListener
import com.elvarel.frame.ui.widget.TextViewPlus

internal class ChangeChannelListener(private val activity: ChangeChannelActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        when (v.id) {
            R.id.updateAdr -> {
                // Updating both the text and device keeps the displayed value, which deviceControl
                // validates, in step with the value it sends.
                val dlgA = HexInputDialog(activity, "设备地址", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        val adr = activity.findViewById<TextViewPlus>(R.id.deviceAdr)
                        adr.text = hex
                        activity.device!!.addr = number
                    }
                })
                dlgA.show()
            }
            R.id.updateBrand -> {
                val productIntent = Intent(activity, ProductTypeActivity::class.java)
                activity.startActivityForResult(productIntent, 100)
            }
            R.id.updateChannel -> {
                val dlgC = HexInputDialog(activity, "设备通道", object : HexPickListener {
                    override fun onHexPick(number: Int, hex: String?) {
                        val adr = activity.findViewById<TextViewPlus>(R.id.deviceChannel)
                        adr.text = hex
                        activity.device!!.channel = number
                    }
                })
                dlgC.show()
            }
            R.id.confirm -> {
                activity.deviceControl()
            }
        }
    }
}
