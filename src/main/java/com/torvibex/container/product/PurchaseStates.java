/*
 * Keeps the catalog's show mode in the shared preferences and filters the catalog by it.
 * setShowMode stores the mode's name under one key, and current reads it back on every call,
 * falling back to ALL when none is stored. Every instance and static caller therefore sees the
 * same mode. getProducts keeps every product under ALL; otherwise it keeps a product only when it
 * is bought or one of its bases is in a qualifying download state.
 */
package com.torvibex.container.product;

import com.torvibex.container.PrefsFile;
import com.torvibex.dictionary.LaunchApplication;

import com.torvibex.container.DownloadManager;
import com.torvibex.container.PurchaseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The filters of the catalog by what the user owns; the one chosen last is kept.
 */
public class PurchaseStates {

    public enum PurchaseState {
        ALL,
        BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS
    }

    private static final String KEY = "catalog_purchase_state";
    private static final PurchaseStates instance = new PurchaseStates();

    public static PurchaseStates getInstance() {
        return instance;
    }

    public static PurchaseState current() {
        String name = PrefsFile.get(LaunchApplication.getInstance(), PrefsFile.Bases).getString(KEY, null);
        // A stored name must match a constant, since valueOf throws IllegalArgumentException for
        // any other.
        return name == null ? PurchaseState.ALL : PurchaseState.valueOf(name);
    }

    public PurchaseState getShowMode() {
        return current();
    }

    /** The catalog's products the current filter lets through. */
    public List<Product2> getProducts() {
        List<Product2> result = new ArrayList<Product2>();
        for (Product2 product : ProductCatalog.getInstance().getProducts()) {
            // current() is read again for each product, so a mode set meanwhile applies to the
            // rest of the list.
            if (current() == PurchaseState.ALL || isBoughtOrDownloaded(product)) {
                result.add(product);
            }
        }
        return result;
    }

    /** The product is bought, or some base of it is on the device. */
    static boolean isBoughtOrDownloaded(Product2 product) {
        if (product.isPurchased()) {
            return true;
        }
        for (DownloadBase base : product.getBases()) {
            // Either of these two states counts; any other state of a base does not.
            if (DownloadManager.getInstance().getDownloadState(product, base).isAnyOf(
                    DownloadManager.DownloadState.ASSETS, DownloadManager.DownloadState.DOWNLOADED)) {
                return true;
            }
        }
        return false;
    }

    public void setShowMode(PurchaseState state) {
        PrefsFile.get(LaunchApplication.getInstance(), PrefsFile.Bases).edit().putString(KEY, state.name()).apply();
    }

    public Iterable<PurchaseState> getStates() {
        // The list is in declaration order, with ALL first.
        return Arrays.asList(PurchaseState.values());
    }
}
