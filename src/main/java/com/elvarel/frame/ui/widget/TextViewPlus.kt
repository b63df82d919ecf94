/*
 * Sizes a text view's compound drawables from two layout attributes. The constructors that take
 * attributes read drawWidth and drawHeight once. They apply these as bounds to each left, top,
 * right and bottom drawable, then reattach the drawables so the view uses those bounds.
 */
package com.elvarel.frame.ui.widget

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.elvarel.frame.R

/**
 * 自定义文字控件，可指定上下左右图片的绘制大小
 */
class TextViewPlus : AppCompatTextView {
    //绘制图片的高度
    private var drawHeight = -1

    //绘制图片的宽度
    private var drawWidth = -1

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context,attrs,0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context,attrs,defStyle)
    }

    private fun init(context: Context, attrs: AttributeSet, defStyle: Int) {
        // Passing defStyle as the default style attribute lets a theme supply the sizes; both
        // default to -1, meaning not set.
        var array: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus, defStyle, 0) ?:return
        this.drawHeight = array.getDimensionPixelSize(R.styleable.TextViewPlus_drawHeight, -1)
        this.drawWidth = array.getDimensionPixelSize(R.styleable.TextViewPlus_drawWidth, -1)
        array.recycle()
        val drawables = compoundDrawables
        for (drawable in drawables) {
            setImageSize(drawable)
        }
        //为控件上下左右设置图片
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3])
    }

    /**
     * Bounds change only when both sizes are set, so 24 and 24 give 0,0,24,24; if either is -1 the
     * drawable keeps its own bounds.
     */
    private fun setImageSize(d: Drawable?) {
        if(d == null) return
        if(drawWidth != -1 && drawHeight != -1){
            d.setBounds(0,0,drawWidth,drawHeight)
        }
    }
}
