package com.torvibex.container.product;

import com.torvibex.container.PrefsFile;
import com.torvibex.dictionary.LaunchApplication;

import java.util.Arrays;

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
        return name == null ? PurchaseState.ALL : PurchaseState.valueOf(name);
    }

    public void setShowMode(PurchaseState state) {
        PrefsFile.get(LaunchApplication.getInstance(), PrefsFile.Bases).edit().putString(KEY, state.name()).apply();
    }

    public Iterable<PurchaseState> getStates() {
        return Arrays.asList(PurchaseState.values());
    }
}
