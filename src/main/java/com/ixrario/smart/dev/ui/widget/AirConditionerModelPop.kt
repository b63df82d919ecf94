/*
 * Popup that lists five air conditioner modes and passes the text of the tapped one to an optional
 * listener. The init block inflates the layout, sets a fixed width and a transparent background,
 * then wires the views. A tap on the header button or on any row dismisses the popup.
 */
package com.ixrario.smart.dev.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.RadioButton

import com.ixrario.smart.dev.R
import com.elvarel.frame.ui.widget.UnScrollListView
import com.elvarel.frame.utils.CommonUtils

/**
 *@Description: 空调工作模式
 */
class AirConditionerModelPop(var mContext: Context) : PopupWindow(mContext) {
    init {
        val inflate = LayoutInflater.from(mContext).inflate(R.layout.pop_air_conditioner_model,null)
        contentView = inflate
        // Only the width is fixed, at 99 dp converted to pixels.
        width = CommonUtils.dp2px(mContext, 99f)
        isFocusable = true
        isOutsideTouchable = true
        update()
        val dw = ColorDrawable(Color.parseColor("#00000000"))
        setBackgroundDrawable(dw)
        val mMenuView = contentView
        initPopWindow(mMenuView)
    }

    /**
     * Set this before showing the popup; if it is never assigned, a row tap only dismisses the
     * popup, because the click handler checks isInitialized first.
     */
    lateinit var airConditionerModelListener: AirConditionerModelListener

    private fun initPopWindow(v: View) {
        val model = v.findViewById<RadioButton>(R.id.popModel)
        model.setOnClickListener {
            dismiss()
        }
        val list = v.findViewById<UnScrollListView>(R.id.modelList)
        list.adapter = PopModelAdapter(
            mContext, arrayListOf(
                "自动",
                "冷热一体",
                "地暖",
                "通风",
                "除湿"
            )
        )
        v.findViewById<UnScrollListView>(R.id.modelList)
            .setOnItemClickListener { adapterView, _, i, _ ->
                if (::airConditionerModelListener.isInitialized)
                    airConditionerModelListener.onModelCheck(
                        adapterView.adapter.getItem(i).toString()
                    )
                dismiss()
            }
    }

}
