/*
 * Reads the purchases the store holds and records them through PurchaseType, one restore at a
 * time. restorePurchases starts a RestoreTask unless one is pending. The task queries InAppBilling
 * off the main thread; then on the main thread it saves each purchase of a known product, splits
 * them into restored and errored by state, stamps the restore time, notifies
 * ProductRefreshListeners, shows a dialog unless silent and last calls the callback. Migration and
 * consumption also end in notifyChanged. release cancels and drops pendingTask, and the finished
 * task clears it itself.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.vending.InAppBilling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Restores the purchases the store knows of into the app's purchase records.
 */
public class PurchaseManager2 {

    public interface Callback {
        void onPurchasesRestored(HashSet<Product2> restored);
    }

    public interface ProductRefreshListener {
        void onProductsChanged(HashSet<Product2> products, ArrayList<Product2> errored);
    }

    /**
     * Created lazily, under the class lock, by getInstance.
     */
    private static PurchaseManager2 instance;
    /**
     * A plain HashSet; notifyChanged walks a copy, so a listener may remove itself while it is
     * being told.
     */
    private final HashSet<ProductRefreshListener> listeners = new HashSet<ProductRefreshListener>(2);
    private RestoreTask pendingTask;

    public static synchronized PurchaseManager2 getInstance() {
        if (instance == null) {
            instance = new PurchaseManager2();
        }
        return instance;
    }

    /** A restore of purchases is running. */
    public boolean hasPendingPurchase() {
        return pendingTask != null;
    }

    public void addListener(ProductRefreshListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProductRefreshListener listener) {
        listeners.remove(listener);
    }

    private static final String MIGRATED_KEY = "purchases_migrated";

    /** The purchases of the legacy apps have been taken over. */
    public boolean isMigrationDone() {
        // Read through the application instance so no screen is needed; false until
        // migratePurchases has run.
        return PrefsFile.get(LaunchApplication.getInstance(), PrefsFile.BuyState).getBoolean(MIGRATED_KEY, false);
    }

    /** Takes over the products bought in the legacy apps as store purchases. */
    public void migratePurchases(Activity activity, Product2[] purchases) {
        HashSet<Product2> migrated = new HashSet<Product2>();
        for (Product2 product : purchases) {
            // Every product is marked a store purchase before the flag is saved, and listeners get
            // the whole set with no errors.
            PurchaseType.markMarketPurchase(product);
            migrated.add(product);
        }
        PrefsFile.get(activity, PrefsFile.BuyState).edit().putBoolean(MIGRATED_KEY, true).apply();
        notifyChanged(migrated, new ArrayList<Product2>());
    }

    private void notifyChanged(HashSet<Product2> products, ArrayList<Product2> errored) {
        for (ProductRefreshListener listener : new ArrayList<ProductRefreshListener>(listeners)) {
            listener.onProductsChanged(products, errored);
        }
    }

    /**
     * After a purchase (request 666) the store's purchase records are read into the app's, with
     * their order data.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 666 starts a silent restore, with no screen and no
        // callback; 666 still returns true on failure, so the caller treats it as handled.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK) {
            restorePurchases(null, true, null);
        }
        return requestCode == 666;
    }

    /** Test purchases: the store forgets them, and so does the app. */
    public void consumePurchases(Activity activity, ArrayList<String> skus) {
        HashSet<Product2> consumed = new HashSet<Product2>();
        for (InAppBilling.Purchase purchase : InAppBilling.getPurchases(activity)) {
            Product2 product = ProductCatalog.getInstance().findProduct(purchase.productId);
            // The product must be in the catalog and its id in skus, and the app's record is
            // cleared only when the store reports the consume succeeded, so a failed consume
            // leaves the product bought.
            if (product != null && skus.contains(purchase.productId) && InAppBilling.consume(activity, purchase)) {
                PurchaseType.clearInAppPurchase(product);
                consumed.add(product);
            }
        }
        // Listeners are told even when nothing was consumed, then with an empty set.
        notifyChanged(consumed, new ArrayList<Product2>());
    }

    /** Drops a running restore; its answer is not used. */
    public void release() {
        if (pendingTask != null) {
            // cancel(false) lets a running query finish but skips onPostExecute, so no record,
            // dialog or callback follows.
            pendingTask.cancel(false);
            pendingTask = null;
        }
    }

    /**
     * @param activity null when no screen asks (then silent)
     * @param silent no dialog tells the result.
     */
    void restorePurchases(Activity activity, boolean silent, Callback callback) {
        // Only one restore runs at a time; a silent call while one is pending starts nothing and
        // its callback is not kept.
        if (pendingTask == null) {
            pendingTask = new RestoreTask(activity, silent, callback);
            AppTasks.execute(pendingTask);
        } else if (!silent) {
            // a screen's request takes over a quiet one that is running
            pendingTask.activity = activity;
            // The running task keeps its own callback and context; only the dialog target and
            // silence change.
            pendingTask.silent = false;
        }
    }

    private class RestoreTask extends AsyncTask<Void, Void, List<InAppBilling.Purchase>> {
        /**
         * Not final because restorePurchases may replace it while the task runs.
         */
        private Activity activity;
        private final Context context;
        private boolean silent;
        private final Callback callback;

        RestoreTask(Activity activity, boolean silent, Callback callback) {
            this.activity = activity;
            // The application context keeps the task from holding the screen during the query;
            // with no screen the application instance is used.
            this.context = activity != null ? activity.getApplicationContext() : LaunchApplication.getInstance();
            this.silent = silent;
            this.callback = callback;
        }

        @Override
        protected List<InAppBilling.Purchase> doInBackground(Void... params) {
            return InAppBilling.getPurchases(context);
        }

        @Override
        protected void onPostExecute(List<InAppBilling.Purchase> purchases) {
            // Cleared first, so a restore asked for by a listener or by the callback below starts
            // a new task.
            pendingTask = null;
            HashSet<Product2> restored = new HashSet<Product2>();
            ArrayList<Product2> errored = new ArrayList<Product2>();
            ArrayList<String> ids = new ArrayList<String>();
            for (InAppBilling.Purchase purchase : purchases) {
                Product2 product = ProductCatalog.getInstance().findProduct(purchase.productId);
                if (product == null) {
                    // Purchases of products not in the catalog go into neither set.
                    continue;
                }
                // Every known purchase is saved whatever its state; only state "0" counts as
                // restored. Purchases of A in "0" and B in "1" give restored {A}, errored [B] and
                // ids ["A"].
                PurchaseType.savePurchase(product, purchase);
                if ("0".equals(purchase.purchaseState)) {
                    restored.add(product);
                    ids.add(product.id);
                } else {
                    errored.add(product);
                }
            }
            // Stamped even when the store returned no purchases, so getRestoreInfo shows the last
            // restore that finished.
            PrefsFile.get(context, PrefsFile.BuyState).edit().putLong(PurchaseHelper.RESTORE_TIME_KEY, System.currentTimeMillis()).apply();
            notifyChanged(restored, errored);
            if (!silent && !activity.isFinishing()) {
                // TextPicker chooses the standalone or container wording; ids names only the
                // restored products.
                ProductDialogs.showProductsRestored(activity, TextPicker.get().pick(
                        R.string.restore_purchasing_success,
                        R.string.restore_purchasing_success_single_product), ids);
            }
            if (callback != null) {
                // Runs last, after the listeners and the dialog.
                callback.onPurchasesRestored(restored);
            }
        }
    }
}
