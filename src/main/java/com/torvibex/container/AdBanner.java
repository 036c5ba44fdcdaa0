/*
 * Sets the look of screens: the action bar's background color, bottom padding for an ad banner,
 * and a theme the user chooses from the branding_themes arrays. The chosen index is kept in
 * AppPreferences under "theme" and limited to the array's length when it is read. showThemeChooser
 * saves the picked index and runs a callback, and applyTheme reads the index back to set a view's
 * background.
 */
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
        // A screen without a support action bar is left as it is.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
        }
    }

    /**
     * Makes room at the view's bottom for the ad banner, where one shows.
     * @param withBanner the screen shows the banner under the view
     */
    public AdBanner apply(boolean withBanner, android.view.View view) {
        if (withBanner && AdManager.isEnabled()) {
            // 50 dp turned into pixels and rounded; at a density of 2.0 that is 100 px.
            int height = Math.round(50 * view.getResources().getDisplayMetrics().density);
            // Only the bottom padding is replaced; without a banner the view's padding is not
            // touched at all.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), height);
        }
        return this;
    }

    private static android.content.res.Resources res() {
        return com.torvibex.dictionary.LaunchApplication.getInstance().getResources();
    }

    private int getThemeIndex() {
        // Limits a stored index to the last theme: with 3 themes, a stored 5 becomes 2.
        return Math.min(com.evrivo.preferences.AppPreferences.getPreferences().getInt("theme", 0), getThemeCount() - 1);
    }

    /** The brand's themes (branding_themes). */
    public int getThemeCount() {
        return res().getStringArray(com.berlitz.eglish.phrasebooks.R.array.branding_themes).length;
    }

    public String getThemeName() {
        return res().getStringArray(com.berlitz.eglish.phrasebooks.R.array.branding_themes)[getThemeIndex()];
    }

    /** Lays the chosen theme's background on the view, and makes room for the banner as apply does. */
    public void applyTheme(boolean withBanner, android.view.View view) {
        android.content.res.TypedArray backgrounds = res().obtainTypedArray(com.berlitz.eglish.phrasebooks.R.array.branding_theme_backgrounds);
        // The backgrounds array is indexed in the same order as the theme names, and a missing
        // color gives 0.
        view.setBackgroundColor(backgrounds.getColor(getThemeIndex(), 0));
        backgrounds.recycle();
        apply(withBanner, view);
    }

    /** The user picks a theme; it is kept and onChosen runs. */
    public void showThemeChooser(AppCompatActivity activity, final Runnable onChosen) {
        new android.support.v7.app.AlertDialog.Builder(activity)
                .setSingleChoiceItems(res().getStringArray(com.berlitz.eglish.phrasebooks.R.array.branding_themes), getThemeIndex(),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                // The picked position is saved before the dialog closes, so
                                // onChosen already sees the new theme.
                                com.evrivo.preferences.AppPreferences.getPreferences().edit().putInt("theme", which).apply();
                                dialog.dismiss();
                                onChosen.run();
                            }
                        })
                .show();
    }
}
