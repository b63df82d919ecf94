/*
 * A WebView that forces its horizontal scroll back to zero and forwards each scroll change to an
 * optional ScrollInterface listener.
 */
package com.ixrario.smart.dev.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class TermsWebView extends WebView {

    /**
     * Null until a listener is set; while it is null, scroll changes are not reported.
     */
    ScrollInterface mScrollInterface;

    public TermsWebView(Context context) {
        super(context);
    }

    public TermsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TermsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // When x was nonzero, scrollTo re-enters this method once with l at 0, so the listener can
        // be called twice for one movement.
        scrollTo(0, t); //禁止左右滑动
        if (mScrollInterface != null) {
            mScrollInterface.onSChanged(l, t, oldl, oldt);
        }
    }

    /**
     * 设置监听
     *
     * @param scrollInterface
     */
    public void setOnCustomScrollChangeListener(ScrollInterface scrollInterface) {
        // Passing null stops further notifications.
        this.mScrollInterface = scrollInterface;
    }

    public interface ScrollInterface {
        void onSChanged(int l, int t, int oldl, int oldt);
    }
}
