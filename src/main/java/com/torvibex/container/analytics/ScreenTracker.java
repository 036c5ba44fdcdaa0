/*
 * Reports a screen view to the app's analytics under the screen's enum name, or, for a non-empty
 * label, the name and label joined by a slash, e.g. CATALOG and "x" give "CATALOG/x"; a null label
 * throws.
 */
package com.torvibex.container.analytics;

import com.torvibex.dictionary.LaunchApplication;

/**
 * Counts the views of the catalog's screens.
 */
public class ScreenTracker {

    public enum Screen {MANAGE, CATALOG}

    /** @param label e.g. the product opened there; empty for the screen itself */
    public static void track(Screen screen, String label) {
        LaunchApplication.getInstance().getAnalytics().trackScreen(label.isEmpty() ? screen.name() : screen.name() + "/" + label);
    }
}
