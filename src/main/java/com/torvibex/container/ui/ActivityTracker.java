/*
 * Holds the last attached Activity weakly, starting from an empty reference; each attach replaces
 * the previous one.
 */
package com.torvibex.container.ui;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the screen in front (a weak reference, so a closed screen can go).
 */
public class ActivityTracker {
    private static WeakReference<Activity> current = new WeakReference<>(null);

    public static void attach(Activity activity) {
        current = new WeakReference<>(activity);
    }
}
