package com.torvibex.container.packs;

import com.torvibex.container.product.Product2;

/**
 * A product that a pack holds.
 */
public class PackEntry {
    public final Product2 product;

    PackEntry(Product2 product) {
        this.product = product;
    }
}
