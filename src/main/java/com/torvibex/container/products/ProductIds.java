/*
 * Parses the ivs_product_ids resource once, on first use, into a map from store product id to IVS
 * id, and answers later lookups from that map under the class lock.
 */
package com.torvibex.container.products;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.product.Product2;
import com.torvibex.dictionary.LaunchApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The ids the catalog's products have on the account server (IVS), from the resource
 * ivs_product_ids ("store id=IVS id" entries).
 */
public class ProductIds {

    private static Map<String, String> ivsIds;

    /**
     * @return the product's IVS id as decimal text, null for a product the server does not know.
     */
    public static synchronized String getIvsId(Product2 product) {
        if (ivsIds == null) {
            ivsIds = new HashMap<String, String>();
            for (String entry : LaunchApplication.getInstance().getResources().getStringArray(R.array.ivs_product_ids)) {
                // Splits at the first '=', so "a=b=c" maps "a" to "b=c"; a later entry with the
                // same key wins. Every entry must hold '='.
                int split = entry.indexOf('=');
                ivsIds.put(entry.substring(0, split), entry.substring(split + 1));
            }
        }
        return ivsIds.get(product.id);
    }
}
