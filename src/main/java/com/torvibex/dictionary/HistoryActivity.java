/*
 * Gives StoredWordsActivity a HistoryStore, the history_empty text and the HISTORY navigation
 * target, so the same stored-words screen lists the history.
 */
package com.torvibex.dictionary;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.drawer.NavigationTarget;
import com.evrivo.core.storage.HistoryStore;
import com.evrivo.core.storage.WordStore;

/**
 * The words whose articles the user looked at, the last first.
 */
public class HistoryActivity extends StoredWordsActivity {

    @Override
    protected WordStore createStore() {
        // Each call builds a new store and hands it this activity.
        return new HistoryStore(this);
    }

    @Override
    protected int getEmptyText() {
        return R.string.history_empty;
    }

    @Override
    public NavigationTarget getCurrentItemType() {
        return NavigationTarget.HISTORY;
    }
}
