/*
 * Holds one dictionary, possibly null, and accepts only the word items whose dictionary id equals
 * that dictionary's id; with no dictionary, accepts rejects every item.
 */
package com.torvibex.container.content;

import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

/**
 * The words of one dictionary.
 */
public class ContentFilter {
    private final Dictionary dictionary;

    public ContentFilter(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    /** Null when the dictionary is not open. */
    public Dictionary getDictionary() {
        return dictionary;
    }

    public boolean accepts(WordItem item) {
        return dictionary != null && item.getDictionaryId() == dictionary.getId();
    }
}
