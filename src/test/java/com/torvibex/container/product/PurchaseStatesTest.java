/*
 * Checks the purchase-state filter over the catalog. In ALL mode it returns every product in
 * catalog order. In the bought-or-downloaded mode it passes only products that are owned or have a
 * component on the device. The test adds such a component by creating an empty file where
 * DownloadManager places that download and registering it, then unlocks the all-languages pack.
 * Downloads, purchase preferences and the purchase cache are cleared before and after, so each
 * test starts with nothing bought or downloaded.
 */
package com.torvibex.container.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvibex.container.DownloadManager;
import com.torvibex.container.PurchaseType;
import com.torvibex.container.Storages;
import com.torvibex.dictionary.LaunchApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseStatesTest {
    private final ProductCatalog catalog = ProductCatalog.getInstance();

    @Before
    @After
    public void forgetPurchasesAndDownloads() {
        DownloadManager.getInstance().deleteAll();
        // Preferences are reloaded before the cache is dropped, so the next ownership read uses
        // the cleared state.
        PurchaseType.reloadPreferences();
        PurchaseCache.getInstance().invalidate();
    }

    private static List<String> ids(List<Product2> products) {
        List<String> ids = new ArrayList<>();
        for (Product2 product : products) {
            ids.add(product.id);
        }
        return ids;
    }

    @Test
    public void theBoughtFilterLetsThroughWhatIsOwnedOrHasABaseOnTheDevice() throws Exception {
        PurchaseStates states = PurchaseStates.getInstance();
        assertEquals(PurchaseStates.PurchaseState.ALL, states.getShowMode());
        assertEquals(ids(catalog.getProducts()), ids(states.getProducts()));

        states.setShowMode(PurchaseStates.PurchaseState.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS);
        // the main dictionary ships with the app, the phrasebook is free
        assertEquals(Arrays.asList("dict_en_de", "phrases_en_es"), ids(states.getProducts()));

        Product2 french = catalog.findProduct("dict_en_fr");
        // The download's target path on the first storage Storages.getAll returns, the place the
        // manager looks for the file.
        File downloaded = DownloadManager.getTargetFile(french.getDownload(false), Storages.getAll(null).getFirst());
        assertTrue(downloaded.getParentFile().isDirectory() || downloaded.getParentFile().mkdirs());
        // createNewFile returns false if the file exists, so this also shows the cleanup left
        // nothing behind.
        assertTrue(downloaded.createNewFile());
        // Registers the file with the manager for the product; the next read lists dict_en_fr in
        // catalog order between the other two.
        DownloadManager.getInstance().update(french, french.getDownload(false));
        assertEquals(Arrays.asList("dict_en_de", "dict_en_fr", "phrases_en_es"), ids(states.getProducts()));

        PurchaseType.unlockProduct(LaunchApplication.getInstance(), catalog.findProduct("pack_all"));
        // The unlock is read back from preferences, after which every product passes the filter.
        PurchaseType.reloadPreferences();
        assertEquals(ids(catalog.getProducts()), ids(states.getProducts()));
    }
}
