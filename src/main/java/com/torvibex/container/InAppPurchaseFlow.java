/*
 * Drives a single in-app purchase. start asks InAppBilling to buy one product under request code
 * 666. The activity result carrying that code is turned into a PurchaseResult, paired with a
 * message, and passed with any purchase record to the base class handleResult. Results with other
 * request codes are left untouched.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.product.Product2;
import com.torvibex.vending.InAppBilling;

import java.util.ArrayList;

class InAppPurchaseFlow extends PurchaseManager.PurchaseFlow {
    InAppPurchaseFlow(ActionBarActivity activity, Product2 product) {
        super(activity, product);
    }

    @Override
    protected void start() {
        // The billing call takes a list of ids, and this flow always puts exactly one product in
        // it.
        ArrayList<String> ids = new ArrayList<String>(1);
        ids.add(product.id);
        InAppBilling.purchase(activity, 666, ids);
    }

    @Override
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller route results for other request codes elsewhere; past
        // this check the result is consumed and true is returned.
        if (requestCode != 666)
            return false;

        //тут по другому - так как ответ на покупку
        //лучше (если можно) достать его данные.
        final InAppBilling.Purchase lastPurchaseData = data != null && data.hasExtra("INAPP_PURCHASE_DATA") ?
                (InAppBilling.Purchase)data.getSerializableExtra("INAPP_PURCHASE_DATA"):
                null;

        final Pair<PurchaseResult, Object> result;
        final InAppBilling.BillingResult r = data != null && data.hasExtra("BILLING_RESULT") ?
                (InAppBilling.BillingResult) data.getSerializableExtra("BILLING_RESULT") :
                null;

        // RESULT_OK gives SUCCESS with a null message, which makes completePurchase navigate to
        // dictionary management instead of showing a dialog.
        if (resultCode == Activity.RESULT_OK) {
            result = new Pair<PurchaseResult, Object>(PurchaseResult.SUCCESS, null);
        } else if (data != null && data.hasExtra("BILLING_RESULT")) {
            switch (r) {
                case USER_CANCELED:
                    result = new Pair<PurchaseResult, Object>(PurchaseResult.CANCELED, PurchaseResult.CANCELED);
                    break;
                // An already owned item still counts as success, so the product is unlocked; the
                // non-null message makes completePurchase show it in a dialog.
                case ALREADY_OWNED:
                    result = new Pair<PurchaseResult, Object>(PurchaseResult.SUCCESS,
                            activity.getString(R.string.in_app_buy_allready_owned));
                    break;
                case ITEM_UNAVAILABLE:
                    result = new Pair<PurchaseResult, Object>(PurchaseResult.ERROR,
                            activity.getString(R.string.in_app_buy_item_unavailable));
                    break;
                default:
                    result = new Pair<PurchaseResult, Object>(PurchaseResult.ERROR,
                            activity.getString(R.string.in_app_buy_error));
                    break;
            }
        } else {
            result = new Pair<PurchaseResult, Object>(PurchaseResult.ERROR,
                    activity.getString(R.string.in_app_buy_error));
        }

        // Purchase data read from the extra is passed whatever the outcome, but handleResult hands
        // it on only for SUCCESS, where it drives analytics and purchase registration.
        handleResult(result, lastPurchaseData);

        return true;
    }

    /**
     * Left empty because cancellation works through the cancelled flag, which PurchaseManager sets
     * before calling this.
     */
    @Override
    protected void cancel() {

    }
}
