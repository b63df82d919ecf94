/*
 * Shows a grid of the numbers 1 to 32, pinned to the bottom of the screen, and reports the tapped
 * number through HexPickListener before closing. Only the cancel button gets a click handler; a
 * grid tap both reports and closes.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.KeyCell
import com.ixrario.smart.dev.ui.adapter.KeyGridAdapter
import com.elvarel.frame.ui.widget.UnScrollGridView
import com.elvarel.frame.utils.CommonUtils

class SelectCountDialog(
        context: Context,
        hexPickListener: HexPickListener
) : Dialog(context, R.style.hex_dialog_style) {

    private val keyCells = ArrayList<KeyCell>()

    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val id = v.id

            // Cancel is the only button wired to this listener, and it closes without reporting
            // anything.
            if (id == findViewById<Button>(R.id.confirmCancel).id) {
                dismiss()
            }
        }
    }

    init {
        setContentView(R.layout.dialog_select_count)

        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        val dl = window.attributes
        dl.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        window.attributes = dl

        // Each cell's label and value match, from 1 through 32.
        for (i in 1..32)
            keyCells.add(KeyCell("$i", i))

        findViewById<UnScrollGridView>(R.id.keyList).adapter = KeyGridAdapter(context, keyCells)
        // Grid positions start at zero, so the reported value is position + 1, e.g. the first cell
        // gives 1 and "1".
        findViewById<UnScrollGridView>(R.id.keyList).setOnItemClickListener { parent, view, position, id ->
            hexPickListener.onHexPick(position + 1, "${(position + 1)}")
            dismiss()
        }

        findViewById<Button>(R.id.confirmCancel).setOnClickListener(onClickListener)
    }

}
