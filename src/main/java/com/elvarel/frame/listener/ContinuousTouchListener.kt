/*
 * Turns a held press on a view into repeated clicks. A press schedules a long-click message, and
 * if no long-click handler consumes it, clicks then fire every `interval` ms while the view stays
 * pressed. onTouch tracks the pressed state and schedules work on a main-looper Handler, and
 * handleMessage runs the delayed long click and the repeat chain. A release before the long-click
 * delay counts as one ordinary click.
 */
package com.elvarel.frame.listener

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View

/**
 * 按钮连续点击监听类
 */
class ContinuousTouchListener(private val interval: Long = LONG_CLICK_MILLIS) : View.OnTouchListener, Handler.Callback {

    companion object {
        private const val LONG_CLICK_MILLIS = 500L
        private const val WHAT_LONG_CLICK = 0x02
        private const val WHAT_CLICK = 0x01
    }

    /**
     * Time of the last ACTION_DOWN, compared on ACTION_UP to tell a short tap from a hold.
     */
    private var downTs: Long = 0
    private val handler: Handler = Handler(Looper.getMainLooper(), this)

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val action = event.action
        val x = event.x
        val y = event.y
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                downTs = System.currentTimeMillis()
                v.isPressed = true
                val message = Message.obtain()
                message.obj = v
                message.what = WHAT_LONG_CLICK
                // The first delay is always LONG_CLICK_MILLIS; interval only spaces the repeats
                // that follow.
                handler.sendMessageDelayed(message, LONG_CLICK_MILLIS)
            }
            MotionEvent.ACTION_UP -> {
                // Removing both whats cancels a pending long click and ends any repeat chain.
                handler.removeMessages(WHAT_LONG_CLICK)
                handler.removeMessages(WHAT_CLICK)
                v.isPressed = false
                if (inView(x, y, v)) {
                    val upTs = System.currentTimeMillis()
                    // E.g. down at 1000 and up at 1300 gives 300 < 500, so one click fires; up at
                    // 1600 gives no extra click, because the hold has already fired.
                    if (upTs - downTs < LONG_CLICK_MILLIS) {
                        v.performClick()
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> if (!inView(x, y, v)) {
                //移动到了按钮外面
                v.isPressed = false
            }
            else -> v.isPressed = false
        }
        // Consuming every event keeps later MOVE and UP events coming to this listener.
        return true
    }

    /**
     * <p>
     * 判断坐标是否在当前视图内部
     * </p>
     *
     *
     *
     * @param x    x坐标
     * @param y    y坐标
     * @param view 视图
     *
     * @return true:在内部 false:在外部
     */
    private fun inView(x: Float, y: Float, view: View): Boolean {
        return x >= 0 && x < view.width && y >= 0 && y < view.height
    }

    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == WHAT_CLICK) {
            val v = msg.obj as View
            v.performClick()
            // Repeats only while pressed; a MOVE outside the view or an UP clears the flag and
            // ends the chain.
            if (v.isPressed) {
                val message = Message.obtain()
                message.what = msg.what
                message.obj = msg.obj
                handler.sendMessageDelayed(message, interval)
            }
        } else if (msg.what == WHAT_LONG_CLICK) {
            val v = msg.obj as View
            // A consumed long click starts no repeats; otherwise a click message is sent at once
            // and starts the chain.
            if (!v.performLongClick()) {
                val message = Message.obtain()
                message.what = WHAT_CLICK
                message.obj = v
                handler.sendMessage(message)
            }
        }
        return true
    }
}
