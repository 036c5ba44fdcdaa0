/*
 * Answers layout questions from the application's current configuration and resource booleans, and
 * applies resource dimensions to views. The checks read the configuration on every call, so they
 * follow rotation and other configuration changes. The two sizing methods change the layout
 * parameters and padding of views that are already inflated.
 */
package com.torvibex.container.util;

import com.berlitz.eglish.phrasebooks.R;
import android.content.res.Configuration;

import com.torvibex.dictionary.LaunchApplication;

/**
 * What kind of device and screen the app runs on.
 */
public class DeviceHelper {

    private static Configuration configuration() {
        // Uses the application's resources, not an activity's.
        return LaunchApplication.getInstance().getResources().getConfiguration();
    }

    public static boolean isLandscape() {
        return configuration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A selected item is highlighted only where keys, not touch, move the focus.
     */
    public static boolean shouldShowSelection() {
        return configuration().touchscreen == Configuration.TOUCHSCREEN_NOTOUCH;
    }

    /**
     * The screen is wide enough to show a list and its detail side by side.
     */
    public static boolean isTwoPane() {
        // Taken from a resource bool, so the qualifiers of its resource folders decide the answer.
        return LaunchApplication.getInstance().getResources().getBoolean(R.bool.two_pane);
    }

    /**
     * Message dialogs offer one button only (OK) on this device.
     */
    public static boolean isSingleButtonMode() {
        return LaunchApplication.getInstance().getResources().getBoolean(R.bool.single_button_mode);
    }

    /** A screen of 600 dp and more on its short side. */
    public static boolean isTablet() {
        // For example, 800 dp passes both this check and isLargeTablet, while 600 dp passes only
        // this one.
        return configuration().smallestScreenWidthDp >= 600;
    }

    /**
     * Sets the weight of the screen's side spacers (views left_spacer and right_spacer, where the
     * layout has them), which narrow the content on wide screens.
     * @param weightRes a dimen of type float
     */
    public static void applySpacerWeight(android.app.Activity activity, int weightRes) {
        android.util.TypedValue value = new android.util.TypedValue();
        // Passing true resolves a reference to its final value; getFloat needs the resource to
        // hold a float.
        activity.getResources().getValue(weightRes, value, true);
        for (int id : new int[]{com.berlitz.eglish.phrasebooks.R.id.left_spacer, com.berlitz.eglish.phrasebooks.R.id.right_spacer}) {
            android.view.View spacer = activity.findViewById(id);
            if (spacer != null) {
                ((android.widget.LinearLayout.LayoutParams) spacer.getLayoutParams()).weight = value.getFloat();
                // Changing the field alone does not re-measure the view, hence requestLayout.
                spacer.requestLayout();
            }
        }
    }

    /** Gives a settings row its side padding (wider on tablets) and minimum height. */
    public static void adjustLayout(android.view.View view) {
        android.content.res.Resources res = view.getResources();
        int padding = res.getDimensionPixelSize(R.dimen.settings_row_padding);
        // Only the left and right padding change; top and bottom are kept.
        view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
        view.setMinimumHeight(res.getDimensionPixelSize(R.dimen.settings_row_min_height));
    }

    /** A screen of 720 dp and more on its short side. */
    public static boolean isLargeTablet() {
        return configuration().smallestScreenWidthDp >= 720;
    }
}
