/*
 * Serves as the base for screens that carry the navigation drawer, which the subclass builds by
 * calling setUpNavigationDrawer with its layout root. Every lifecycle hook checks for a null
 * controller, so a screen that never sets up the drawer still works. Once set up, the controller
 * is registered, its toggle is synced after creation, and it is refreshed on each resume. It is
 * unregistered in onDestroy before the superclass tears the screen down. Each screen also holds
 * its own BannerHelper.
 */
package com.torvibex;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.drawer.NavigationTarget;

/**
 * A screen of the navigation drawer. The subclass lays out a drawer root (mdrawer_layout) and
 * calls setUpNavigationDrawer with it; the drawer is then kept current until the screen is gone.
 */
public abstract class MainNavDrawerActivity extends NavDrawerActivity {
    private DrawerController drawerController;

    /**
     * The screen's own menu items are offered only while the drawer is closed.
     */
    public static boolean isOptionsMenuEnabled(Activity activity) {
        // Any other Activity, and a drawer screen before setup, counts as having a closed drawer,
        // so its menu stays enabled.
        DrawerController controller = activity instanceof MainNavDrawerActivity
                ? ((MainNavDrawerActivity) activity).getDrawerController() : null;
        return controller == null || !controller.isDrawerOpen();
    }

    /**
     * @return null until setUpNavigationDrawer has run
     */
    public DrawerController getDrawerController() {
        return drawerController;
    }

    protected void setUpNavigationDrawer(View root) {
        drawerController = DrawerController.create(this, root);
        // register here is matched by unregister in onDestroy.
        drawerController.register();
    }

    @Override
    public abstract NavigationTarget getCurrentItemType();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerController != null) {
            // Synced in onPostCreate, after onCreate and the restore of saved state, so the toggle
            // icon matches the drawer's restored open or closed state.
            drawerController.drawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (drawerController != null) {
            drawerController.refreshOnResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (drawerController != null) {
            // Unregistered before super.onDestroy, while the screen is still whole.
            drawerController.unregister();
        }
        super.onDestroy();
    }

    /**
     * Home opens and closes the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first. Because && binds tighter than ||, a missing
        // controller or an item the toggle did not handle goes on to the superclass.
        return drawerController != null && drawerController.drawerToggle.onOptionsItemSelected(item)
                || super.onOptionsItemSelected(item);
    }

    private final com.torvibex.container.AdManager.BannerHelper bannerHelper = new com.torvibex.container.AdManager.BannerHelper();

    public com.torvibex.container.AdManager.BannerHelper getBannerHelper() {
        return bannerHelper;
    }
}
