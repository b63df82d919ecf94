/*
 * Bottom-anchored dialog for entering a two-digit hexadecimal value from a sixteen-key grid and
 * handing it to a HexPickListener. Each grid tap appends to keyInput, and showKey mirrors the
 * first two entries into two slots. Confirm turns them into a value and a two-character name,
 * delete clears all entries, and cancel just closes.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.TextView
import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.KeyCell
import com.ixrario.smart.dev.ui.adapter.KeyGridAdapter
import com.elvarel.frame.ui.widget.UnScrollGridView
import com.elvarel.frame.utils.CommonUtils

class HexInputDialog(context: Context, title: String, private val hexPickListener: HexPickListener) :
    Dialog(context, R.style.hex_dialog_style) {

    private var keyCells = ArrayList<KeyCell>()

    /**
     * Taps are appended with no limit, but only indices 0 and 1 are read by showKey and the
     * confirm handler.
     */
    private var keyInput = ArrayList<KeyCell>()

    private val onClickListener = View.OnClickListener {
        val id = it.id
        if (id == findViewById<Button>(R.id.confirmSure).id) {
            // confirm
            val size = keyInput!!.size
            // Zero digits closes with no callback. One digit is padded with a leading "0" in the
            // name, so a "7" cell reports 7 with "07". Two or more use the first two as high and
            // low nibble, so fv 10 then 3 give 10*16+3=163.
            when(size) {
                0 -> {
                    dismiss()
                }
                1 -> {
                    hexPickListener!!.onHexPick(keyInput!![0].fv, "0" + keyInput!![0].name)
                }
                else -> {
                    val name = keyInput!![0].name + keyInput!![1].name
                    val v = keyInput!![0].fv * 16 + keyInput!![1].fv
                    hexPickListener!!.onHexPick(v, name)
                }
            }
            // This runs after every branch, so the empty case calls dismiss twice.
            dismiss()
        } else if (id == findViewById<Button>(R.id.confirmDelete).id) {
            // delete
            keyInput!!.clear()
            // Delete drops every entered digit, not only the last one.
            showKey()
        } else if (id == findViewById<Button>(R.id.confirmCancel).id) {
            dismiss()
        }
    }

    init {
        setContentView(R.layout.dialog_hex_input)
        val window: Window? = window
        window!!.setGravity(Gravity.BOTTOM)
        val layoutParams: WindowManager.LayoutParams = window.attributes
        // The dialog spans 90% of the display width, e.g. 972 px on a 1080 px wide screen.
        layoutParams.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        findViewById<TextView>(R.id.hexTitle).text = title
        window.attributes = layoutParams

        for (i in 0..15) {
            keyCells.add(KeyCell(Integer.toHexString(i).uppercase(), i))
        }
        findViewById<UnScrollGridView>(R.id.keyList).adapter = KeyGridAdapter(context, keyCells)
        findViewById<UnScrollGridView>(R.id.keyList).onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                keyCells[position].also {
                    // Each tap adds a cell, so after two taps further digits no longer change what
                    // is shown or reported.
                    keyInput!!.add(it)
                    showKey()
                }
            }
        }
        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmDelete).setOnClickListener(onClickListener)
    }

    private fun showKey() {
        val size = keyInput!!.size
        // A single digit appears in the right slot with a dash on the left, matching the "0"
        // padding applied on confirm.
        when(size) {
            0 -> {
                findViewById<TextView>(R.id.hexIn1).text = "-"
                findViewById<TextView>(R.id.hexIn2).text = "-"
            }
            1 -> {
                findViewById<TextView>(R.id.hexIn1).text = "-"
                findViewById<TextView>(R.id.hexIn2).text = keyInput!![0].name
            }
            else -> {
                findViewById<TextView>(R.id.hexIn1).text = keyInput!![0].name
                findViewById<TextView>(R.id.hexIn2).text = keyInput!![1].name
            }
        }
    }
}
