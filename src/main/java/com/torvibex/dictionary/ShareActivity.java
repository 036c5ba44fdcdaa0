package com.torvibex.dictionary;

import android.os.Bundle;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.LicenseManager;
import com.evrivo.translation.navigation.request.TranslationRequest;
import com.torvibex.ActionBarActivity;

/**
 * Shows the article of a word shared with the app (extras as PurchaseHelper.createArgs gives them)
 * in a ShareTranslationFragment.
 */
public class ShareActivity extends ActionBarActivity {
    /** The translation direction the share screen reads in. */
    public class DirectionInfo {
        private int direction;

        /** A list of the dictionary (DictionaryController.getDirection). */
        public int getDirection() {
            return direction;
        }

        /** The dictionary reads in more than one direction. */
        public boolean canSwitch() {
            return controller.isOpened() && controller.getConfig().isDirectionEnabled();
        }
    }

    public final DirectionInfo directionInfo = new DirectionInfo();
    private DictionaryController controller;
    private ShareTranslationFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = LaunchApplication.getInstance().getController(this);
        if (!controller.isOpened() && controller.open(false) != LicenseManager.LicenseResult.ERROR_NO) {
            finish();
            return;
        }
        setContentView(R.layout.share_activity);
        fragment = (ShareTranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
        if (fragment == null) {
            fragment = new ShareTranslationFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.translation_fragment, fragment).commit();
        }
        fragment.arguments = getIntent().getExtras();
        restoreActionBar();
    }

    /** The action bar shows the screen's title again, without the fragment's search bar. */
    public void restoreActionBar() {
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setTitle(getTitle());
    }

    /** A place the article links to that is no entry: the entry at the end of its path opens. */
    public void openRequest(TranslationRequest request) {
        controller.open(controller.getDictionary(request.dictionaryId).select(-1).getItem(null, request.entryId, false, true));
    }

    /** No word was shared: the screen has no article whose actions the menu could offer. */
    public boolean isMenuHidden() {
        return getIntent().getExtras() == null || !getIntent().getExtras().containsKey("item");
    }
}
