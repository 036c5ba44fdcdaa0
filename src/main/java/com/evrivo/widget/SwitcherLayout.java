/*
 * Gives a LinearLayout that watches the touches going to its children for a horizontal fling and
 * reports the fling's direction to a listener. onInterceptTouchEvent feeds every event to a
 * GestureDetector and then returns false. Because of that, the children still get the whole touch
 * stream and keep scrolling and tapping as usual.
 */
package com.evrivo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A page that can be swiped away: a horizontal fling over it is told to its listener.
 */
public class SwitcherLayout extends LinearLayout {
    public interface OnSwipeListener {
        /** @param left the page was flung to the left (towards the next word) */
        void onSwiped(boolean left, float velocityY);
    }

    private OnSwipeListener swipeListener;
    /**
     * Built in a field initializer, which runs after the LinearLayout constructor, so getContext()
     * already returns the view's context here.
     */
    private final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            // Only mostly horizontal flings count. A velocityX of -1200 with a velocityY of 300
            // reports left = true, while 400 against 900 is taken as vertical and returns false.
            // Without a listener the fling is always ignored.
            if (swipeListener == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                return false;
            }
            swipeListener.onSwiped(velocityX < 0, velocityY);
            return true;
        }
    });

    public SwitcherLayout(Context context) {
        super(context);
    }

    public SwitcherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    /** The page's views keep their touches; the fling is only watched. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return false;
    }
}
