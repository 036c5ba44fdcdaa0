/*
 * Marks a block of article text by its tag string, which is set once when the block is built.
 */
package com.evrivo.translation.article;

/**
 * A block of an article's text; its tag names its kind (e.g. "practical_pronunciation").
 */
public class TextEntry {
    public final String tag;

    public TextEntry(String tag) {
        this.tag = tag;
    }
}
