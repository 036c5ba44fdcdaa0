/*
 * Returns the default SharedPreferences of the application instance, so every caller reads and
 * writes the same file, whatever screen it is on.
 */
package com.evrivo.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvibex.dictionary.LaunchApplication;

/**
 * The app's own settings store, shared by every screen.
 */
public class AppPreferences {
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance());
    }
}
