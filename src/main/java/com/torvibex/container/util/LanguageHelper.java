/*
 * Reduces language codes to their lower-case language part and checks whether flashcards may be
 * made for a key.
 */
package com.torvibex.container.util;

import com.evrivo.core.WordList;
import com.torvibex.container.flashcard.cards.CardKey;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.Locale;

/**
 * Language codes as the dictionaries name them.
 */
public class LanguageHelper {
    /** The language part of a code, in lower case: "en_US" gives "en". */
    public static String normalize(String code) {
        // Splits at '_' or '-', so "zh-Hant" gives "zh"; a code with neither is only lower-cased.
        return code.split("[_-]")[0].toLowerCase(Locale.US);
    }

    /** What the flashcards offer a language. */
    public static class Support {
        /** Cards can be made for the word: it names a word of a list of words. */
        public static boolean isAvailable(CardKey key, WordList list) {
            // Both a word and a word list of the DICTIONARY type are needed.
            return key.word != null && list.getType() == JNIEngine.eWordListType.DICTIONARY;
        }
    }
}
