/*
 * Keeps one opened Dictionary per product and reopens it when the product's licence switches
 * between demo and full. The data is read from the app's assets or from the first storage that
 * holds the base's file, as DownloadManager's state says. The constructor registers with
 * UpdateNotifier, so from the first getInstance call on, every change in a product's download
 * status reaches the DictionaryListeners.
 */
package com.torvibex.container;

import com.torvibex.container.product.DownloadBase;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.LicenseManager;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The dictionaries on this device; listeners hear when the products on the device change.
 */
public class DictionaryManager {
    private static DictionaryManager instance;

    private final CopyOnWriteArraySet<DictionaryListener> listeners = new CopyOnWriteArraySet<DictionaryListener>();
    private final Map<Product2, Dictionary> dictionaries = new HashMap<Product2, Dictionary>();

    public static DictionaryManager getInstance() {
        if (instance == null) {
            instance = new DictionaryManager();
        }
        return instance;
    }

    /**
     * A base downloaded or deleted changes what a product has on the device (UpdateNotifier): the
     * listeners hear of the product.
     */
    private DictionaryManager() {
        UpdateNotifier.getInstance().addListener(new UpdateNotifier.Listener() {
            @Override
            public void onStatusChanged(String productId) {
                LinkedList<Product2> products = new LinkedList<Product2>();
                // Every status change is passed on as a list holding just the product with that
                // id.
                products.add(ProductCatalog.getInstance().findProduct(productId));
                for (DictionaryListener listener : listeners) {
                    listener.onProductListChanged(products);
                }
            }
        });
    }

    public void addListener(DictionaryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DictionaryListener listener) {
        listeners.remove(listener);
    }

    /** The dictionary of the product the screens show. */
    public Dictionary getDictionary() {
        return getDictionary(LaunchApplication.getCurrentProduct());
    }

    /**
     * The product's dictionary as its licence opens it now: its demo, or all of it. It is opened
     * anew when the licence changed.
     * @return null if the product's dictionary base is not on the device
     */
    public synchronized Dictionary getDictionary(Product2 product) {
        boolean demo = LicenseManager.isDemo(product);
        Dictionary dictionary = dictionaries.get(product);
        // A cached null, from a missing base or a failed open, fails the first test and is tried
        // again on every call. Example: a product cached as a demo whose licence is now full has
        // isDemo() true against demo false, so the full base is opened and replaces the demo.
        if (dictionary == null || dictionary.isDemo() != demo) {
            // getDownload(demo) picks the demo base or the full one to match the licence as it
            // stands now.
            DownloadBase base = product.getDownload(demo);
            try {
                InputStream in = open(product, base);
                dictionary = in == null ? null : new Dictionary(JNIEngine.open(in, demo), demo);
            } catch (IOException e) {
                dictionary = null;
            }
            dictionaries.put(product, dictionary);
        }
        return dictionary;
    }

    private static InputStream open(Product2 product, DownloadBase base) throws IOException {
        // getDownloadState gives null only for a null base, so there is nothing to open.
        DownloadManager.DownloadState state = DownloadManager.getInstance().getDownloadState(product, base);
        if (state == null) {
            return null;
        }
        // A bundled base is read from the packaged assets at its folder and name, not from a
        // storage.
        if (state == DownloadManager.DownloadState.ASSETS) {
            return LaunchApplication.getInstance().getAssets().open(base.getAssetFolder() + File.separator + base.getAssetName());
        }
        // A MISSED state still searches the storages in order, so a file that has appeared since
        // the state was cached is still found; the first existing file wins.
        for (Storages.Asset storage : Storages.getAll(null)) {
            File file = new File(storage.path, base.getAssetPath(storage));
            if (file.isFile()) {
                return new FileInputStream(file);
            }
        }
        return null;
    }

    /** Closes the dictionaries opened so far; they are opened anew when asked for. */
    public synchronized void release() {
        // Only the cached references are dropped; the next getDictionary opens fresh ones.
        dictionaries.clear();
    }

    public interface DictionaryListener {
        /** @param products the products whose bases on the device changed */
        void onProductListChanged(LinkedList<Product2> products);
    }
}
