/*
 * Edits a single text value: the screen reads an InputExtra from the launching intent's "extra"
 * key to set its title, hint, starting text and input type. The right nav button returns the
 * entered text under "result" with RESULT_OK, or refuses empty input by toasting the hint.
 */
package com.ixrario.smart.dev.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.ixrario.smart.dev.R
import com.ixrario.smart.dev.model.InputExtra
import com.ixrario.smart.dev.ui.base.BaseActivity
import com.elvarel.frame.ui.widget.ClearAbleEditText
import com.elvarel.frame.utils.CommonUtils

class InputEditActivity : BaseActivity() {
    private lateinit var inputExtra: InputExtra

    override fun setLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_input_edit)
        // The !! and the cast both throw if the launching intent carries no InputExtra under
        // "extra", so whoever starts this screen must supply one.
        inputExtra = intent.getParcelableExtra<Parcelable>("extra")!! as InputExtra
        setNavTitle(inputExtra.title, true)
        setNavRight("确定", listener)
        findViewById<ClearAbleEditText>(R.id.inputEdit).hint = inputExtra.hint
        findViewById<ClearAbleEditText>(R.id.inputEdit).setText(inputExtra.value)
        findViewById<ClearAbleEditText>(R.id.inputEdit).inputType = inputExtra.inputType
    }

    private val listener = View.OnClickListener {
        CommonUtils.hideSoftInput(this@InputEditActivity, this@InputEditActivity.currentFocus)
        when (it.id) {
            findViewById<TextView>(R.id.navRight).id -> {
                // Empty or null text keeps the screen open, and the hint doubles as the prompt
                // message.
                if (TextUtils.isEmpty(findViewById<ClearAbleEditText>(R.id.inputEdit).text)) {
                    toast(inputExtra.hint)
                    return@OnClickListener
                }
                val intent = Intent()
                intent.putExtra("result", findViewById<ClearAbleEditText>(R.id.inputEdit).text.toString())
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }
}
