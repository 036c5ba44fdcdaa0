package com.torvibex.container;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogs about the user's products.
 */
public class ProductDialogs {

    /**
     * The register dialog of a product gets back the key it was registered with: it is done when
     * the product is owned by that serial.
     */
    public static boolean handleRegisterResult(Activity activity, Product2 product, String key) {
        return !TextUtils.isEmpty(key) && PurchaseType.getPurchaseType(product) == PurchaseType.SERIAL
                && key.equals(PrefsFile.get(activity, PrefsFile.BuyState).getString(PurchaseType.SERIAL.code + "_" + product.id, null));
    }

    /**
     * Tells the result of a purchase made outside the app: the products bought (null entries are
     * products this catalog does not know).
     */
    public static void showPurchaseResult(Activity activity, String title, String message, Product2... products) {
        StringBuilder text = new StringBuilder(message);
        for (Product2 product : products) {
            if (product != null) {
                text.append('\n').append(product.getName());
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** Names the products whose purchases were restored, under textRes; tells when there were none. */
    public static void showProductsRestored(Activity activity, int textRes, ArrayList<String> ids) {
        List<String> names = new ArrayList<String>(ids.size());
        for (String id : ids) {
            Product2 product = ProductCatalog.getInstance().findProduct(id);
            if (product != null) {
                names.add(product.getName());
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setPositiveButton(R.string.ok, null);
        if (names.isEmpty()) {
            builder.setMessage(R.string.restore_purchasing_nothing);
        } else {
            builder.setTitle(textRes).setMessage(TextUtils.join("\n", names));
        }
        builder.show();
    }
}
