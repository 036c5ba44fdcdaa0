package com.torvibex.container;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;

import android.support.v7.app.AppCompatActivity;

/**
 * The brand's look, laid on each screen as it is created, resumed or turned.
 */
public class AdBanner {
    private final int actionBarColor;

    public AdBanner(int actionBarColor) {
        this.actionBarColor = actionBarColor;
    }

    public void attach(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
        }
    }
}
