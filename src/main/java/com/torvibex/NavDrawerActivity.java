/*
 * Acts as the default host for the drawer. It ignores open and close events, puts the selected
 * item's title on the support action bar, and names no drawer item of its own. Subclasses override
 * only the parts they need.
 */
package com.torvibex;

import android.view.View;

import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.NavigationTarget;

/**
 * A screen that can hold the navigation drawer (DrawerController); the drawer tells it when it
 * opens, closes and which item is selected.
 */
public class NavDrawerActivity extends ActionBarActivity implements DrawerController.DrawerHost {

    /**
     * Does nothing by default.
     */
    public void onDrawerOpened(View drawerView) {
    }

    /**
     * Does nothing by default.
     */
    public void onDrawerClosed(View drawerView) {
    }

    /**
     * The action bar shows the selected item's title; with no item selected the screen keeps its
     * own title.
     */
    @Override
    public void onItemSelected(DrawerItem selectedItem) {
        if (selectedItem != null) {
            getSupportActionBar().setTitle(selectedItem.title);
        }
    }

    /**
     * @return null: this screen is no item of the drawer
     */
    @Override
    public NavigationTarget getCurrentItemType() {
        return null;
    }
}
