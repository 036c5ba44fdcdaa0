/*
 * Drawer controller for a catalog of one product: its "My dictionaries" section always holds that
 * product and, unless the store is disabled, a restore entry showing when purchases were last
 * restored.
 */
package com.torvibex.container;

import android.view.View;

import com.torvibex.NavDrawerActivity;
import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.product.ProductCatalog;

import java.util.Collection;
import java.util.Collections;

/**
 * Drawer of a catalog that holds exactly one product: "My dictionaries" always lists that product,
 * bought or not, and there is nothing to manage.
 */
public class StandaloneDrawerController extends DrawerController {

    public StandaloneDrawerController(NavDrawerActivity activity, View root) {
        super(activity, root);
    }

    @Override
    protected Collection<? extends DrawerItem> buildMyDictionariesItems() {
        DrawerItem myDictionaries = new DrawerItem(NavigationTarget.MY_DICTIONARIES)
                .addChild(new DrawerItem(NavigationTarget.MY_DICTIONARIES_PRODUCT, getSingleProduct()));
        if (!ProductCatalog.isStoreDisabled()) {
            // The entry's extra is getRestoreInfo's text, or null when purchases were never
            // restored.
            myDictionaries.addChild(new DrawerItem(NavigationTarget.MY_DICTIONARIES_RESTORE, null, PurchaseHelper.getRestoreInfo(activity)));
        }
        // The section is the only one this method returns.
        return Collections.singletonList(myDictionaries);
    }
}
