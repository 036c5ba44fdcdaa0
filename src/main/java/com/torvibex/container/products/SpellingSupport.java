/*
 * Lists the spelling game's language codes in a fixed-size list, on which adding or removing
 * throws UnsupportedOperationException.
 */
package com.torvibex.container.products;

import java.util.Arrays;
import java.util.Collection;

/**
 * The spelling game's languages.
 */
public class SpellingSupport {
    public static final Collection<String> LANGUAGES = Arrays.asList("en", "de", "fr", "es", "it", "zh");
}
