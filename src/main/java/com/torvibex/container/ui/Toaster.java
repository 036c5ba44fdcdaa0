package com.torvibex.container.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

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
        // Shown over the screen in front when the caller is no screen itself.
        if (!(context instanceof Activity) && ActivityTracker.current() != null) {
            context = ActivityTracker.current();
        }
        Intent intent = DismissibleActivityBase.createIntent(context, ClickableToast.class, message, DISPLAY_TIME);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
