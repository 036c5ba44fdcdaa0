/*
 * Drawer activity that can run as a child screen; Branding decides, from the current item type and
 * this class, whether it is in child mode. In child mode the drawer is locked closed, the action
 * bar shows an up arrow and the item's title, and home finishes the activity; otherwise the normal
 * navigation drawer is set up.
 */
package com.torvibex;

import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.drawer.DrawerItem;
import com.evrivo.branding.Branding;

public abstract class ChildDrawerActivity extends MainNavDrawerActivity implements DrawerController.DrawerHost {
    protected boolean isChildMode() {
        // Passes true and this class to the branding lookup; only AS_CHILD_ACTIVITY counts as
        // child mode.
        return Branding.ActivityMode.AS_CHILD_ACTIVITY == Branding.getInstance().resolveActivityMode(getCurrentItemType(),
                this, true, ChildDrawerActivity.this.getClass());
    }

    protected void resetTitle() {
        getSupportActionBar().setTitle(getCurrentItemType().getTitleRes());
        getSupportActionBar().setSubtitle((CharSequence) null);
    }

    protected void configureDrawer(View drawer) {
        if (isChildMode()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(false);
            // The default logo is set only when branding supplies no custom icon.
            if (!Branding.getInstance().hasCustomIcon(this)) {
                getSupportActionBar().setLogo(R.drawable.icon);
            }
            ((DrawerLayout) drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            resetTitle();
        } else {
            setUpNavigationDrawer(drawer);
        }
    }

    @Override
    public void onItemSelected(DrawerItem item) {
        // Any drawer selection resets the title from the current item type and clears the
        // subtitle.
        resetTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Home finishes the activity only in child mode; every other item, and home outside child
        // mode, goes to the parent class.
        if (isChildMode() && item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
