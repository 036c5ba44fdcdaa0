/*
 * Standalone screen that hosts the hide-blocks preview fragment, started by the control fragment
 * with single-letter extras. After the dictionary controller opens, onCreate sets the "t" extra as
 * the action bar subtitle and hands all of the intent's extras to the fragment's args field.
 */
package com.torvibex.dictionary;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.util.DeviceHelper;
import com.evrivo.branding.Branding;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.LicenseManager;

public class SettingsHideBlocksPreviewActivity extends ActionBarActivity {

    DictionaryController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        controller = LaunchApplication.getInstance().getController(this);
        // A controller that fails to open finishes the screen before the layout and the fragment
        // are set up.
        if (!controller.isOpened() && controller.open(false) != LicenseManager.LicenseResult.ERROR_NO) {
            finish();
            return;
        }

        setContentView(R.layout.settings_hide_blocks_preview_activity);
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        if (! Branding.getInstance().hasCustomIcon(this)) {
            getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getIconRes());
        }
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("t"));
        getSupportActionBar().setTitle(getResources().getIdentifier("hide_blocks_settings", "string", getPackageName()));

        SettingsHideBlocksPreviewFragment f = (SettingsHideBlocksPreviewFragment)getSupportFragmentManager().findFragmentById(R.id.settings_hide_blocks_preview_fragment);
        // The extras are passed on by assigning the field directly, not as fragment arguments.
        f.args = getIntent().getExtras();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the spacer weight from onCreate after each configuration change.
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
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
}
