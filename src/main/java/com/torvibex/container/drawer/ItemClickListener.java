/*
 * Handles clicks and expansion in the drawer's expandable list for DrawerController. A click on a
 * leaf row goes through select. select updates the controller's selection, stores the pending
 * navigation as a Runnable in the list view's tag, and asks the controller to close the drawer.
 * Opening a group collapses every other group.
 */
package com.torvibex.container.drawer;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Selecting an item closes the drawer; the navigation to the item's screen waits in the list's
 * tag until the drawer is closed (see DrawerController.createToggle).
 */
class ItemClickListener implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnChildClickListener {

    private final DrawerController controller;
    private final ExpandableListView listView;
    private final DrawerAdapter adapter;

    ItemClickListener(DrawerController controller, ExpandableListView listView, DrawerAdapter adapter) {
        this.controller = controller;
        this.listView = listView;
        this.adapter = adapter;
    }

    /**
     * A group with children opens or closes; one without is an item of its own.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        DrawerItem group = adapter.getGroupItem(groupPosition);
        if (group.hasChildren()) {
            // Returning false leaves expanding or collapsing the group to the list itself.
            return false;
        }
        select(group);
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        select(adapter.getChildItem(groupPosition, childPosition));
        // Returning true marks the click as handled.
        return true;
    }

    /**
     * One group is open at a time.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        for (int i = 0, count = adapter.getGroupCount(); i < count; i++) {
            if (i != groupPosition) {
                // Collapsing a group that is already closed has no effect, so all other groups are
                // closed without a check.
                listView.collapseGroup(i);
            }
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // nothing to do: the list redraws the group's arrow itself
    }

    /**
     * The item is highlighted while the drawer closes. The host's own item needs no navigation;
     * for any other, the host's selection comes back once the other screen has been opened.
     */
    private void select(final DrawerItem item) {
        final DrawerItem previous = controller.selectedItem;
        controller.selectedItem = item;
        // Refreshed first, so the new highlight is drawn while the drawer slides shut.
        controller.refresh();
        // Clicking the item already selected sets no tag.
        if (item != previous) {
            listView.setTag(new Runnable() {
                @Override
                public void run() {
                    // Set back before navigating, so the host's highlight is right again when the
                    // opened screen is left.
                    controller.selectedItem = previous;
                    NavigationHelper.navigate(null, controller.activity, item.type, item.arg);
                }
            });
        }
        controller.closeDrawer();
    }
}
