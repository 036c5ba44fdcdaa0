package com.torvibex.dictionary;

import android.app.Application;

/**
 * The app's process: every screen reaches the shared state through getInstance().
 */
public class LaunchApplication extends Application {
    private static LaunchApplication instance;

    public static LaunchApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
