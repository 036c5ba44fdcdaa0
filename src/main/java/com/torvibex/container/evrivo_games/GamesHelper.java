/*
 * Finds words for the spelling game. getDictionary walks the catalog to the first product whose
 * source language matches and whose main download is in assets or downloaded, and opens it through
 * the dictionary manager. findWord then searches that dictionary for the first of several word
 * forms that matches.
 */
package com.torvibex.container.evrivo_games;

import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryInfo;
import com.evrivo.core.WordItem;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;

import java.util.List;
import java.util.Locale;

/**
 * The words the spelling game plays with: those of the dictionaries of a language.
 */
public class GamesHelper {
    /** The dictionary of a product of the catalog whose words are of the language; null if none is on the device. */
    public static Dictionary getDictionary(String language) {
        for (Product2 product : ProductCatalog.getInstance().getProducts()) {
            // The catalog order decides which product is used when several match.
            if (language.equals(product.sourceLanguage) && isInstalled(product, language)) {
                return LaunchApplication.getInstance().getDictionaryManager().getDictionary(product);
            }
        }
        return null;
    }

    /**
     * @param words the forms of the word to look for, the first first
     * @param exact the headword must be the form itself, else it may begin with it
     * @return the index in the first list of the first form found; -1 if none is
     */
    public static int findWord(Dictionary dictionary, List<String> words, boolean exact) {
        dictionary.select(-1);
        for (String word : words) {
            if (word == null) {
                // Null forms are skipped, so the list may hold gaps.
                continue;
            }
            int index = dictionary.find(word);
            // An index at or past getCount has no item, so the form counts as not found.
            if (index < dictionary.getCount()) {
                String found = dictionary.getItem(null, index, false, false).getWord();
                // E.g. for "run", exact accepts only "run", while the prefix test also accepts
                // "running"; both compares are case-sensitive.
                if (exact ? found.equals(word) : found.startsWith(word)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /** The word as the game compares it: in lower case of its language. */
    public static String normalizeWord(WordItem item, DictionaryInfo info) {
        return item.getWord().toLowerCase(new Locale(info.getList(item.getListId()).getLanguageCode()));
    }

    /** The product's dictionary of the language is on the device. */
    public static boolean isInstalled(Product2 product, String language) {
        // Checks the download returned for false, after the same language test that getDictionary
        // applies.
        return language.equals(product.sourceLanguage) && isBaseInstalled(product, product.getDownload(false));
    }

    public static boolean isBaseInstalled(Product2 product, DownloadBase base) {
        DownloadManager.DownloadState state = DownloadManager.getInstance().getDownloadState(product, base);
        // A null state counts as not installed.
        return state != null && state.isAnyOf(DownloadManager.DownloadState.ASSETS, DownloadManager.DownloadState.DOWNLOADED);
    }
}
