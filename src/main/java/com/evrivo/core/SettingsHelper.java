/*
 * Reads and writes article and list settings in the app's shared preferences: the hidden-block
 * mode as an enum name, and the switch-block values as one JSON array string. The text sizes and
 * My View items are cached in static fields, read through the settings fragments on first use.
 * Their setters change only the cache, so a set value holds for as long as the class stays loaded.
 * getSelectedDictionaryId asks the application's dictionary manager anew each time.
 */
package com.evrivo.core;

import android.content.SharedPreferences;

import com.evrivo.preferences.AppPreferences;
import com.evrivo.translation.article.HideBlocks;
import com.torvibex.container.products.HiddenBlocksStore;
import com.torvibex.dictionary.LaunchApplication;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The article settings the user changes from an article: whether hidden blocks start closed, and
 * the values of the switch blocks ("my view").
 */
public class SettingsHelper {
    private static final String HIDE_BLOCKS_MODE = "hide_blocks_mode";
    private static final String SWITCH_VALUES = "switch_values";

    private static SharedPreferences prefs() {
        return AppPreferences.getPreferences();
    }

    /** Close (the default): an article's hidden blocks start closed. */
    public static HideBlocks.Mode getHideBlockMode() {
        // The stored string must name a constant of HideBlocks.Mode, or valueOf throws
        // IllegalArgumentException; setHideBlocksState writes only the names of Close or Open.
        return HideBlocks.Mode.valueOf(prefs().getString(HIDE_BLOCKS_MODE, HideBlocks.Mode.Close.name()));
    }

    /**
     * Stores whether hidden blocks start closed, and tells the observers of HiddenBlocksStore.
     * @return the blocks are open now
     */
    public static boolean setHideBlocksState(boolean closed) {
        // apply writes to disk later but updates the in-memory preferences at once, so observers
        // told by notifyChange already read the new mode through getHideBlockMode.
        prefs().edit().putString(HIDE_BLOCKS_MODE, (closed ? HideBlocks.Mode.Close : HideBlocks.Mode.Open).name()).apply();
        HiddenBlocksStore.notifyChange();
        return !closed;
    }

    /** The value of a switch block; 0 (closed) until the user sets one. */
    public static int getSwitchValue(int index) {
        try {
            // The whole array is parsed on each call; a missing index or a value that is not a
            // number gives 0 through optInt, and text that does not parse gives 0 through the
            // catch. E.g. "[1,0,2]" gives 2 for index 2 and 0 for index 5.
            return new JSONArray(prefs().getString(SWITCH_VALUES, "[]")).optInt(index, 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    /** @param json the values of the switch blocks, a JSON array of ints */
    public static void setSwitchValues(String json) {
        // Stored unchecked; text that is not a JSON array makes every getSwitchValue return 0.
        prefs().edit().putString(SWITCH_VALUES, json).apply();
    }

    /** The dictionary the screens show. */
    public static int getSelectedDictionaryId() {
        // Read on every call, so it follows whichever dictionary the manager holds at the time.
        return LaunchApplication.getInstance().getDictionaryManager().getDictionary().getId();
    }

    /**
     * Caches of the settings: null means the value is read from the preferences on the next get.
     */
    private static Float listTextSize;
    private static Integer articleFontSize;
    private static java.util.List<Integer> articleItems;

    /** The store of the text sizes (SettingsFontFragment): the app's settings store. */
    public static SharedPreferences getPreferences(android.content.Context context) {
        return prefs();
    }

    /**
     * Only the cached value changes; nothing is written to the preferences here.
     */
    public static void setListTextSize(float size) {
        listTextSize = size;
    }

    public static void setArticleFontSize(int size) {
        articleFontSize = size;
    }
    /** The text size of the word lists, in sp. */
    public static float getListTextSize() {
        if (listTextSize == null) {
            listTextSize = com.torvibex.container.SettingsFontFragment.getTextSize(prefs());
        }
        // Once read, the value stays cached, so a change made to the preferences elsewhere shows
        // here only through setListTextSize.
        return listTextSize;
    }

    /** The text size of the article, in percent. */
    public static int getArticleFontSize() {
        if (articleFontSize == null) {
            articleFontSize = com.torvibex.container.SettingsFontFragment.getFontSize(prefs());
        }
        // Cached like the list size; setArticleFontSize is the only way to change it once read.
        return articleFontSize;
    }

    public static void setArticleItems(java.util.List<Integer> items) {
        articleItems = items;
    }

    /** The ids of the article items My View shows (SettingsMyViewFragment). */
    public static java.util.List<Integer> getArticleItems() {
        if (articleItems == null) {
            // Read once and then kept; later calls return the same list until setArticleItems
            // replaces it.
            articleItems = com.torvibex.container.SettingsMyViewFragment.getEnabledItemIds();
        }
        return articleItems;
    }
}
