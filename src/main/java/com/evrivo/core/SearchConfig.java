/*
 * Answers what a screen may offer for the single dictionary it was built with. getFilters,
 * getDictionariesOfType and isDirectionEnabled read that dictionary and its info. The hidden and
 * morphology lists are always empty, so hasMorphoDictionaries is always false. The map of picture
 * downloads is the only state that changes; it is handed out as is, so callers change it directly.
 */
package com.evrivo.core;

import com.torvibex.container.content.ContentFilter;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a screen's dictionaries offer: which are shown, which hold morphology, and the downloads of
 * their pictures.
 */
public class SearchConfig {
    private final Dictionary dictionary;
    private final Map<String, PictureDownload> pictureDownloads = new HashMap<String, PictureDownload>();

    SearchConfig(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    /** One filter a dictionary. */
    public Iterable<ContentFilter> getFilters() {
        // Always one filter, for the one dictionary, even when other lookups here see no
        // dictionary.
        return Collections.singletonList(new ContentFilter(dictionary));
    }

    /** The dictionaries kept out of the screens: none of the app's. */
    public Collection<Integer> getHiddenDictionaries() {
        return Collections.emptyList();
    }

    /** The dictionaries whose first list is of the type. */
    public Collection<Integer> getDictionariesOfType(JNIEngine.eWordListType type) {
        List<Integer> ids = new ArrayList<Integer>();
        // A null dictionary gives an empty list, and only list 0 is compared; e.g. asking for
        // DICTIONARY from a base whose first list is DICTIONARY gives a list holding that base's
        // id.
        if (dictionary != null && dictionary.getInfo().getListType(0) == type) {
            ids.add(dictionary.getId());
        }
        return ids;
    }

    /** Dictionaries of word forms apart from the articles: the app's bases keep the forms in their entries. */
    public List<Integer> getMorphoDictionaries() {
        return Collections.emptyList();
    }

    public boolean hasMorphoDictionaries() {
        return !getMorphoDictionaries().isEmpty();
    }

    /** The running downloads of picture bases, by base id. */
    public Map<String, PictureDownload> getPictureDownloads() {
        return pictureDownloads;
    }

    /** The translation direction can be switched: the base has more than one list of words. */
    public boolean isDirectionEnabled() {
        int lists = 0;
        // The null check sits in the loop condition, so a null dictionary runs no pass and gives
        // false. E.g. list types DICTIONARY, DICTIONARY plus one other count 2 and give true; a
        // single DICTIONARY list among others gives false.
        for (int i = 0; dictionary != null && i < dictionary.getInfo().getListCount(); i++) {
            lists += dictionary.getInfo().getListType(i) == JNIEngine.eWordListType.DICTIONARY ? 1 : 0;
        }
        return lists > 1;
    }
}
