/*
 * Reads a product's trial length and the catalog's trial flags for showing the trial offer.
 */
package com.torvibex.container.product;

import java.util.Set;

/**
 * The trial a product offers before it is bought.
 */
public class TrialDuration {

    public enum Flag {
        /** The drawer shows the privacy policy the trial is given under. */
        SHOW_POLICY_DRAWER
    }

    /** @return the number of trial days, as text. */
    public static String getDays(Product2 product) {
        return String.valueOf(product.trialDays);
    }

    public static Set<Flag> getFlags() {
        // Returns the catalog's field itself, not a copy.
        return ProductCatalog.getInstance().trialFlags;
    }
}
