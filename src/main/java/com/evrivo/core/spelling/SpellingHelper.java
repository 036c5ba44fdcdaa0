/*
 * Finds the list entries of the words on either side of an item, using the search result's own
 * word order and matching words to entries by their text.
 */
package com.evrivo.core.spelling;

import android.util.Pair;

import com.evrivo.core.WordItem;
import com.evrivo.core.WordList;
import com.evrivo.core.storage.FavoritesStore;

import java.util.List;

/**
 * Moves through the words of a search result, whose order is its own, not the list's.
 */
public class SpellingHelper {
    /**
     * @param list the list whose entries the words are
     * @param favorites unused: the words are looked up in the list
     * @param words the words of the search result, in its order
     * @return the entries of the words before and after the item's (null at either end)
     * @throws IllegalArgumentException if the words do not hold the item's
     */
    public static Pair<WordItem, WordItem> getNeighbours(WordList list, FavoritesStore favorites, List<String> words, WordItem item) {
        // Only the first occurrence counts: if the word appears twice in words, its neighbours are
        // taken around the earlier one.
        int position = words.indexOf(item.getWord());
        if (position < 0) {
            throw new IllegalArgumentException(item.getWord());
        }
        // Example: words [a, b, c] and item b give (entry of a, entry of c), and item a gives
        // (null, entry of b); a neighbour with no entry in the list is also null.
        return new Pair<WordItem, WordItem>(position > 0 ? find(list, words.get(position - 1)) : null,
                position + 1 < words.size() ? find(list, words.get(position + 1)) : null);
    }

    private static WordItem find(WordList list, String word) {
        for (WordItem item : list) {
            if (item.getWord().equals(word)) {
                return item;
            }
        }
        return null;
    }
}
