/*
 * Adapts the base translation screen for ShareActivity, which it must be hosted by because
 * getActivity() is cast to it throughout. Swipe is turned off, and on handhelds two views from the
 * inherited layout are hidden. Each time the options menu is prepared, the code either shows a
 * bottom toolbar holding the direction and launch buttons or puts those controls into the menu,
 * depending on device type and branding. When the no-match view is up, super's menu preparation is
 * skipped and toolbar buttons are hidden instead. initialize() asks for a menu rebuild so these
 * callbacks run again once base setup is done.
 */
package com.torvibex.dictionary;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.container.util.ViewUtils;
import com.evrivo.branding.Branding;

public class ShareTranslationFragment extends TranslationFragment
{
    /**
     * Visibility rule for the direction and launch items. On tablets the requested value is used
     * as is. On other devices the item is forced hidden when topBar is in tablet mode and the
     * screen is portrait, and gets the requested value otherwise. A null item, meaning the id was
     * not found in the menu, is ignored.
     */
    private void setMenuItemState(MenuItem item, boolean visible)
    {
        if (item != null) {
            if (DeviceHelper.isTablet()) {
                item.setVisible(visible);
            }
            else if (topBar != null && topBar.tabletMode
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                item.setVisible(false);
            }
            else {
                item.setVisible(visible);
            }
        }
    }

    /**
     * Toolbar path. The launch button is always shown. The direction button is shown only when
     * directionInfo.canSwitch() is true, and its icon is redrawn from the current direction only
     * when Branding enables direction icons.
     */
    private void showBottomToolbar()
    {
        if (bottomToolbar != null) {
            bottomToolbar.container.setVisibility(View.VISIBLE);

            ImageView directionButton = (ImageView) bottomToolbar.directionButton;
            if (directionButton != null) {
                if (Branding.getInstance().showDirectionIcons()) {
                    directionButton.setImageDrawable(
                            Branding.getInstance().getDirectionIcon(((ShareActivity)getActivity()).directionInfo.getDirection(), getActivity().getResources()));
                }
                directionButton.setVisibility(((ShareActivity)getActivity()).directionInfo.canSwitch() ? View.VISIBLE : View.GONE);
            }

            bottomToolbar.launchButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    boolean isTranslationActivity() {
        return true;
    }

    /**
     * Menu path, the alternative to showBottomToolbar(). The bottom toolbar container is hidden
     * first so the same controls do not also appear there. The direction item is visible only when
     * the search config enables direction and directionInfo can switch; otherwise it is hidden.
     */
    private void prepareMenu(Menu menu)
    {
        if (bottomToolbar != null)
            bottomToolbar.container.setVisibility(View.GONE);

        MenuItem direction = menu.findItem(R.id.direction);
        if (searchController.getConfig().isDirectionEnabled() && ((ShareActivity)getActivity()).directionInfo.canSwitch()) {
            if (Branding.getInstance().showDirectionIcons() && (direction != null)) {
                direction.setIcon(Branding.getInstance().getDirectionIcon(((ShareActivity)getActivity()).directionInfo.getDirection(), getActivity().getResources()));
            }
            setMenuItemState(direction, true);
        } else {
            setMenuItemState(direction, false);
        }

        MenuItem launch = menu.findItem(R.id.launch);
        setMenuItemState(launch, true);
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Only handheld devices lose the handheld bottom toolbar and loading views; tablets keep
        // them.
        if (!DeviceHelper.isTablet()) {
            ViewUtils.hide(R.id.toolbar_handheld_bottom, rootView);
            ViewUtils.hide(R.id.loading, rootView);
        }

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Skips all menu work while getActivity() is missing or finishing, getView() is null, or the search
        // controller is not ready.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null || !searchController.isOpened())
            return;

        // Either branch falls through to the toolbar-or-menu choice below, so the direction and
        // launch controls are still set up when no match is shown.
        if (isNoMatchVisible()) {
            hideSearchBars();

            if (bottomToolbar != null)
                bottomToolbar.setButtonsVisibility(View.GONE);

            if (tabletToolbar != null)
                tabletToolbar.setButtonsVisibility(View.GONE);
        } else {
            super.onPrepareOptionsMenu(menu);
        }


        // The bottom toolbar is used only on a non-tablet whose Branding says not to use a menu
        // toolbar for the current configuration. Every other combination routes the controls into
        // the options menu.
        if (!Branding.getInstance().useMenuToolbar(getResources().getConfiguration()) && !DeviceHelper.isTablet()) {
            showBottomToolbar();
        } else {
            prepareMenu(menu);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // When the activity asks for a hidden menu, nothing is inflated and
        // super.onCreateOptionsMenu is not called, so the menu stays empty.
        if (((ShareActivity)getActivity()).isMenuHidden()) {
            hideSearchBars();
        }
        else {
            // The share menu is inflated only when a tablet toolbar exists; otherwise the menu
            // holds only what super adds.
            if (tabletToolbar != null)
                inflater.inflate(R.menu.share, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that super leaves unhandled go to getActivity().onOptionsItemSelected.
        return super.onOptionsItemSelected(item) || (getActivity().onOptionsItemSelected(item));
    }

    @Override
    void initialize()
    {
        super.initialize();
        // Requests a fresh options menu after base initialization, so the create and prepare
        // callbacks above run again against the initialized state.
        getActivity().supportInvalidateOptionsMenu();
    }
}
