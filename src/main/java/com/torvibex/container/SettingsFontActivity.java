/*
 * Screen that hosts the text-size settings, plus the signals for size changes. Changes are
 * announced on two children of one font URI, "list" and "article". registerObserver watches the
 * parent together with its descendants, so an observer hears both and must tell them apart by the
 * URI it receives.
 */
package com.torvibex.container;

import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.dictionary.LaunchApplication;

/**
 * The text sizes of the word list and the article (SettingsFontFragment). Screens that show text
 * observe the sizes.
 */
public class SettingsFontActivity extends ActionBarActivity {
    /**
     * Built from the package name like SettingsActivity's URIs; LaunchApplication must exist when
     * this class loads.
     */
    private static final Uri FONT_URI = Uri.parse("content://" + LaunchApplication.getInstance().getPackageName() + "/settings/font");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msettings_font_activity);
        // Applied again on configuration changes, since the spacer weight resource can differ
        // between configurations.
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just closes the screen and returns to whatever opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void notifyListTextSizeChanged() {
        // Observers receive FONT_URI with "list" appended.
        LaunchApplication.getInstance().getContentResolver().notifyChange(Uri.withAppendedPath(FONT_URI, "list"), null);
    }

    public static void notifyArticleFontSizeChanged() {
        LaunchApplication.getInstance().getContentResolver().notifyChange(Uri.withAppendedPath(FONT_URI, "article"), null);
    }

    /** The observer hears both sizes change. */
    public static void registerObserver(ContentObserver observer) {
        // true includes descendants, so both the list and the article URIs reach the observer.
        LaunchApplication.getInstance().getContentResolver().registerContentObserver(FONT_URI, true, observer);
    }
}
