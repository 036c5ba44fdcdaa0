/*
 * Fills in StoredWordsActivity's hooks with a FavoritesStore, the favorites_empty text and the
 * FAVORITES navigation target, so the shared stored-words screen works on favorites.
 */
package com.torvibex.dictionary;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.drawer.NavigationTarget;
import com.evrivo.core.storage.FavoritesStore;
import com.evrivo.core.storage.WordStore;

/**
 * The words the user marked as favorites, the last first.
 */
public class FavoritesActivity extends StoredWordsActivity {

    @Override
    protected WordStore createStore() {
        // Each call builds a new store and hands it this activity.
        return new FavoritesStore(this);
    }

    @Override
    protected int getEmptyText() {
        return R.string.favorites_empty;
    }

    @Override
    public NavigationTarget getCurrentItemType() {
        return NavigationTarget.FAVORITES;
    }
}
