/*
 * Carries, as an immutable value, what a link asks to open: its kind, the dictionary, the entry's
 * position and an optional text to mark. Only the constructor sets the fields, so a request never
 * changes after it is made.
 */
package com.evrivo.translation.navigation.request;

/**
 * A request to open a place of a dictionary, made from a link of an article.
 */
public class TranslationRequest {
    public final RequestKind kind;
    public final int dictionaryId;
    /** The entry's place in the dictionary's first list. */
    public final int entryId;
    /** The text to mark in the article; null for none. */
    public final String text;

    public TranslationRequest(RequestKind kind, int dictionaryId, int entryId, String text) {
        this.kind = kind;
        this.dictionaryId = dictionaryId;
        this.entryId = entryId;
        this.text = text;
    }
}
