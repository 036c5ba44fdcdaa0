/*
 * Fetches the store's price details for every catalog product on a background AsyncTask, then on
 * the main thread passes them to PurchaseType.syncInAppPrices and tells each registered listener.
 * start collects the ids from ProductCatalog, launches a PriceTask and keeps it in task, which
 * isRunning reports and the task clears itself when it finishes. release cancels without
 * interrupting; a cancelled AsyncTask skips onPostExecute, so no prices are synced and no listener
 * is called. Listeners sit in a copy-on-write set, so one may remove itself while being notified.
 */
package com.torvibex.container;

import android.content.Context;
import android.os.AsyncTask;

import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.vending.InAppBilling;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Asks the store for the prices of the catalog's products and keeps them (PurchaseType.syncInAppPrices).
 */
public class PriceUpdater {

    public interface Listener {
        /** The prices changed. */
        void onDataChanged();
    }

    /**
     * The single shared instance, created when the class loads.
     */
    private static final PriceUpdater instance = new PriceUpdater();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    private PriceTask task;

    public static PriceUpdater getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return task != null;
    }

    public void start(Context context) {
        ArrayList<String> ids = new ArrayList<String>();
        for (Product2 product : ProductCatalog.getInstance().getProducts()) {
            ids.add(product.id);
        }
        // The application context is kept so the running query does not hold on to the calling
        // screen.
        task = new PriceTask(context.getApplicationContext());
        AppTasks.execute(task, ids);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Stops a running price query; its answer is dropped. */
    public void release() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    private class PriceTask extends AsyncTask<ArrayList<String>, Void, ArrayList<InAppBilling.SkuDetails>> {
        private final Context context;

        PriceTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<InAppBilling.SkuDetails> doInBackground(ArrayList<String>... ids) {
            // Runs off the main thread; ids[0] is the id list that start passed in.
            return InAppBilling.getSkuDetails(context, ids[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<InAppBilling.SkuDetails> details) {
            // Cleared before syncing and notifying, so listeners already see isRunning as false.
            task = null;
            PurchaseType.syncInAppPrices(context, details);
            for (Listener listener : listeners) {
                listener.onDataChanged();
            }
        }
    }
}
