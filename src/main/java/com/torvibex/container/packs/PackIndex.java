package com.torvibex.container.packs;

import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * Which products the packs of a catalog hold.
 */
public class PackIndex {
    private final ProductCatalog catalog;

    public PackIndex(ProductCatalog catalog) {
        this.catalog = catalog;
    }

    public Iterable<PackEntry> getEntries(Product2 pack) {
        List<PackEntry> entries = new ArrayList<PackEntry>();
        for (String id : pack.getPackContents()) {
            Product2 product = catalog.findProduct(id);
            if (product != null) {
                entries.add(new PackEntry(product));
            }
        }
        return entries;
    }
}
