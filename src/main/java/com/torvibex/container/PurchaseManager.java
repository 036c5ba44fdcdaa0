/*
 * Keeps one running purchase flow plus the listeners told about unlocked products. startPurchase
 * cancels any flow in progress and starts a new InAppPurchaseFlow. The host activity forwards its
 * results through onActivityResult to that flow, which reports back through handleResult. On
 * success, completePurchase unlocks the product, informs the user and notifies listeners. A flow
 * marked cancelled has its results ignored, so starting a new purchase or calling release silences
 * the previous one.
 */
package com.torvibex.container;

import android.content.Intent;
import android.util.Pair;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.config.SyncManager;
import com.torvibex.container.drawer.NavigationHelper;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.analytics.AnalyticsTracker;

import java.util.HashSet;

public class PurchaseManager {

    /**
     * Created lazily by getInstance and shared for the whole process.
     */
    private static PurchaseManager instance;
    /**
     * Holds at most one flow; it is null when idle and is cleared by clearFlow or cancelPurchase.
     */
    private PurchaseFlow currentFlow;
    /**
     * A set, so adding the same listener twice registers it once; the order of notification is not
     * defined.
     */
    private HashSet<PurchaseListener> listeners = new HashSet<PurchaseListener>(2);

    private PurchaseManager() {
    }

    public static PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    /**
     * successMessage chooses the feedback: a non-null message shows a dialog titled with the
     * product name, while null navigates to dictionary management, passing the product unless it
     * is the full pack. Analytics and purchase registration run only when store purchase data is
     * given, so onPurchaseSuccess, which passes null, skips them.
     */
    private void completePurchase(ActionBarActivity activity, Product2 product, String successMessage, com.torvibex.vending.InAppBilling.Purchase lastPurchase) {
        PurchaseType.unlockProduct(activity, product);

        if (successMessage != null) {
            com.torvibex.container.dialogs.ConfirmDialog.show(activity, product.getName(), successMessage);
        } else {
            NavigationHelper.navigate(null, activity, NavigationTarget.MY_DICTIONARIES_MANAGE, product.isFullPack()? null: product);
        }

        getInstance().notifyListeners(product);
        if (lastPurchase != null) {
            LaunchApplication.getInstance().getAnalytics().
                    trackInAppPurchase(product, lastPurchase, AnalyticsTracker.userType(ProductCatalog.getStoreType(), ProductCatalog.getBuildType()));
            SyncManager.schedulePurchaseRegistration(LaunchApplication.getInstance(), product, lastPurchase);
        }

    }

    /**
     * Compares by identity, so a stale flow that finishes late cannot clear a newer flow that
     * replaced it.
     */
    private void clearFlow(PurchaseFlow purchaseFlow) {
        if (currentFlow == purchaseFlow) {
            currentFlow = null;
        }
    }

    public void startPurchase(ActionBarActivity activity, Product2 product) {
        // Cancelling first keeps the one-flow rule, and any results that still arrive for the old
        // flow are ignored.
        cancelPurchase();
        currentFlow = new InAppPurchaseFlow(activity, product);
        currentFlow.start();
    }

    public void addListener(PurchaseListener listener) {
        listeners.add(listener);
    }

    void notifyListeners(Product2 product) {
        for (PurchaseListener listener : listeners) {
            listener.onPurchaseChanged(product);
        }
    }

    public boolean onActivityResult(ActionBarActivity activity, int requestCode, int resultCode, Intent data) {
        // Returns false when there is no live flow, so the caller can treat the result as not
        // handled.
        if (currentFlow != null && !currentFlow.cancelled) {
            return currentFlow.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    public void cancelPurchase() {
        if (currentFlow != null) {
            // The flag is set before cancel() and the reference is then dropped, so both
            // onActivityResult and handleResult ignore anything the old flow still receives.
            currentFlow.cancelled = true;
            currentFlow.cancel();
            currentFlow = null;
        }
    }

    void onPurchaseSuccess(ActionBarActivity activity, Product2 product) {
        completePurchase(activity, product, activity.getString(R.string.in_app_buy_successfull), null);
    }

    /** The catalog is gone: a running purchase is dropped. */
    public void release() {
        cancelPurchase();
    }

    public void removeListener(PurchaseListener listener) {
        listeners.remove(listener);
    }

    public interface PurchaseListener {
        void onPurchaseChanged(Product2 product);
    }

    static abstract class PurchaseFlow {
        final ActionBarActivity activity;
        final Product2 product;
        boolean cancelled;

        PurchaseFlow(ActionBarActivity activity, Product2 product) {
            this.activity = activity;
            this.product = product;
        }

        protected abstract void start();

        protected final void handleResult(Pair<PurchaseResult, Object> pair, com.torvibex.vending.InAppBilling.Purchase lastPurchaseData) {
            // Clears this flow first, even when it is cancelled, so a finished flow never stays as
            // the current one.
            PurchaseManager.getInstance().clearFlow(this);
            if (cancelled) {
                return;
            }
            // pair.second must be a String message, or null on success; an unexpected result kind
            // throws.
            switch(pair.first) {
                case SUCCESS:
                    String successMessage = (String) pair.second;
                    PurchaseManager.getInstance().completePurchase(activity, product, successMessage, lastPurchaseData);
                    break;
                case ERROR:
                    com.torvibex.container.dialogs.ConfirmDialog.showMessage(activity, (String)pair.second);
                    break;
                case CANCELED:
                    //не делаем ничего, пользователь сам отменил продолжение покупки.
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        protected abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

        protected abstract void cancel();
    }
}
