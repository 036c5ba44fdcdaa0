/*
 * Memoizes, per product id, whether the product's purchase type is anything but UNKNOWN, in one
 * shared instance; invalidate drops every answer so each product is asked again on its next
 * lookup.
 */
package com.torvibex.container.product;

import com.torvibex.container.PurchaseType;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether each product is bought, as the purchase records last said.
 */
public class PurchaseCache {
    private static final PurchaseCache instance = new PurchaseCache();
    private final Map<String, Boolean> purchased = new HashMap<String, Boolean>();

    public static PurchaseCache getInstance() {
        return instance;
    }

    /**
     * The lock covers lookup, computation and store, so one id is never computed by two threads at
     * once.
     */
    public synchronized boolean isPurchased(Product2 product) {
        Boolean result = purchased.get(product.id);
        if (result == null) {
            result = PurchaseType.getPurchaseType(product) != PurchaseType.UNKNOWN;
            // A false answer is stored too, so an unbought product is not asked again until
            // invalidate.
            purchased.put(product.id, result);
        }
        return result;
    }

    /** The records changed: ask them anew. */
    public synchronized void invalidate() {
        purchased.clear();
    }
}
