/*
 * Checks the singleton language filter against the shared product catalog. It covers the language
 * choices offered, that ALL on both sides passes every product through unchanged, and which rows
 * remain once a target and then a source language are chosen. The chosen languages live on the
 * singleton, so the after-hook sets both back to ALL and later tests see no filtering.
 */
package com.torvibex.container.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.product.PurchaseStates;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageFilterTest {
    /**
     * The same instance the app uses, so languages set here are the ones its filter applies.
     */
    private final LanguageFilter filter = LanguageFilter.getInstance();

    @After
    public void showAllLanguages() {
        filter.setSourceLanguage(LanguageFilter.ALL);
        filter.setTargetLanguage(LanguageFilter.ALL);
    }

    /** The rows: a product's id, a placeholder's id with its language. */
    private static List<String> rows(List<Product2> products) {
        List<String> rows = new ArrayList<>();
        for (Product2 product : products) {
            // A placeholder row carries its languages, so an assertion can tell a heading from a
            // not-found row: a placeholder with id lang_results, no source and target fr becomes
            // "lang_results>fr". A real product gives only its id.
            rows.add(Product2.isPlaceholder(product)
                    ? product.id + (product.sourceLanguage != null ? ":" + product.sourceLanguage : "")
                            + (product.targetLanguage != null ? ">" + product.targetLanguage : "")
                    : product.id);
        }
        return rows;
    }

    @Test
    public void aChosenLanguageListsItsProductsUnderAHeadingOrTellsThereAreNone() {
        List<Product2> products = ProductCatalog.getInstance().getProducts();
        assertTrue(filter.isApplicable(products));
        List<String> choices = new ArrayList<>();
        for (Pair<String, Integer> choice : filter.getLanguageChoices(LaunchApplication.getInstance().getResources(),
                products, PurchaseStates.PurchaseState.ALL)) {
            choices.add(choice.first + "=" + LaunchApplication.getInstance().getString(choice.second));
        }
        assertEquals(Arrays.asList("_all_languages=All languages", "de=German", "en=English", "es=Spanish", "fr=French"), choices);
        // With ALL on both sides, filtering must keep every product in catalog order.
        assertEquals(rows(products), rows(filter.filter(products)));

        // With target fr, the heading comes first, then the matching dictionary and the pack.
        filter.setTargetLanguage("fr");
        // the pack is of all languages
        assertEquals(Arrays.asList("lang_results>fr", "dict_en_fr", "pack_all"), rows(filter.filter(products)));

        filter.setSourceLanguage("de");
        // Source de with target fr matches no product, not even the pack, so only the heading and
        // the lang_not_found placeholder remain.
        assertEquals(Arrays.asList("lang_results>fr", "lang_not_found"), rows(filter.filter(products)));
    }
}
