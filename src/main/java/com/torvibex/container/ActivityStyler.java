/*
 * Gives a screen the brand's action bar style by passing it to the shared Branding instance.
 */
package com.torvibex.container;

import com.evrivo.branding.Branding;
import com.torvibex.ActionBarActivity;

/**
 * Gives a screen the brand's look.
 */
public class ActivityStyler {

    public static void apply(ActionBarActivity activity) {
        Branding.getInstance().applyActionBarStyle(activity);
    }
}
