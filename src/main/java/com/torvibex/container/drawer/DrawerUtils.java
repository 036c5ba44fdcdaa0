/*
 * Helpers for DrawerController that read and write its adapter, list view and selected item
 * directly. setUp refills the adapter from buildItems, which drops the targets the branding hides,
 * and then selects the entry for the host's current target. updateLayout works out the drawer's
 * width from the display metrics.
 */
package com.torvibex.container.drawer;

import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.evrivo.branding.Branding;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Rebuilds the drawer's items and sizes the drawer for its controller.
 */
class DrawerUtils {

    /**
     * Rebuilds the items (without the targets the branding hides), then selects and reveals the
     * host's own item.
     */
    static void setUp(DrawerController controller) {
        DrawerAdapter adapter = controller.adapter;
        adapter.setItems(buildItems(controller));
        // The cast requires the controller's activity to implement DrawerHost.
        NavigationTarget current = ((DrawerController.DrawerHost) controller.activity).getCurrentItemType();
        DrawerItem item = null;
        if (current != null) {
            item = adapter.findItem(current);
            int group = adapter.indexOfType(current);
            // When no item matches but a group of that type exists, the group row is selected
            // instead.
            if (item == null && group >= 0) {
                item = adapter.getGroupItem(group);
            }
        }
        controller.selectedItem = item;
        if (item != null) {
            adapter.revealItem(item);
        }
    }

    /**
     * A group that had children and lost all of them to the branding is left out too.
     */
    static ArrayList<DrawerItem> buildItems(DrawerController controller) {
        Branding branding = Branding.getInstance();
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        for (DrawerItem group : controller.buildAllItems()) {
            if (branding.hidesDrawerItem(group.type)) {
                continue;
            }
            // Read before the removal, since afterwards an emptied group and one that never had
            // children look the same.
            boolean hadChildren = group.hasChildren();
            // The iterator's own remove is needed to drop children during the loop; removing from
            // the list directly would throw ConcurrentModificationException.
            for (Iterator<DrawerItem> it = group.children.iterator(); it.hasNext(); ) {
                if (branding.hidesDrawerItem(it.next().type)) {
                    it.remove();
                }
            }
            if (!hadChildren || group.hasChildren()) {
                items.add(group);
            }
        }
        return items;
    }

    /**
     * The drawer is the screen width less an action bar's height, at most 320dp wide.
     *
     * @return whether the width changed
     */
    static boolean updateLayout(DrawerController controller) {
        DisplayMetrics metrics = controller.activity.getResources().getDisplayMetrics();
        // E.g. at density 2 on a 720 px screen: 720 − 112 = 608 against a cap of 640, so 608 px;
        // on a 1440 px screen the 640 px cap applies.
        int width = Math.min(metrics.widthPixels - Math.round(56 * metrics.density), Math.round(320 * metrics.density));
        ViewGroup.LayoutParams params = controller.listView.getLayoutParams();
        // An unchanged width skips setLayoutParams and the relayout it would cause.
        if (params.width == width) {
            return false;
        }
        params.width = width;
        controller.listView.setLayoutParams(params);
        return true;
    }
}
