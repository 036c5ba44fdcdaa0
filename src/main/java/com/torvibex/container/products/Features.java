/*
 * Turns a product's licence state into the features it may use: morphology is offered only when
 * LicenseManager does not report the product as a demo.
 */
package com.torvibex.container.products;

import com.evrivo.core.LicenseManager;
import com.torvibex.container.product.Product2;

/**
 * What a product offers as its licence allows it.
 */
public class Features {
    /** The forms of the words come with the whole dictionary, not with its demo. */
    public static boolean isMorphologyAvailable(Product2 product) {
        return !LicenseManager.isDemo(product);
    }
}
