/*
 * Runs a silent restore through PurchaseManager2 and reports the outcome to listeners. check first
 * takes the list ProductCatalog.findProducts returns; when the restore callback arrives it sets
 * completed, tells every listener the state changed, and reports updated purchases only if the
 * store returned a product outside that earlier list. completed stays true until release.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Context;

import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Checks, quietly, which products the store knows the user bought (see PurchaseManager2), and tells
 * the screens.
 */
public class PurchaseChecker {

    public interface Listener {
        /** @param restored purchases of the store were taken into the app's records */
        void onPurchasesUpdated(boolean restored);

        /** A check started or ended. */
        void onStateChanged();
    }

    private static final PurchaseChecker instance = new PurchaseChecker();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    private boolean completed;

    public static PurchaseChecker getInstance() {
        return instance;
    }

    /** @param context the screen that asks */
    public void check(Context context) {
        // Taken before the restore starts, so the comparison later sees only what the restore
        // added.
        final List<Product2> owned = ProductCatalog.findProducts();
        // The context is cast to Activity, so it must be one; silent true means no result dialog.
        PurchaseManager2.getInstance().restorePurchases((Activity) context, true, new PurchaseManager2.Callback() {
            @Override
            public void onPurchasesRestored(HashSet<Product2> restored) {
                completed = true;
                // Changes the set passed in by PurchaseManager2 in place; the store reporting {A,
                // B} with owned [A] leaves {B}, which is not empty, so listeners hear
                // onPurchasesUpdated(true).
                restored.removeAll(owned);
                for (Listener listener : listeners) {
                    // Every completed check reaches every listener here, even when nothing new was
                    // restored.
                    listener.onStateChanged();
                }
                if (!restored.isEmpty()) {
                    for (Listener listener : listeners) {
                        listener.onPurchasesUpdated(true);
                    }
                }
            }
        });
    }

    /** A check has ended since the last release. */
    public boolean isCompleted() {
        return completed;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The next catalog checks anew. */
    public void release() {
        completed = false;
    }
}
