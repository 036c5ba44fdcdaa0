package com.torvibex.container;

import com.torvibex.container.product.Product2;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The dictionaries on this device; listeners hear when the list of products changes.
 */
public class DictionaryManager {
    private static DictionaryManager instance;

    private final CopyOnWriteArraySet<DictionaryListener> listeners = new CopyOnWriteArraySet<DictionaryListener>();

    public static DictionaryManager getInstance() {
        if (instance == null) {
            instance = new DictionaryManager();
        }
        return instance;
    }

    public void addListener(DictionaryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DictionaryListener listener) {
        listeners.remove(listener);
    }

    public interface DictionaryListener {
        void onProductListChanged(LinkedList<Product2> products);
    }
}
