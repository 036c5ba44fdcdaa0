// Stand-in for the Google Play billing service (not obtainable here): answers unpaid; only a test's own setPaid call lets a purchase go through,
// and only a test's own setPrice call gives a SKU a price.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final InAppBillingService instance = new InAppBillingService();
    private final Set<String> paid = new HashSet<String>();
    private final Map<String, String> owned = new HashMap<String, String>();
    /** The SKUs' details (JSON), by SKU. */
    private final Map<String, String> prices = new HashMap<String, String>();

    public static InAppBillingService getInstance() {
        return instance;
    }

    /**
     * The user's answer to buying a SKU: RESPONSE_CODE, and with RESULT_OK the purchase as
     * INAPP_PURCHASE_DATA (JSON), as Play answers. Unpaid, the user is taken to have cancelled.
     */
    public synchronized Bundle buy(String packageName, String sku, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else if (paid.remove(sku)) {
            try {
                String data = new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", packageName)
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", developerPayload == null ? "" : developerPayload)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .toString();
                owned.put(sku, data);
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putString("INAPP_PURCHASE_DATA", data);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        return answer;
    }

    /** The purchases the user owns: RESPONSE_CODE and INAPP_PURCHASE_DATA_LIST (JSON each), as Play answers. */
    public synchronized Bundle getPurchases(String packageName) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        return answer;
    }

    /** Uses up a bought SKU (test purchases), so that it can be bought again: RESPONSE_CODE, as Play answers. */
    public synchronized int consumePurchase(String packageName, String purchaseToken) {
        for (Map.Entry<String, String> entry : owned.entrySet()) {
            if (entry.getValue().contains(purchaseToken)) {
                owned.remove(entry.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * The store's details of the SKUs asked for in ITEM_ID_LIST: RESPONSE_CODE and DETAILS_LIST
     * (JSON each), as Play answers. A SKU without a price (see setPrice) is left out.
     */
    public synchronized Bundle getSkuDetails(String packageName, Bundle skus) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                details.add(prices.get(sku));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * For tests only: the SKU's price in the store, e.g. 4.99 "EUR"; a null amount takes it away.
     */
    public synchronized void setPrice(String sku, Double amount, String currencyCode) {
        if (amount == null) {
            prices.remove(sku);
            return;
        }
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        try {
            prices.put(sku, new JSONObject()
                    .put("productId", sku)
                    .put("type", "inapp")
                    .put("price", format.format(amount))
                    .put("price_amount_micros", Math.round(amount * 1000000))
                    .put("price_currency_code", currencyCode)
                    .toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests only: the user pays at the next purchase of this SKU. */
    public synchronized void setPaid(String sku) {
        paid.add(sku);
    }
}
