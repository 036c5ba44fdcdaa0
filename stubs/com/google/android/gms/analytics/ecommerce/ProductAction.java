// Stand-in for Google Play services Analytics (not served here): an e-commerce action as hit parameters.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

    public static final String ACTION_PURCHASE = "purchase";
    public static final String ACTION_REMOVE = "remove";
    public static final String ACTION_REFUND = "refund";

    /**
     * Unlike Play services' ProductAction, which keeps its parameters private, this stub exposes
     * them publicly.
     */
    public final Map<String, String> params = new HashMap<String, String>();

    public ProductAction(String action) {
        params.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        if (transactionId != null) {
            params.put("&ti", transactionId);
        }
        return this;
    }

    public ProductAction setCheckoutStep(int step) {
        params.put("&cos", String.valueOf(step));
        return this;
    }
}
