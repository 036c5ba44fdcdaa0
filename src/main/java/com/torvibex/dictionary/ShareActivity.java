/*
 * Shows one dictionary article for a shared word or a shared text. onCreate opens the dictionary
 * and either passes the intent extras straight to the translation fragment or, for SEND text,
 * splits the text into words matched against the word list and hands them to a ShareWordsFragment.
 * That fragment calls back onWordSelected or showEmpty, and the translation fragment's callbacks
 * keep the marked word in step with the loaded article.
 */
package com.torvibex.dictionary;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.branding.Branding;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.LicenseManager;
import com.evrivo.core.WordItem;
import com.evrivo.morphology.analysis.WordMatch;
import com.evrivo.translation.navigation.request.TranslationRequest;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.PurchaseHelper;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the article of a word shared with the app (extras as PurchaseHelper.createArgs gives them)
 * in a ShareTranslationFragment. A text shared from another app (SEND, text/plain) shows in a
 * ShareWordsFragment with the dictionary's words marked; the article shown is the chosen word's.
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
            // Requires an opened dictionary; otherwise it reports false without reading the
            // config.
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
        // The && means open is tried only when the dictionary is closed; any result other than
        // ERROR_NO ends the screen before a layout is set.
        if (!controller.isOpened() && controller.open(false) != LicenseManager.LicenseResult.ERROR_NO) {
            finish();
            return;
        }
        setContentView(R.layout.share_activity);
        // After a recreate, the fragment manager already holds the fragment, so it is reused
        // instead of added twice.
        fragment = (ShareTranslationFragment) getSupportFragmentManager().findFragmentById(R.id.translation_fragment);
        if (fragment == null) {
            fragment = new ShareTranslationFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.translation_fragment, fragment).commit();
        }
        // Only a SEND action yields text; any other intent leaves text null and takes the extras
        // path.
        String text = Intent.ACTION_SEND.equals(getIntent().getAction()) ? getIntent().getStringExtra(Intent.EXTRA_TEXT) : null;
        // With shared text, the fragment gets no initial arguments; its first article comes from
        // onWordSelected.
        fragment.arguments = text == null ? getIntent().getExtras() : null;
        if (text != null) {
            ShareWordsFragment words = (ShareWordsFragment) getSupportFragmentManager().findFragmentById(R.id.share_words_fragment);
            if (words == null) {
                words = new ShareWordsFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.share_words_fragment, words).commit();
            }
            words.setData(findWords(text), text);
            // A final copy is needed for the anonymous class below to capture.
            final ShareWordsFragment marked = words;
            // the marked word follows the article loaded: an article of another word unmarks it
            fragment.setCallbacks(new TranslationFragment.DefaultTranslationCallbacks() {
                @Override
                public void onItemLoaded(WordItem item) {
                    marked.selectItem(item);
                }

                @Override
                public void onArticleLoaded(WordItem item) {
                }
            });
        } else {
            // Without shared text, the word pane is hidden and the article takes the screen.
            findViewById(R.id.share_words_fragment).setVisibility(View.GONE);
        }
        restoreActionBar();
    }

    /** The words of the text, each with the entries of the dictionary's word list whose headword it is (case ignored). */
    private LinkedList<WordMatch> findWords(String text) {
        LinkedList<WordMatch> matches = new LinkedList<WordMatch>();
        // A word is a run of letters, optionally joined by an ASCII apostrophe, a typographic
        // apostrophe or a hyphen. For example, "don't re-read 3 items!" yields "don't", "re-read"
        // and "items"; digits and other punctuation only separate words.
        Matcher words = Pattern.compile("\\p{L}+(['’-]\\p{L}+)*").matcher(text);
        while (words.find()) {
            WordMatch match = new WordMatch(words.group());
            // select(-1) switches to the dictionary's first list before searching.
            for (WordItem item : controller.getDictionary().select(-1).search(match.word)) {
                // The search may return other entries; only those equal to the word when case is
                // ignored are kept, so "Apple" keeps "apple".
                if (controller.getDictionary().compareIgnoreCase(item.getWord(), match.word) == 0) {
                    match.items.add(item);
                }
            }
            // A word with no entries is still added, so the list keeps every word of the text in
            // order.
            matches.add(match);
        }
        return matches;
    }

    /**
     * A word of the shared text was chosen: the article of its first entry shows. Only a word the
     * user chose (byUser) goes into the history, not the one chosen for the user at the start.
     */
    public void onWordSelected(WordMatch match, boolean byUser) {
        // getFirst throws NoSuchElementException for a word with no entries, so callers pass only
        // matches with items. The history flag is set on the object copy() returns, not on the
        // entry the match holds.
        WordItem item = match.items.getFirst().copy();
        item.setSaveToHistory(byUser);
        fragment.loadRequest(PurchaseHelper.createArgs(item));
    }

    /** The shared text holds no word of the dictionary: no article shows, the screen says so. */
    public void showEmpty() {
        findViewById(R.id.translation_fragment).setVisibility(View.GONE);
        findViewById(R.id.empty).setVisibility(View.VISIBLE);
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

    /** The launch button opens the article shown in the dictionary's own article screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.launch) {
            // Opens whatever item the fragment's translation controller currently shows, which may
            // differ from the first one loaded.
            Branding.getInstance().openTranslation(this, fragment.translationController.getCurrentItem(), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** No word was shared: the screen has no article whose actions the menu could offer. */
    public boolean isMenuHidden() {
        // Hidden when there are no extras or the extras lack "item"; a SEND intent that carries
        // only text is therefore hidden too.
        return getIntent().getExtras() == null || !getIntent().getExtras().containsKey("item");
    }
}
