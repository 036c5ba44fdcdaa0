package com.torvibex.container.util;

import android.content.res.Configuration;

import com.torvibex.dictionary.LaunchApplication;

/**
 * What kind of device and screen the app runs on.
 */
public class DeviceHelper {

    private static Configuration configuration() {
        return LaunchApplication.getInstance().getResources().getConfiguration();
    }

    /**
     * A selected item is highlighted only where keys, not touch, move the focus.
     */
    public static boolean isLandscape() {
        return configuration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean shouldShowSelection() {
        return configuration().touchscreen == Configuration.TOUCHSCREEN_NOTOUCH;
    }
}
