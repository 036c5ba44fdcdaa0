/*
 * Stores which article block types the user hid, as a string set in the app preferences, and
 * announces each change on a content URI. setHidden rewrites the set only when it really changes,
 * then calls notifyChange, which reaches every ContentObserver given to registerObserver.
 * getVisibleBlocks subtracts the hidden set from the block labels in the resources and joins the
 * rest with ';'.
 */
package com.torvibex.container.products;

import android.database.ContentObserver;
import android.net.Uri;

import com.torvibex.dictionary.LaunchApplication;

/**
 * The settings of an article's hidden blocks; observers hear when they change.
 */
public class HiddenBlocksStore {
    /**
     * Built when the class loads, so LaunchApplication must already exist by then.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + LaunchApplication.getInstance().getPackageName() + "/settings/hidden_blocks");

    public static void registerObserver(ContentObserver observer) {
        // With false, only this exact URI is observed, not paths below it.
        LaunchApplication.getInstance().getContentResolver().registerContentObserver(CONTENT_URI, false, observer);
    }

    public static void notifyChange() {
        LaunchApplication.getInstance().getContentResolver().notifyChange(CONTENT_URI, null);
    }

    private static final String HIDDEN_BLOCKS = "hidden_blocks";
    private static HiddenBlocksStore instance;
    private final android.content.Context context;

    private HiddenBlocksStore(android.content.Context context) {
        this.context = context;
    }

    public static HiddenBlocksStore getInstance(android.content.Context context) {
        // Compared by reference: a different application context replaces the instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new HiddenBlocksStore(context.getApplicationContext());
        }
        return instance;
    }

    /** The labels of the block types the user hid. */
    public java.util.Set<String> getHidden() {
        return com.evrivo.preferences.AppPreferences.getPreferences().getStringSet(HIDDEN_BLOCKS, java.util.Collections.<String>emptySet());
    }

    /**
     * The labels of the block types to show, joined with ';': the dictionary's block types
     * (hide_blocks_labels) the user did not hide.
     */
    public String getVisibleBlocks() {
        java.util.List<String> visible = new java.util.ArrayList<String>(java.util.Arrays.asList(
                context.getResources().getStringArray(com.berlitz.eglish.phrasebooks.R.array.hide_blocks_labels)));
        // removeAll drops every copy of a hidden label; for example, labels a, b, c with b hidden
        // give "a;c".
        visible.removeAll(getHidden());
        return android.text.TextUtils.join(";", visible);
    }

    public void setHidden(String label, boolean hidden) {
        // A copy is edited, so the set read back from the preferences is never changed in place.
        java.util.Set<String> labels = new java.util.HashSet<String>(getHidden());
        // add or remove reports whether the set changed; with no change, nothing is written and no
        // observer is told.
        if (hidden ? labels.add(label) : labels.remove(label)) {
            com.evrivo.preferences.AppPreferences.getPreferences().edit().putStringSet(HIDDEN_BLOCKS, labels).apply();
            notifyChange();
        }
    }
}
