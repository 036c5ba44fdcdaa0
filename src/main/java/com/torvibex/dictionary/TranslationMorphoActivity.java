/*
 * Hosts the TranslationMorphoFragment declared in its layout. It opens the dictionary session
 * first and closes if that fails. The intent extras become the fragment's args before the fragment
 * resumes, which is when it reads them to load its content. The home button closes the screen, and
 * branding decides the icon, whether the title shows, and the action bar style.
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

public class TranslationMorphoActivity extends ActionBarActivity
{

    TranslationMorphoFragment fragment;

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Applied again on every configuration change, regardless of branding, because the
        // dimension can resolve differently.
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Check if the dictionary is not loaded
        DictionaryController session = ((LaunchApplication) this.getApplication()).getController(this);
        if (session.isOpened() == false)
        {
            // Any license result other than ERROR_NO ends the screen before any content is set.
            if (session.open(false) != LicenseManager.LicenseResult.ERROR_NO)
            {
                finish();
                return;
            }
        }

        setContentView(R.layout.translation_morpho_activity);
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);

        // The fragment is declared in the layout, so it exists after setContentView. Its args must
        // be set here, before onResume, where loadContent reads them.
        this.fragment = (TranslationMorphoFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
        this.fragment.args = getIntent().getExtras();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        if (!Branding.getInstance().hasCustomIcon(this))
        {
            getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getIconRes());
        }

        // The title shows only when branding's showMorphoHome is true.
        getSupportActionBar().setDisplayShowTitleEnabled(Branding.getInstance().showMorphoHome());

        Branding.getInstance().applyActionBarStyle(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
