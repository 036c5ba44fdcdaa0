package com.torvibex.container.intent;

/**
 * Names of the extras the app's screens are started with.
 */
public class Extras {
    /** The store id of the product to show. */
    public static final String EXTRA_PRODUCT = "extra_product";
    /** The screen was started from a home-screen shortcut. */
    public static final String EXTRA_SHORTCUT = "extra_shortcut";
}
