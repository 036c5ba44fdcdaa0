/*
 * Pairs a word from a text with a list of dictionary entries; the list starts empty and is filled
 * by its users, and the word never changes.
 */
package com.evrivo.morphology.analysis;

import com.evrivo.core.WordItem;

import java.util.LinkedList;

/**
 * A word of a text and the dictionary's entries for it (none if the dictionary has no such word).
 */
public class WordMatch {
    public final String word;
    public final LinkedList<WordItem> items = new LinkedList<WordItem>();

    public WordMatch(String word) {
        this.word = word;
    }
}
