/*
 * Ties an article's HTML to the WordItem it was made for, keeping the reference as it was given.
 */
package com.evrivo.translation;

import com.evrivo.core.WordItem;

/**
 * Where an article's HTML came from: the entry it was made for.
 */
public class TranslationSource {
    public final WordItem item;

    public TranslationSource(WordItem item) {
        this.item = item;
    }
}
