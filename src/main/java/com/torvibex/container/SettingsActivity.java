/*
 * Drawer screen that hosts SettingsFragment and carries the app-wide signals for changed settings.
 * A change is announced by notifyChange on a content URI built from the package name; screens
 * register ContentObservers on those URIs through registerObserver and drop them with
 * unregisterObserver. The news switch is a boolean in AppPreferences, on by default.
 */
package com.torvibex.container;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.preferences.AppPreferences;

/**
 * The settings screen of the drawer (SettingsFragment). Screens that show what a setting changes
 * observe its URI.
 */
public class SettingsActivity extends MainNavDrawerActivity {
    /**
     * Codes for setChanged; any value other than SPEAKERS_CHANGED is sent as a view change.
     */
    public static final int SPEAKERS_CHANGED = 1;
    public static final int HIGHLIGHT_CHANGED = 2;

    /**
     * Built from the package name, so each app build gets its own URIs; LaunchApplication must
     * exist when this class loads.
     */
    private static final String SETTINGS_URI = "content://" + LaunchApplication.getInstance().getPackageName() + "/settings/";
    /** The example speakers changed. */
    public static final Uri VOICE_URI = Uri.parse(SETTINGS_URI + "voice");
    /** The article's look (highlighting) changed. */
    public static final Uri VIEW_URI = Uri.parse(SETTINGS_URI + "view");

    /**
     * A missing key reads as true, so news stays on until switched off.
     */
    private static final String KEY_NEWS = "key_news";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent because it becomes the whole content view.
        View root = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        setContentView(root);
        setUpNavigationDrawer(root);
        setTitle(getCurrentItemType().getTitleRes());
        // After recreation the fragment manager restores the fragment itself, so adding only into
        // an empty frame avoids a second SettingsFragment; commitNow attaches it before onCreate
        // returns.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new SettingsFragment()).commitNow();
        }
    }

    @Override
    public NavigationTarget getCurrentItemType() {
        return NavigationTarget.SETTINGS;
    }

    public static boolean isNewsEnabled() {
        return AppPreferences.getPreferences().getBoolean(KEY_NEWS, true);
    }

    public static void setNewsEnabled(boolean enabled) {
        AppPreferences.getPreferences().edit().putBoolean(KEY_NEWS, enabled).apply();
    }

    /**
     * Tells the observers of the changed setting.
     * @param change SPEAKERS_CHANGED or HIGHLIGHT_CHANGED
     */
    public static void setChanged(int change) {
        // For example, setChanged(HIGHLIGHT_CHANGED) notifies VIEW_URI and
        // setChanged(SPEAKERS_CHANGED) notifies VOICE_URI.
        LaunchApplication.getInstance().getContentResolver().notifyChange(change == SPEAKERS_CHANGED ? VOICE_URI : VIEW_URI, null);
    }

    public static void registerObserver(Uri uri, ContentObserver observer) {
        // false means only observers of exactly this URI hear it, not changes on URIs below it.
        LaunchApplication.getInstance().getContentResolver().registerContentObserver(uri, false, observer);
    }

    /** The observer hears no setting any more (SettingsActivity's, the fonts', My View's, the hidden blocks'). */
    public static void unregisterObserver(ContentObserver observer) {
        LaunchApplication.getInstance().getContentResolver().unregisterContentObserver(observer);
    }
}
