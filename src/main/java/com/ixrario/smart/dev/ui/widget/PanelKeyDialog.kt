/*
 * Shows a key panel pinned to the bottom of the screen, inflated from the layout resource that
 * ConfigData.layoutMap gives for the layout code, and reports the pressed key to a
 * DelaySetListener. The constructor wires the first keys through initKeyList, then adds the
 * inflated view to panelLayout. Keys key1 through key8 report a zero-based index; every press
 * closes the dialog.
 */
package com.ixrario.smart.dev.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.common.ConfigData
import com.elvarel.frame.utils.CommonUtils

class PanelKeyDialog(
        context: Context,
        layout: Int,
        delaySetListener: DelaySetListener
) : Dialog(context, R.style.menu_dialog_style) {

    private val keyList = ArrayList<TextView>()

    /**
     * Maps positions 0–8 to the key1–key9 view ids so that initKeyList can look them up by index.
     */
    private val keyRes = Array(9) {
        when (it) {
            0 -> R.id.key1
            1 -> R.id.key2
            2 -> R.id.key3
            3 -> R.id.key4
            4 -> R.id.key5
            5 -> R.id.key6
            6 -> R.id.key7
            7 -> R.id.key8
            else -> R.id.key9
        }
    }

    private val onClickListener = View.OnClickListener {
        when (it.id) {
            R.id.key1 -> delaySetListener.onDelaySet(0, "")
            R.id.key2 -> delaySetListener.onDelaySet(1, "")
            R.id.key3 -> delaySetListener.onDelaySet(2, "")
            R.id.key4 -> delaySetListener.onDelaySet(3, "")
            R.id.key5 -> delaySetListener.onDelaySet(4, "")
            R.id.key6 -> delaySetListener.onDelaySet(5, "")
            R.id.key7 -> delaySetListener.onDelaySet(6, "")
            R.id.key8 -> delaySetListener.onDelaySet(7, "")
            // key9 sends no callback; it only closes the dialog.
            R.id.key9 -> {
            }
        }
        dismiss()
    }

    init {
        setContentView(R.layout.dialog_panel_key)

        val window = window!!
        window.setGravity(Gravity.BOTTOM)
        val dl = window.attributes
        dl.width = (CommonUtils.getDisplayMetrics(context).widthPixels * 0.9).toInt()
        window.attributes = dl

        val inflater = LayoutInflater.from(context)
        // Throws if the code has no entry in layoutMap.
        val id = ConfigData.layoutMap[layout]!!
        val view = inflater.inflate(id, null, false)

        // The thousands part of the code sets the last key index, e.g. 4000 gives 3, which wires
        // key1–key4; a code of 10000 or more runs past the end of keyRes.
        initKeyList(layout / 1000 - 1, view)
        findViewById<LinearLayout>(R.id.panelLayout).addView(view)
    }

    /**
     * Wires keyRes[0..N] inclusive, so N+1 keys; a negative N wires none.
     */
    private fun initKeyList(N: Int, layout: View) {
        for (i in 0..N) {
            keyList.add(layout.findViewById(keyRes[i]))
            keyList[i].setOnClickListener(onClickListener)
        }
    }


}
