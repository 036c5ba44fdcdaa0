/*
 * Hosts the hide-blocks settings screen, with a control fragment and, on tablets, a two-pane
 * layout. After the dictionary controller opens, onCreate looks up both fragments and makes the
 * preview fragment the control fragment's listener, so choices made in the control pane are sent
 * to the preview. findFragmentById returns null when the layout has no preview fragment. Back key
 * presses go to the control fragment first.
 */
package com.torvibex.dictionary;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.DeviceHelper;
import com.evrivo.branding.Branding;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.LicenseManager;

public class SettingsHideBlocksActivity extends ActionBarActivity {

    /**
     * Package-private because the control fragment reads it directly through its activity
     * reference.
     */
    DictionaryController controller;
    private SettingsHideBlocksControlFragment controlFragment;
    private SettingsHideBlocksPreviewFragment previewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = LaunchApplication.getInstance().getController(this);
        // Opens the controller only if it is not open yet. Any result other than ERROR_NO finishes
        // the screen before the fragments are looked up.
        if (!controller.isOpened() && controller.open(false) != LicenseManager.LicenseResult.ERROR_NO) {
            finish();
            return;
        }

        setContentView(DeviceHelper.isTablet() ? R.layout.settings_hide_blocks_activity_twopanes : R.layout.settings_hide_blocks_control_activity);
        // Tablets use the two-pane spacer weight to match the two-pane layout chosen above.
        DeviceHelper.applySpacerWeight(this, DeviceHelper.isTablet() ? R.dimen.left_right_spacer_weight_twopanes : R.dimen.left_right_spacer_weight_center);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        if (! Branding.getInstance().hasCustomIcon(this)) {
            getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getIconRes());
        }
        getSupportActionBar().setTitle(getResources().getIdentifier("hide_blocks_settings", "string", getPackageName()));

        controlFragment = (SettingsHideBlocksControlFragment)getSupportFragmentManager().findFragmentById(R.id.settings_hide_blocks_control_fragment);
        previewFragment = (SettingsHideBlocksPreviewFragment)getSupportFragmentManager().findFragmentById(R.id.settings_hide_blocks_preview_fragment);

        controlFragment.setListener(previewFragment);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the same spacer weight choice as onCreate again after each configuration change.
        DeviceHelper.applySpacerWeight(this, DeviceHelper.isTablet() ? R.dimen.left_right_spacer_weight_twopanes : R.dimen.left_right_spacer_weight_center);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is built once the activity is finishing, for example after the controller failed
        // to open in onCreate.
        if (isFinishing()) {
            return false;
        }
        getMenuInflater().inflate(getResources().getIdentifier("hide_blocks_settings", "menu", getPackageName()), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment consumes Back while a help request is pending or while its popup is
        // visible. Otherwise the default key handling runs.
        if (!controlFragment.handleBackKey(keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }
}
