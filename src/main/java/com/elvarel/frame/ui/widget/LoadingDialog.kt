/*
 * Shows a centred loading dialog whose message can be replaced through setMessage; the constructor
 * requires a non-null context.
 */
package com.elvarel.frame.ui.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import com.elvarel.frame.R
import kotlinx.android.synthetic.main.dialog_loading.*

class LoadingDialog(context: Context?) : Dialog(context!!, R.style.menu_dialog_style) {

    init {
        setContentView(R.layout.dialog_loading)
        window!!.setGravity(Gravity.CENTER)
    }

    fun setMessage(msg: String) {
        message.text = msg
    }

}
