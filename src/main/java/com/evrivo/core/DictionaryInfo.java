/*
 * Describes a dictionary's lists by position: a list id indexes both the languages array and the
 * types array, so the two must have the same length and order. getListCount counts the languages,
 * getList wraps one language code, getListType reads the matching type, and getLanguage takes the
 * first list's code.
 */
package com.evrivo.core;

import com.evrivo.wrappers.engine.JNIEngine;

import java.io.Serializable;

/**
 * What a dictionary's lists are: their languages and kinds. Items carry it, so it is Serializable.
 */
public class DictionaryInfo implements Serializable {
    private final String[] languages;
    private final JNIEngine.eWordListType[] types;

    /**
     * The arrays are kept as given, not copied. A list id outside 0 to length-1 makes getList and
     * getListType throw ArrayIndexOutOfBoundsException.
     */
    DictionaryInfo(String[] languages, JNIEngine.eWordListType[] types) {
        this.languages = languages;
        this.types = types;
    }

    public static class ListInfo {
        private final String languageCode;

        ListInfo(String languageCode) {
            this.languageCode = languageCode;
        }

        public String getLanguageCode() {
            return languageCode;
        }
    }

    public ListInfo getList(int listId) {
        return new ListInfo(languages[listId]);
    }

    public JNIEngine.eWordListType getListType(int listId) {
        return types[listId];
    }

    public int getListCount() {
        return languages.length;
    }

    /** The language of the dictionary's words: that of its first list. */
    public Language getLanguage() {
        // A dictionary with no lists throws here, and a code that no constant has gives
        // Language.Other.
        return Language.fromCode(languages[0]);
    }
}
