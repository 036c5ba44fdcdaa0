/*
 * Gives an EditText that passes every size change to one optional listener once the platform has
 * handled it. Setting a listener replaces the one before, and null stops the calls.
 */
package com.evrivo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field that tells a listener when its size changes.
 */
public class SimpleEditText extends EditText {
    public interface SizeListener {
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }

    private SizeListener listener;

    public SimpleEditText(Context context) {
        super(context);
    }

    public SimpleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The superclass runs first, so the view's own state already has the new size when the
        // listener is called.
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (listener != null) {
            listener.onSizeChanged(width, height, oldWidth, oldHeight);
        }
    }
}
