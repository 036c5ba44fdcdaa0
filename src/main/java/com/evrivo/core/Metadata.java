/*
 * Builds the map of picture stores once for a dictionary, with a single store under the
 * dictionary's own id. ImageStore.respond looks stores up here by key.a, so a key naming any other
 * id finds no store and gets no picture.
 */
package com.evrivo.core;

import android.util.SparseArray;

/**
 * What a dictionary holds besides its articles: its picture stores.
 */
public class Metadata {
    private final SparseArray<ImageStore> imageStores = new SparseArray<ImageStore>();

    Metadata(Dictionary dictionary) {
        imageStores.put(dictionary.getId(), new ImageStore(dictionary));
    }

    /** The picture stores by their key (TMetadataExtKey.a): the base's own, under the base's id. */
    public SparseArray<ImageStore> getImageStores() {
        return imageStores;
    }
}
