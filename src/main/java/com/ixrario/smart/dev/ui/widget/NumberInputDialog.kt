/*
 * Shows a dialog pinned to the bottom of the screen with a 0–9 key grid, and reports the keys
 * tapped as a two-digit decimal number to a HexPickListener. Each grid tap adds a cell to keyInput
 * and calls showKey to refresh the two display slots. The confirm button turns keyInput into a
 * value and a label, and the delete button empties it. Only the first two taps count toward the
 * result, though later taps are still stored.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.KeyCell
import com.ixrario.smart.dev.ui.adapter.KeyGridAdapter
import com.elvarel.frame.ui.widget.UnScrollGridView
import com.elvarel.frame.utils.CommonUtils

/**
 * 数字输入
 */
class NumberInputDialog(
        context: Context,
        title: String,
        hexPickListener: HexPickListener
) : Dialog(context, R.style.hex_dialog_style) {

    /**
     * Holds ten cells labelled "0" through "9", each with the matching fv value; grid positions
     * index straight into this list.
     */
    private var keyCells = ArrayList<KeyCell>()

    /**
     * Holds the cells tapped so far, in tap order; the list has no cap, but only indexes 0 and 1
     * are ever read.
     */
    private var keyInput = ArrayList<KeyCell>()

    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val id = v.id
            // Buttons are matched by comparing the clicked id with ids looked up from the content
            // view on each click.
            if (id == findViewById<Button>(R.id.confirmSure).id) {
                val size = keyInput.size

                // With one tap the value is that digit and the name is zero-padded, e.g. 5 gives 5
                // and "05"; with no taps nothing is reported.
                when {
                    size == 0 -> dismiss()
                    // With two or more taps the first digit is the tens and the second the units,
                    // e.g. 4 then 7 gives name "47" and value 47; any further taps are ignored.
                    size != 1 -> {
                        val name = "${keyInput[0].name}${keyInput[1].name}"
                        val value = keyInput[0].fv * 10 + keyInput[1].fv
                        hexPickListener.onHexPick(value, name)
                    }
                    else -> hexPickListener.onHexPick(keyInput[0].fv, "0${keyInput[0].name}")
                }
                dismiss()
            } else if (id == findViewById<Button>(R.id.confirmDelete).id) {
                // Delete clears every tapped digit, not just the last one.
                keyInput.clear()
                showKey()
            } else if (id == findViewById<Button>(R.id.confirmCancel).id) {
                dismiss()
            }
        }
    }

    init {
        setContentView(R.layout.dialog_hex_input)

        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        val dl = window.attributes
        // Width is 90% of the screen width, e.g. 1080 px gives 972.
        dl.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        val t = findViewById<TextView>(R.id.hexTitle)
        t.text = title
        window.attributes = dl

        for (i in 0..9)
            keyCells.add(KeyCell(Integer.toHexString(i).toUpperCase(), i))

        findViewById<UnScrollGridView>(R.id.keyList).adapter = KeyGridAdapter(context, keyCells)
        findViewById<UnScrollGridView>(R.id.keyList).setOnItemClickListener { parent, view, position, id ->
            val cell = keyCells[position]
            keyInput.add(cell)
            showKey()
        }

        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmDelete).setOnClickListener(onClickListener)
    }

    /**
     * Copies keyInput into the two display slots: no taps shows "-" "-", one digit sits in the
     * right slot like a units digit, and two or more show the first two in order.
     */
    private fun showKey() {
        when {
            keyInput.size == 0 -> {
                findViewById<TextView>(R.id.hexIn1).text = "-"
                findViewById<TextView>(R.id.hexIn2).text = "-"
            }
            keyInput.size != 1 -> {
                findViewById<TextView>(R.id.hexIn1).text = keyInput[0].name
                findViewById<TextView>(R.id.hexIn2).text = keyInput[1].name
            }
            else -> {
                findViewById<TextView>(R.id.hexIn1).text = "-"
                findViewById<TextView>(R.id.hexIn2).text = keyInput[0].name
            }
        }
    }

}
