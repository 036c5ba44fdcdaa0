/*
 * Keeps one app-wide pair of chosen languages, source and target, and filters product lists by it.
 * getLanguageChoices builds the menu of languages from the products, isApplicable tells whether
 * filtering makes sense, and filter applies the current choice, adding placeholder rows for a
 * header and for an empty result. The instance is static, so a choice made on one screen holds for
 * every caller until it is set again.
 */
package com.torvibex.container.model;

import android.content.res.Resources;
import android.util.Pair;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.PurchaseStates;
import com.torvibex.container.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The catalog's filter by the languages a product translates from and to. ALL ("_all_languages")
 * lets every product through.
 */
public class LanguageFilter {
    public static final String ALL = "_all_languages";
    private static final LanguageFilter instance = new LanguageFilter();

    private String sourceLanguage = ALL;
    private String targetLanguage = ALL;

    public static LanguageFilter getInstance() {
        return instance;
    }

    public static CharSequence getLanguageName(Resources resources, String language) {
        return resources.getString(nameRes(resources, language));
    }

    private static int nameRes(Resources resources, String language) {
        return ALL.equals(language) ? R.string.lang_all : ResourceUtils.getLanguageNameRes(resources, language);
    }

    /**
     * The languages to choose from: all, then each language of the products (those the show mode
     * lets through), with the string naming it.
     */
    public List<Pair<String, Integer>> getLanguageChoices(Resources resources, List<Product2> products, PurchaseStates.PurchaseState showMode) {
        TreeSet<String> languages = new TreeSet<String>();
        for (Product2 product : products) {
            // Outside ALL mode, unpurchased products add no language to the menu.
            if (showMode == PurchaseStates.PurchaseState.ALL || product.isPurchased()) {
                for (String language : new String[]{product.sourceLanguage, product.targetLanguage}) {
                    if (language != null && !ALL.equals(language)) {
                        // The TreeSet drops repeats and sorts by code, so the choices follow the
                        // order of the codes, not of the names.
                        languages.add(language);
                    }
                }
            }
        }
        List<Pair<String, Integer>> choices = new ArrayList<Pair<String, Integer>>();
        choices.add(new Pair<String, Integer>(ALL, R.string.lang_all));
        for (String language : languages) {
            choices.add(new Pair<String, Integer>(language, nameRes(resources, language)));
        }
        return choices;
    }

    /** The products are of more than one language pair, so filtering helps. */
    public boolean isApplicable(List<Product2> products) {
        TreeSet<String> pairs = new TreeSet<String>();
        for (Product2 product : products) {
            // Products de>en, de>en and fr>en give two pairs, so the result is true. Any number of
            // products of a single pair gives false.
            pairs.add(product.sourceLanguage + ">" + product.targetLanguage);
        }
        return pairs.size() > 1;
    }

    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public void setSourceLanguage(String language) {
        sourceLanguage = language;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public void setTargetLanguage(String language) {
        targetLanguage = language;
    }

    private static boolean matches(String wanted, String language) {
        // A product whose language is ALL passes any choice, and any product passes when the
        // choice is ALL.
        return ALL.equals(wanted) || wanted.equals(language) || ALL.equals(language);
    }

    /**
     * The products of the chosen languages. While a language is chosen, a row "results for" it
     * comes first, and a row "lang_not_found" stands for no product.
     */
    public List<Product2> filter(List<Product2> products) {
        List<Product2> result = new ArrayList<Product2>();
        for (Product2 product : products) {
            if (matches(sourceLanguage, product.sourceLanguage) && matches(targetLanguage, product.targetLanguage)) {
                result.add(product);
            }
        }
        if (!ALL.equals(sourceLanguage) || !ALL.equals(targetLanguage)) {
            // If only a target is chosen, or both languages are, the header names the target. Only
            // with a source alone does it name the source.
            result.add(0, ALL.equals(targetLanguage)
                    ? Product2.createPlaceholder("lang_results", sourceLanguage, null)
                    : Product2.createPlaceholder("lang_results", null, targetLanguage));
            // Size 1 means only the header was added: source de with products fr>en alone gives
            // [results, not found].
            if (result.size() == 1) {
                result.add(Product2.createPlaceholder("lang_not_found", null, null));
            }
        }
        return result;
    }
}
