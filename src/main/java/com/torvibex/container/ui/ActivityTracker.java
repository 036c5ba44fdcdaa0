package com.torvibex.container.ui;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Knows the screen in front, for what must be shown over it from outside an activity.
 */
public class ActivityTracker {
    private static WeakReference<Activity> current = new WeakReference<>(null);

    public static void attach(Activity activity) {
        current = new WeakReference<>(activity);
    }

    /**
     * Null when no screen is attached or the last one is gone.
     */
    public static Activity current() {
        Activity activity = current.get();
        return activity == null || activity.isFinishing() ? null : activity;
    }
}
