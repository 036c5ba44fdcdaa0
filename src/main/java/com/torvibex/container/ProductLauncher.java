/*
 * Opens the word screen for a product whose download state is ASSETS or DOWNLOADED; otherwise
 * remembers the product in a static field as the one waiting for its dictionary. The field holds
 * at most one product: a new launch replaces it, and a successful launch or clear empties it.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Intent;

import com.torvibex.container.product.Product2;
import com.torvibex.dictionary.WordsActivity;

/**
 * Opens a product's dictionary; a product whose dictionary is not on the device yet waits for it.
 */
public class ProductLauncher {
    private static Product2 waiting;

    public static void launch(Activity activity, Product2 product, DownloadManager.DownloadState state) {
        if (state != null && state.isAnyOf(DownloadManager.DownloadState.ASSETS, DownloadManager.DownloadState.DOWNLOADED)) {
            waiting = null;
            // CLEAR_TOP with SINGLE_TOP reuses a WordsActivity already in the back stack instead
            // of stacking a new one.
            activity.startActivity(new Intent(activity, WordsActivity.class)
                    .putExtras(WordsActivity.buildArgs(product, -1, null))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else {
            waiting = product;
        }
    }

    /** No product waits any more (the screen that asked is gone). */
    public static void clear() {
        waiting = null;
    }

    /** The product is to be opened once its dictionary is downloaded. */
    public static boolean isWaitingFor(Product2 product) {
        // Called on product, so a null waiting gives false; product itself must not be null.
        return product.equals(waiting);
    }
}
