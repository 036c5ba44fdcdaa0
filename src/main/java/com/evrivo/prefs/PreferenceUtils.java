/*
 * Looks up boolean values in the app's default preferences; isEnabled treats a missing key as
 * false.
 */
package com.evrivo.prefs;

import com.evrivo.preferences.AppPreferences;

/**
 * Reads single switches of the app's settings store.
 */
public class PreferenceUtils {
    public static boolean getBoolean(String key, boolean defaultValue) {
        return AppPreferences.getPreferences().getBoolean(key, defaultValue);
    }

    public static boolean isEnabled(String key) {
        return getBoolean(key, false);
    }
}
