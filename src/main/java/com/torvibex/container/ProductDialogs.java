/*
 * Static helpers for product dialogs: a check that a register dialog's key matches the serial
 * stored for the product, a message listing products bought outside the app, and the list of
 * products whose purchases were restored. Ids are resolved through ProductCatalog, and products it
 * does not know are left out of the texts. Each dialog helper casts the activity to
 * FragmentActivity, so callers must pass one.
 */
package com.torvibex.container;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.dialogs.ConfirmDialog;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.dialogs.PurchasedProductsDialog;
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
        // The isEmpty test comes first, so a null key never reaches equals; the stored serial is
        // read from BuyState under SERIAL.code, an underscore and the product id, and must equal
        // the key exactly.
        return !TextUtils.isEmpty(key) && PurchaseType.getPurchaseType(product) == PurchaseType.SERIAL
                && key.equals(PrefsFile.get(activity, PrefsFile.BuyState).getString(PurchaseType.SERIAL.code + "_" + product.id, null));
    }

    /**
     * Tells the result of a purchase made outside the app: the products bought (null entries are
     * products this catalog does not know).
     */
    public static void showPurchaseResult(Activity activity, String title, String message, Product2... products) {
        // The message comes first, then one line per known product; a message with two known
        // products and one null gives three lines.
        StringBuilder text = new StringBuilder(message);
        for (Product2 product : products) {
            if (product != null) {
                text.append('\n').append(product.getName());
            }
        }
        ConfirmDialog.show((FragmentActivity) activity, title, text.toString());
    }

    /** Names the products whose purchases were restored, under textRes; tells when there were none. */
    public static void showProductsRestored(Activity activity, int textRes, ArrayList<String> ids) {
        // Sized for all ids, but ids the catalog does not know are dropped, so the list may come
        // out shorter.
        List<Product2> products = new ArrayList<Product2>(ids.size());
        for (String id : ids) {
            Product2 product = ProductCatalog.getInstance().findProduct(id);
            if (product != null) {
                products.add(product);
            }
        }
        // Also taken when every id is unknown, not only when ids is empty.
        if (products.isEmpty()) {
            ConfirmDialog.showMessage((FragmentActivity) activity, activity.getString(R.string.restore_purchasing_nothing));
        } else {
            // the restored products, with help on restoring purchases made elsewhere
            PurchasedProductsDialog.PurchasedProductsBuilder args = new PurchasedProductsDialog.PurchasedProductsBuilder();
            args.showMoreInfoButton(true);
            args.setProducts(products.toArray(new Product2[products.size()]));
            args.setTitleRes(textRes);
            new PurchasedProductsDialog().show((FragmentActivity) activity, args, DialogType.PURCHASED_PRODUCTS_TAG, null);
        }
    }
}
