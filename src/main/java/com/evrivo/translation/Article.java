/*
 * Holds an article's entry and list type, and splits its HTML into text entries: one per opening
 * div with a double-quoted class, in page order.
 */
package com.evrivo.translation;

import com.evrivo.translation.article.TextEntry;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An article as shown: its entry, the kind of list it is from, and its blocks of text by kind (the
 * classes of the HTML's blocks).
 */
public class Article {
    private static final Pattern BLOCK = Pattern.compile("<div class=\"([^\"]+)\"");

    private final ArticleEntry entry;
    private final JNIEngine.eWordListType listType;
    private final List<TextEntry> entries = new ArrayList<TextEntry>();

    public Article(ArticleEntry entry, JNIEngine.eWordListType listType, String html) {
        this.entry = entry;
        this.listType = listType;
        // Example: <div class="hideblock">…<div class="a b"> gives the entries hideblock and "a
        // b"; each class value is taken whole, not split on spaces.
        for (Matcher matcher = BLOCK.matcher(html); matcher.find(); ) {
            entries.add(new TextEntry(matcher.group(1)));
        }
    }

    public JNIEngine.eWordListType getListType() {
        return listType;
    }

    public Iterable<TextEntry> getEntries() {
        return entries;
    }

    public ArticleEntry getEntry() {
        return entry;
    }
}
