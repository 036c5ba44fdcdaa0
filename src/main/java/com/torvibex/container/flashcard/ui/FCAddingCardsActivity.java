/*
 * Hosts the detail-settings fragment in its add-cards mode. On creation it reuses the fragment
 * that the fragment manager restored under its class-name tag, or makes a new one, and adds it
 * only when none is attached. Leaving through the back key or the home button reloads the box in
 * the fragment before finishing. Other menu items pass through only when checkTrialAndRelaunch
 * returns true.
 */
package com.torvibex.container.flashcard.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.ConfirmDialog;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.Branding;

/**
 * Shows the screen for adding new cards to a flashcard box.
 */
public class FCAddingCardsActivity extends ActionBarActivity
{
    protected FCDetailSettingsFragment detailSettingsFragment;

    /**
     * Looks for a restored fragment only when there is saved state. Otherwise, or when none is
     * found, it creates one with box id 0 in ADD_CARDS mode, and the result is cached in
     * detailSettingsFragment.
     */
    private FCDetailSettingsFragment findDetailSettingsFragmentOrCreate(Bundle savedInstanceState) {
        if (detailSettingsFragment == null) {
            if (savedInstanceState != null) {
                detailSettingsFragment = (FCDetailSettingsFragment) getSupportFragmentManager()
                        .findFragmentByTag(FCDetailSettingsFragment.class.getCanonicalName());
            }

            if (detailSettingsFragment == null) {
                detailSettingsFragment = FCDetailSettingsFragment.
                        newInstance(0L, FCDetailSettingsFragment.LaunchMode.ADD_CARDS);
            }
        }
        return detailSettingsFragment;
    }

    private void addFragmentIfAbsent(Fragment fragment, int containerId) {
        FragmentManager fm = getSupportFragmentManager();
        // The tag is the fragment's class name, the same one the lookup uses. Adding only when the
        // tag is absent avoids a second copy after the activity is recreated.
        if (fm.findFragmentByTag(fragment.getClass().getCanonicalName()) == null) {
            fm.beginTransaction().replace(containerId, fragment, fragment.getClass().getCanonicalName()).commit();
        }
    }

    /**
     * Static, so a fragment can open the dialog; Branding chooses the message text.
     */
    public static void showAddingInfoDialog(Fragment fragment) {
        ConfirmDialog.show(fragment.getActivity(),
                fragment.getString(R.string.flashcard_dialog_what_to_do),
                fragment.getString(Branding.getInstance().getAddingInfoMessageId()),
                DialogType.FLASHCARD_ADDING_INFO_DIALOG);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the spacer weight after each configuration change, as onCreate does.
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView = getLayoutInflater().inflate(R.layout.mflashcard_detail_settings_activity, null);
        setContentView(contentView);
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        detailSettingsFragment = findDetailSettingsFragmentOrCreate(savedInstanceState);
        addFragmentIfAbsent(detailSettingsFragment, R.id.flashcard_detail_settings_fragment);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);

        if (!Branding.getInstance().hasCustomIcon(this)) {
            getSupportActionBar().setLogo(R.drawable.icon);
        }

        getSupportActionBar().setTitle(R.string.translation_select_flashcard);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key by returning true, so the default back handling does not run.
        if (keyCode==KeyEvent.KEYCODE_BACK)
        {
            detailSettingsFragment.reloadBox();
            finish();
            return true;
        }
        else return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!FCMainActivity.checkTrialAndRelaunch(this)) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // When checkTrialAndRelaunch returns false, nothing runs and the item still counts as
        // consumed.
        if (FCMainActivity.checkTrialAndRelaunch(this)) {
            if (android.R.id.home == item.getItemId()) {
                detailSettingsFragment.reloadBox();
                finish();
            } else {
                consumed = super.onOptionsItemSelected(item);
            }
        }

        return consumed;
    }
}
