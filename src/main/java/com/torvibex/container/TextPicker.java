/*
 * Chooses between two resource ids: the second for a standalone catalog, the first otherwise,
 * asked anew on every call.
 */
package com.torvibex.container;

import com.torvibex.container.product.ProductCatalog;

/**
 * Picks the variant of a text for this build: a container of several dictionaries, or a standalone
 * dictionary.
 */
public class TextPicker {
    private static final TextPicker instance = new TextPicker();

    public static TextPicker get() {
        return instance;
    }

    public int pick(int containerRes, int standaloneRes) {
        return ProductCatalog.getInstance().isStandalone() ? standaloneRes : containerRes;
    }
}
