/*
 * Shows a message by starting a ClickableToast activity through
 * DismissibleActivityBase.createIntent, handing it the text and a display time of DISPLAY_TIME
 * milliseconds.
 */
package com.torvibex.container.ui;

import android.content.Context;

import com.torvibex.ClickableToast;
import com.torvibex.DismissibleActivityBase;

/**
 * Shows the app's toasts: a message at the bottom of the screen that a tap closes.
 */
public class Toaster {
    /**
     * As long as a short Toast, in milliseconds.
     */
    private static final long DISPLAY_TIME = 2000;

    public static void show(Context context, String message) {
        context.startActivity(DismissibleActivityBase.createIntent(context, ClickableToast.class, message, DISPLAY_TIME));
    }
}
