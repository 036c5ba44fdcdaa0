/*
 * Hosts the translation screen. It makes sure the dictionary session is open, attaches or reuses a
 * TranslationSwipeFragment under a fixed tag, and hands it the intent extras as its arguments. On
 * restore, the item saved in onSaveInstanceState is written back into the intent before those
 * extras are handed over, so the fragment reopens the word that was last shown. Menu, key, search
 * and activity-result events are forwarded to the fragment. The screen closes itself when the
 * dictionary cannot be opened, or when it starts while an OPEN_MANAGE action is pending.
 */
package com.torvibex.dictionary;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.drawer.DrawerController.PendingAction;
import com.torvibex.container.util.DeviceHelper;
import com.evrivo.branding.Branding;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.LicenseManager;
import com.evrivo.core.SettingsHelper;
import com.evrivo.core.WordItem;

public class TranslationActivity extends NavDrawerActivity
{

    /**
     * Set in onCreate, either found by tag after recreation or newly added. It stays null when
     * onCreate finishes early because the dictionary could not be opened.
     */
    protected TranslationFragment fragment;

    /**
     * The extras built by PurchaseHelper.createArgs from the word become the fragment's arguments
     * in onCreate, and the result goes back to the caller under requestCode.
     */
    public static void start(ActionBarActivity activity, WordItem word, int requestCode)
    {
        activity.startActivityForResult(new Intent(activity, TranslationActivity.class).putExtras(PurchaseHelper.createArgs(word)), requestCode);
    }

    /**
     * Protected so a subclass can supply another root view; onCreate passes the result straight to
     * setContentView.
     */
    protected View inflateLayout()
    {
        return getLayoutInflater().inflate(R.layout.translation_activity, null);
    }

    /**
     * With product-icon branding, the product's icon replaces the action bar icon unless the
     * branding supplies a custom one. Otherwise the icon is made transparent and the back-arrow
     * drawable serves as the home indicator.
     */
    void setupActionBar()
    {
        if (Branding.getInstance().useProductIcon())
        {
            if (!Branding.getInstance().hasCustomIcon(this))
            {
                getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getIconRes());
            }
        }
        else
        {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.appbar_back);
            getSupportActionBar().setIcon(android.R.color.transparent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The fragment gets first chance at the home button; the activity closes only when
                // the fragment does not consume it.
                if (!this.fragment.onOptionsItemSelected(item))
                {
                    finish();
                }
                break;

            default:
                // Reporting other items as unhandled lets normal menu processing continue.
                result = false;
                break;
        }
        return result;
    }

    @Override
    public ActionBarActivity.ScreenType getScreenType()
    {
        return ActionBarActivity.ScreenType.PRODUCT;
    }

    @Override
    protected String getScreenName()
    {
        return "Article";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Needed because onCreate can finish before the fragment is assigned.
        if (this.fragment != null)
        {
            this.fragment.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The spacer weight is a dimension resource, so it is applied again because it can resolve
        // differently for the new configuration.
        if (Branding.getInstance().useCenteredLayout())
        {
            DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The base class may already have finished the activity; nothing else is set up in that
        // case.
        if (isFinishing()) return;

        DictionaryController session = ((LaunchApplication) getApplication()).getController(this);

        // Close the screen if the dictionary is not opened and cannot be opened
        if (session.isOpened() == false)
        {
            // Any license result other than ERROR_NO ends the screen before a layout is set.
            if (session.open(false) != LicenseManager.LicenseResult.ERROR_NO)
            {
                finish();
                return;
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(inflateLayout());

        if (Branding.getInstance().useCenteredLayout())
        {
            DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        }

        // After recreation the fragment manager restores the fragment under this tag. Adding
        // another would stack a second copy, so a new TranslationSwipeFragment is added only when
        // none is found.
        this.fragment = (TranslationFragment) getSupportFragmentManager().findFragmentByTag("SHDD_TRANSLATION_FRAGMENT");
        if (this.fragment == null)
        {
            this.fragment = new TranslationSwipeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.translation_fragment, this.fragment, "SHDD_TRANSLATION_FRAGMENT").commit();
        }

        // Restored state takes priority over the launch extras. The saved item is written into the
        // intent as an ITEM request, together with its flags, so the fragment reopens the word
        // last shown rather than the one first requested.
        if (savedInstanceState != null && savedInstanceState.containsKey("item"))
        {
            getIntent().putExtra("type", TranslationFragment.RequestType.ITEM);
            getIntent().putExtra("item", savedInstanceState.getSerializable("item"));
            if (savedInstanceState.containsKey("flags"))
            {
                getIntent().putExtra("flags", savedInstanceState.getBundle("flags"));
            }
        }

        // Assigned on every creation, including restores, because the fragment reads these
        // arguments directly.
        this.fragment.arguments = getIntent().getExtras();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        setupActionBar();

        // The title uses the dictionary of the requested word when there is one; otherwise it uses
        // the dictionary selected in settings, with no word.
        if (this.fragment.arguments.containsKey("item"))
        {
            WordItem word = (WordItem) this.fragment.arguments.getSerializable("item");
            this.fragment.updateActionBarTitles(this, session.getDictionary(word.getDictionaryId()), word);
        }
        else
        {
            this.fragment.updateActionBarTitles(this, session.getDictionary(SettingsHelper.getSelectedDictionaryId()), null);
        }
    }

    @Override public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // Keys the fragment reports as handled stop here; all others get the default handling.
        if (this.fragment.onBackKey(keyCode, event))
        {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the word currently shown, not the one first requested, plus any flags; onCreate
        // reads both back. A NullPointerException, for example when no controller exists yet, is
        // logged, and the state is saved without these entries.
        try
        {
            outState.putSerializable("item", this.fragment.translationController.getCurrentItem());
            if (this.fragment.arguments.containsKey("flags"))
            {
                outState.putBundle("flags", this.fragment.arguments.getBundle("flags"));
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSearchRequested()
    {
        // The search key toggles the fragment's search, and its result is passed through.
        return this.fragment.toggleSearch();
    }

    @Override protected void onStart()
    {
        super.onStart();

        // Checked on every start, not only the first, so returning to this screen also closes it
        // while the action is pending.
        if (PendingAction.isPendingAnyOf(PendingAction.OPEN_MANAGE))
        {
            finish();
        }
    }

}
