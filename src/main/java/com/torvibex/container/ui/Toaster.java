package com.torvibex.container.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the app's toasts: a short message at the bottom of the screen. It takes no keys, so Back
 * still goes to the screen below.
 */
public class Toaster {
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
