// Stand-in for Google Play services Analytics (not served here): an e-commerce product as hit parameters.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    /**
     * Unlike Play services' Product, which keeps its parameters private, this stub exposes them as
     * a public map.
     */
    public final Map<String, String> params = new HashMap<String, String>();

    private Product put(String key, Object value) {
        if (value != null) {
            params.put(key, String.valueOf(value));
        }
        return this;
    }

    public Product setId(String id) {
        return put("id", id);
    }

    public Product setName(String name) {
        return put("nm", name);
    }

    public Product setCategory(String category) {
        return put("ca", category);
    }

    public Product setBrand(String brand) {
        return put("br", brand);
    }

    public Product setQuantity(int quantity) {
        return put("qt", quantity);
    }

    public Product setPrice(double price) {
        return put("pr", price);
    }

    public Product setCouponCode(String couponCode) {
        return put("cc", couponCode);
    }
}
