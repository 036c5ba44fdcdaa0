/*
 * Carries what the word list asks the article screen to open: a CrossRef pairs the word's WordItem
 * with an anchor text, and both stay fixed once built.
 */
package com.torvibex.dictionary;

import com.evrivo.core.WordItem;

/**
 * What the word list hands to the article screen.
 */
public class WordsFragment {
    /**
     * A place in an article to open: the word's dictionary and an anchor in its articles
     * (DrawerController.PendingAction OPEN_CROSS_REF).
     */
    public static class CrossRef {
        public final WordItem item;
        public final String anchor;

        public CrossRef(WordItem item, String anchor) {
            this.item = item;
            this.anchor = anchor;
        }
    }
}
