/*
 * Adds a word to favorites when an article's button is pressed, and tells the user with a short
 * toast.
 */
package com.evrivo.core.storage;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.core.WordItem;

/**
 * What an article's buttons do with the stores.
 */
public class ArticleActions {
    /**
     * @param mode 0: the word is added if it is not a favorite yet; otherwise it is added again,
     * which moves it to the top
     */
    public static void addToFavorites(FragmentActivity activity, FavoritesStore store, WordItem item, int mode) {
        // With mode 0 and the word already a favorite, nothing happens, not even the toast; any
        // other mode always adds the word and shows the toast.
        if (mode != 0 || !store.contains(item)) {
            store.add(item);
            Toast.makeText(activity, R.string.favorites_added, Toast.LENGTH_SHORT).show();
        }
    }
}
