package com.torvibex.container;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;

/**
 * Gives a screen the brand's look.
 */
public class ActivityStyler {

    public static void apply(ActionBarActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.branding_action_bar)));
        }
    }
}
