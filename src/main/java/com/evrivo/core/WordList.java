/*
 * A read-only view over a slice of one dictionary list: position p maps to entry first + p,
 * fetched from the dictionary on each get, so nothing is cached and the size stays count. A
 * selected item, set from within the package, lets getNeighbours() answer for it.
 * getNeighbours(item) turns the item's index back into a position in the slice.
 */
package com.evrivo.core;

import com.evrivo.wrappers.engine.JNIEngine;

import java.util.AbstractList;

/**
 * A run of words of one list of a dictionary, in the list's order: the whole list, or the words
 * that match a search.
 */
public class WordList extends AbstractList<WordItem> {
    private final Dictionary dictionary;
    private final int listId;
    private final int first;
    private final int count;

    WordList(Dictionary dictionary, int listId, int first, int count) {
        this.dictionary = dictionary;
        this.listId = listId;
        this.first = first;
        this.count = count;
    }

    public JNIEngine.eWordListType getType() {
        return dictionary.getListType(listId);
    }

    @Override
    public WordItem get(int position) {
        // Each call asks the dictionary for a new item; e.g. with first 100, position 3 reads
        // entry 103 of the list.
        return dictionary.getEntry(listId, first + position);
    }

    @Override
    public int size() {
        return count;
    }

    /** The word of the list the user chose; null for none. */
    private WordItem selected;

    void setSelected(WordItem selected) {
        this.selected = selected;
    }

    /** The neighbours of the word the user chose (see getNeighbours(WordItem)). */
    public android.util.Pair<WordItem, WordItem> getNeighbours() {
        return selected == null ? null : getNeighbours(selected);
    }

    /**
     * @return the words before and after the item in this list (null at either end); null if the
     * list does not hold it
     */
    public android.util.Pair<WordItem, WordItem> getNeighbours(WordItem item) {
        // E.g. first 100, count 5: index 102 is position 2, giving entries 101 and 103; index 104
        // gives (103, null); index 99, index 105 or another list gives null.
        int position = item.getIndex() - first;
        if (item.getListId() != listId || position < 0 || position >= count) {
            return null;
        }
        return new android.util.Pair<WordItem, WordItem>(position > 0 ? get(position - 1) : null,
                position + 1 < count ? get(position + 1) : null);
    }
}
