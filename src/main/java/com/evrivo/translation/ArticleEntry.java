/*
 * Links an entry's item with the item it was opened from; getItems returns them as (from, item),
 * and getId reads the item's index.
 */
package com.evrivo.translation;

import android.util.Pair;

import com.evrivo.core.WordItem;

/**
 * The entry an article shows, with the item it was opened from (the same one unless it was reached
 * through a link).
 */
public class ArticleEntry {
    private final WordItem item;
    private final WordItem from;

    /**
     * TranslationController passes the same item twice unless the item is flagged as linked.
     */
    public ArticleEntry(WordItem item, WordItem from) {
        this.item = item;
        this.from = from;
    }

    /** The item it was opened from, and the entry's own. */
    public Pair<WordItem, WordItem> getItems() {
        return new Pair<WordItem, WordItem>(from, item);
    }

    /** The entry's place in its list. */
    public int getId() {
        return item.getIndex();
    }
}
