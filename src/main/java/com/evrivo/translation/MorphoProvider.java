/*
 * A lazily created singleton that builds morphology pages from the current dictionary's forms and
 * hands each page to a callback.
 */
package com.evrivo.translation;

import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.torvibex.container.AppTasks;
import com.torvibex.dictionary.LaunchApplication;

/**
 * Makes the morphology pages of the words whose forms the current product's base holds.
 */
public class MorphoProvider {
    private static MorphoProvider instance;

    /**
     * Synchronized so that two threads asking for the first time cannot create two instances.
     */
    public static synchronized MorphoProvider getInstance() {
        if (instance == null) {
            instance = new MorphoProvider();
        }
        return instance;
    }

    public boolean isSupported(WordItem item) {
        return item.hasMorphology();
    }

    /** The callback gets the page's HTML; null when the base is not open. */
    public void request(WordItem item, AppTasks.Callback<String, Void> callback) {
        Dictionary dictionary = LaunchApplication.getInstance().getDictionaryManager().getDictionary();
        // The callback runs before request returns, on the caller's thread; it gets null when no
        // dictionary is open.
        callback.call(dictionary == null ? null : new MorphoHtmlBuilder().build(item, dictionary.getForms(item)));
    }
}
