/*
 * Wraps the billing service reached through BillingClient. purchase starts PurchaseActivity, which
 * asks the service to buy the first sku, turns the response code into a BillingResult and finishes
 * with it and the parsed Purchase, so the answer reaches the caller's onActivityResult.
 * getPurchases, consume and getSkuDetails call the service directly. They give empty or false
 * results while BillingClient is not initialized. Store answers are JSON strings parsed with
 * org.json, and a record that fails to parse is dropped.
 */
package com.torvibex.vending;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evrivo.core.billing.client.BillingClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's side of in-app billing: buys products with the store's billing service and hands the
 * answer back to the buying activity's onActivityResult.
 */
public class InAppBilling {
    public static final String EXTRA_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String EXTRA_BILLING_RESULT = "BILLING_RESULT";
    /**
     * Private key for the sku list that purchase passes to PurchaseActivity.
     */
    private static final String EXTRA_SKUS = "skus";

    /**
     * Buys the first of skus; the answer arrives in activity.onActivityResult(requestCode, ...)
     * with RESULT_OK when bought, and the extras INAPP_PURCHASE_DATA (Purchase) and BILLING_RESULT.
     */
    public static void purchase(Activity activity, int requestCode, ArrayList<String> skus) {
        // skus must hold at least one entry, since PurchaseActivity reads element 0.
        activity.startActivityForResult(new Intent(activity, PurchaseActivity.class)
                .putStringArrayListExtra(EXTRA_SKUS, skus), requestCode);
    }

    /** The purchases the store knows of; none while billing is not connected. */
    public static List<Purchase> getPurchases(Context context) {
        List<Purchase> result = new ArrayList<Purchase>();
        if (BillingClient.isInitialized()) {
            // The purchases come back as JSON strings under INAPP_PURCHASE_DATA_LIST; a missing
            // list gives an empty result.
            Bundle answer = BillingClient.getService().getPurchases(context.getPackageName());
            ArrayList<String> list = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for (int i = 0; list != null && i < list.size(); i++) {
                try {
                    result.add(Purchase.fromJson(list.get(i)));
                } catch (JSONException e) {
                    // skipped: not a purchase record
                }
            }
        }
        return result;
    }

    /** Uses up a bought product (test purchases); false if the store refuses. */
    public static boolean consume(Context context, Purchase purchase) {
        // Succeeds only on response code 0, the code that BillingResult.of maps to OK.
        return BillingClient.isInitialized()
                && BillingClient.getService().consumePurchase(context.getPackageName(), purchase.purchaseToken) == 0;
    }

    /** The store's prices of the products; none while billing is not connected. */
    public static ArrayList<SkuDetails> getSkuDetails(Context context, ArrayList<String> skus) {
        ArrayList<SkuDetails> result = new ArrayList<SkuDetails>();
        if (BillingClient.isInitialized()) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);
            ArrayList<String> list = BillingClient.getService().getSkuDetails(context.getPackageName(), query)
                    .getStringArrayList("DETAILS_LIST");
            for (int i = 0; list != null && i < list.size(); i++) {
                try {
                    JSONObject o = new JSONObject(list.get(i));
                    SkuDetails details = new SkuDetails();
                    // productId and price are required; a record missing either throws and is
                    // skipped.
                    details.productId = o.getString("productId");
                    details.price = o.getString("price");
                    // Micros are divided by a million, so price_amount_micros 1990000 becomes
                    // 1.99; without the field the amount stays NaN.
                    details.priceAmount = o.has("price_amount_micros") ? o.getLong("price_amount_micros") / 1000000d : Double.NaN;
                    // The currency is null when the store leaves it out.
                    details.currency = o.optString("price_currency_code", null);
                    result.add(details);
                } catch (JSONException e) {
                    // skipped: not a product's details
                }
            }
        }
        return result;
    }

    public enum BillingResult {
        OK,
        USER_CANCELED,
        ITEM_UNAVAILABLE,
        ALREADY_OWNED,
        ERROR;

        /** From the store's response code. */
        static BillingResult of(int responseCode) {
            // Any code not listed maps to ERROR, so callers always get one of the five values.
            switch (responseCode) {
                case 0: return OK;
                case 1: return USER_CANCELED;
                case 4: return ITEM_UNAVAILABLE;
                case 7: return ALREADY_OWNED;
                default: return ERROR;
            }
        }
    }

    /** A purchase as the store records it; purchaseState "0" is bought. */
    public static class Purchase implements Serializable {
        public final String orderId;
        public final String packageName;
        public final String productId;
        public final String purchaseTime;
        public final String purchaseState;
        public final String developerPayload;
        public final String purchaseToken;

        public Purchase(String orderId, String packageName, String productId, String purchaseTime,
                        String purchaseState, String developerPayload, String purchaseToken) {
            this.orderId = orderId;
            this.packageName = packageName;
            this.productId = productId;
            this.purchaseTime = purchaseTime;
            this.purchaseState = purchaseState;
            this.developerPayload = developerPayload;
            this.purchaseToken = purchaseToken;
        }

        /**
         * orderId and developerPayload are optional. packageName, productId, purchaseTime,
         * purchaseState and purchaseToken must be present, or JSONException is thrown. Time and
         * state are read as numbers and kept as decimal text, so state 0 becomes "0".
         */
        static Purchase fromJson(String json) throws JSONException {
            JSONObject o = new JSONObject(json);
            return new Purchase(o.optString("orderId"), o.getString("packageName"), o.getString("productId"),
                    String.valueOf(o.getLong("purchaseTime")), String.valueOf(o.getInt("purchaseState")),
                    o.optString("developerPayload"), o.getString("purchaseToken"));
        }
    }

    /** A product's price in the store. */
    public static class SkuDetails {
        public String productId;
        /** The price as shown. */
        public String price;
        /** NaN when the store does not tell it. */
        public double priceAmount = Double.NaN;
        public String currency;
    }

    /** Asks the billing service, then finishes with its answer. */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // BillingClient is initialized on first use so that getService can be called below.
            if (!BillingClient.isInitialized()) {
                BillingClient.initialize(this);
            }
            String sku = getIntent().getStringArrayListExtra(EXTRA_SKUS).get(0);
            Bundle answer = BillingClient.getService().buy(getPackageName(), sku, null);
            BillingResult result = BillingResult.of(answer.getInt("RESPONSE_CODE"));
            Intent data = new Intent().putExtra(EXTRA_BILLING_RESULT, result);
            if (result == BillingResult.OK) {
                try {
                    // Purchase is Serializable, which lets the whole record go into the result
                    // Intent.
                    data.putExtra(EXTRA_PURCHASE_DATA, Purchase.fromJson(answer.getString(EXTRA_PURCHASE_DATA)));
                } catch (JSONException e) {
                    // A bought answer whose purchase data cannot be parsed is reported as ERROR
                    // with RESULT_CANCELED, and the extra is overwritten so both agree.
                    data.putExtra(EXTRA_BILLING_RESULT, BillingResult.ERROR);
                    result = BillingResult.ERROR;
                }
            }
            // Only OK yields RESULT_OK. Every other outcome, a user cancel included, comes back as
            // RESULT_CANCELED with the BillingResult extra telling which.
            setResult(result == BillingResult.OK ? RESULT_OK : RESULT_CANCELED, data);
            finish();
        }
    }
}
