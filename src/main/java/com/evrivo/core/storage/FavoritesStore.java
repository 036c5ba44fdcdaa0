/*
 * Works on the favorites table of the shared words database, and notifies content observers of its
 * uri after each add or remove.
 */
package com.evrivo.core.storage;

import android.content.Context;

/**
 * The words the user marked as favorites.
 */
public class FavoritesStore extends WordStore {
    static final String TABLE = "favorites";

    /** Observers of this uri hear when a favorite is added or removed. */
    public final android.net.Uri contentUri;
    private final Context context;

    public FavoritesStore(Context context) {
        super(context, TABLE);
        this.context = context;
        contentUri = android.net.Uri.parse("content://" + context.getPackageName() + "/" + TABLE);
    }

    @Override
    public void add(com.evrivo.core.WordItem item) {
        super.add(item);
        context.getContentResolver().notifyChange(contentUri, null);
    }

    @Override
    public void remove(com.evrivo.core.WordItem item) {
        super.remove(item);
        context.getContentResolver().notifyChange(contentUri, null);
    }

    /** The word is a favorite, kept with this entry of its list. */
    public boolean containsEntry(com.evrivo.core.WordItem item, int entryId) {
        // Reads every favorite from the database on each call; at most one can match, because the
        // table's key is dictionary, list and word, so the first match decides the answer.
        for (com.evrivo.core.WordItem favorite : getItems()) {
            if (favorite.getDictionaryId() == item.getDictionaryId() && favorite.getListId() == item.getListId()
                    && favorite.getWord().equals(item.getWord())) {
                return favorite.getIndex() == entryId;
            }
        }
        return false;
    }
}
