package com.evrivo.core;

import static org.junit.Assert.assertEquals;

import com.evrivo.wrappers.engine.JNIEngine;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    private static List<String> words(List<WordItem> items) {
        List<String> words = new ArrayList<>();
        for (WordItem item : items) {
            words.add(item.getWord());
        }
        return words;
    }

    /** The whole shipped base, as a bought product opens it. */
    private static Dictionary openWhole() throws Exception {
        return new Dictionary(JNIEngine.open(LaunchApplication.getInstance().getAssets().open("bases/en_de.dict"), false), false);
    }

    @Test
    public void headwordsComeInTheLanguagesCollationAndPrefixesIgnoreCaseAndAccents() throws Exception {
        Dictionary dictionary = openWhole();
        assertEquals(Arrays.asList("apple", "bank", "big", "book", "bread", "café", "cat", "chair", "city", "day", "dog",
                "door", "ear", "friend", "garden", "go", "green", "house", "ice", "light", "Monday", "moon", "mountain",
                "night", "read", "run", "school", "sea", "sing", "small", "street", "sun", "table", "tree", "water",
                "window", "write"), words(dictionary.getWordList()));
        assertEquals(Arrays.asList("café"), words(dictionary.search("CAFE")));
        assertEquals(Arrays.asList("school", "sea", "sing", "small", "street", "sun"), words(dictionary.search("s")));
        assertEquals(Arrays.asList("Monday", "moon", "mountain"), words(dictionary.search("Mo")));
        assertEquals(Arrays.asList(), words(dictionary.search("zebra")));
        assertEquals(21, dictionary.find("moon"));
        assertEquals("<html><body><h1>moon</h1><p><i>noun</i></p><p>Mond</p></body></html>",
                dictionary.getArticle(dictionary.search("moon").get(0)));
    }

    @Test
    public void aProductWhoseDictionaryIsNotOnTheDeviceDoesNotOpen() {
        assertEquals(LicenseManager.LicenseResult.ERROR_NO_DICTIONARY,
                LicenseManager.check(ProductCatalog.getInstance().findProduct("dict_en_fr"), false));
        assertEquals(LicenseManager.LicenseResult.ERROR_NO, LicenseManager.check(LaunchApplication.getMainProduct(), false));
    }
}
