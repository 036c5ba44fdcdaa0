/*
 * Value key for a word in a dictionary, used to find a word's box and to replace boxes of the same
 * word; either field may be null.
 */
package com.torvibex.container.flashcard.cards;

import com.evrivo.core.WordItem;
import com.torvibex.dictionary.LaunchApplication;

import java.io.Serializable;

/**
 * Names the word a box of cards is made for: the dictionary and the word. Keys are equal by value.
 */
public class CardKey implements Serializable {
    public final String dictionaryId;
    public final String word;

    public CardKey(String dictionaryId, String word) {
        this.dictionaryId = dictionaryId;
        this.word = word;
    }

    /**
     * The key of a word of the dictionary the screens show.
     */
    public static CardKey from(WordItem item) {
        return new CardKey(LaunchApplication.getInstance().getCurrentDictionaryId(), item.getWord());
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf makes null fields comparable: two null ids are equal, and a null id also
        // equals the text "null".
        return o instanceof CardKey && String.valueOf(dictionaryId).equals(String.valueOf(((CardKey) o).dictionaryId))
                && String.valueOf(word).equals(String.valueOf(((CardKey) o).word));
    }

    @Override
    public int hashCode() {
        // Uses the same String.valueOf forms as equals, so equal keys always hash alike.
        return 31 * String.valueOf(dictionaryId).hashCode() + String.valueOf(word).hashCode();
    }
}
