/*
 * Holds one flag telling how an item was reached. The copy constructor lets WordItem.copy give
 * each copy its own flags, so setting linked on a copy leaves the original as it was.
 */
package com.evrivo.core;

import java.io.Serializable;

/**
 * How an item was reached: linked items were opened from a link in another article.
 */
public class ItemFlags implements Serializable {
    private boolean linked;

    public ItemFlags() {
    }

    public ItemFlags(ItemFlags flags) {
        this.linked = flags.linked;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }
}
