/*
 * Extends the platform WebView so that one optional listener hears about scroll changes and
 * touches. onScroll gets whether the offset really changed. onTouch sees each event before the
 * WebView handles it, and the WebView then handles it in the normal way.
 */
package com.evrivo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A web view that tells a listener when it scrolls and is touched.
 */
public class WebView extends android.webkit.WebView {
    public interface ScrollListener {
        /** @param scrolled the content moved */
        void onScroll(boolean scrolled);

        void onTouch(MotionEvent event);
    }

    private ScrollListener scrollListener;

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (scrollListener != null) {
            // True when either axis moved. For example, top going from 0 to 120 with left
            // unchanged gives true.
            scrollListener.onScroll(left != oldLeft || top != oldTop);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollListener != null) {
            // The listener only looks at the event: the same event then goes to the WebView, whose
            // result is returned.
            scrollListener.onTouch(event);
        }
        return super.onTouchEvent(event);
    }
}
