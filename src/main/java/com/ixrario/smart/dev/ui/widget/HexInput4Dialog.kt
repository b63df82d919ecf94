/*
 * Bottom-anchored dialog that collects up to four hexadecimal digits from a sixteen-key grid and
 * reports them to a HexPickListener. Grid taps append cells to keyInput and call showKey to
 * refresh the four display slots. Confirm folds the entered digits into one integer and joins
 * their names, delete empties the list, and cancel closes without calling back.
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

class HexInput4Dialog(context: Context, title: String, private val hexPickListener: HexPickListener) :
    Dialog(context, R.style.hex_dialog_style) {

    /**
     * Sixteen cells, one per hex digit, built in init and handed to the grid adapter, so a tapped
     * position indexes straight back into this list.
     */
    private var keyCells = ArrayList<KeyCell>()

    /**
     * Digits entered so far, in tap order; the grid click handler never lets it grow past four.
     */
    private var keyInput = ArrayList<KeyCell>()

    private val onClickListener = View.OnClickListener {
        val id = it.id
        // The button is looked up again on every click and its id compared with the clicked view's
        // id.
        if (id == findViewById<Button>(R.id.confirmSure).id) {
            // confirm
            val nameBuffer = StringBuffer()
            var number = 0
            for (item in keyInput!!) {
                nameBuffer.append(item.name)
                // Folds most significant digit first: fv values 1 then 15 give 0*16+1=1, then
                // 1*16+15=31. With no digits entered the listener still receives 0.
                number = number * 16 + item.fv
            }
            hexPickListener!!.onHexPick(number, nameBuffer.toString())
            dismiss()
        } else if (id == findViewById<Button>(R.id.confirmDelete).id) {
            // delete
            keyInput!!.clear()
            showKey()
        } else if (id == findViewById<Button>(R.id.confirmCancel).id) {
            dismiss()
        }
    }

    init {
        setContentView(R.layout.dialog_hex_input4)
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
                    // A fifth tap is ignored, but showKey still runs.
                    if (keyInput!!.size < 4) {
                        keyInput!!.add(it)
                    }
                    showKey()
                }
            }
        }
        findViewById<Button>(R.id.confirmSure).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)
        findViewById<Button>(R.id.confirmDelete).setOnClickListener(onClickListener)
    }

    private fun showKey() {
        val v = arrayOf<TextView>(findViewById(R.id.hexIn1), findViewById(R.id.hexIn2), findViewById(R.id.hexIn3), findViewById(R.id.hexIn4))
        val size = keyInput!!.size
        for (i in 0..3) {
            // Digits are right-aligned: with two entries, slots 0 and 1 get indices -2 and -1 and
            // show a dash, while slots 2 and 3 show the first and second digit.
            val index = size - 4 + i
            if (size > 0 && index >= 0 && keyInput!!.size > index) {
                v[i].text = keyInput!![index].name
            } else {
                v[i].text = "-"
            }
        }
    }
}
