/*
 * Shows a product's word list with a search field and opens the tapped word's article. The product
 * comes from the intent, defaulting to the main product, and is re-read on onNewIntent. onResume
 * makes it the current product and reopens the dictionary, rebuilding the list only when the open
 * dictionary changed. The first time, it also scrolls to the position passed in. Every search edit
 * rebuilds the list through showWords.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.SettingsFragment;
import com.torvibex.container.drawer.DrawerItem;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.product.Product2;
import com.torvibex.container.product.ProductCatalog;
import com.torvibex.container.util.AppUtils;
import com.evrivo.branding.Branding;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.WordItem;
import com.evrivo.core.list.ListController;
import com.evrivo.core.list.WordItemAdapter;

import java.util.Collections;
import java.util.List;

/**
 * The word list of a product's dictionary, and the app's first screen. Without arguments it
 * shows the main product.
 */
public class WordsActivity extends MainNavDrawerActivity {
    private static final String EXTRA_PRODUCT = "product";
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_QUERY = "query";

    private Product2 product;
    private DictionaryController controller;
    private EditText searchField;
    private ListController wordList;

    /**
     * @param position the list position to show, -1 for none
     * @param query the text to look up, null for none
     */
    public static Bundle buildArgs(Product2 product, int position, String query) {
        Bundle args = new Bundle();
        // The product must not be null; the query may be null, which leaves the search field
        // empty.
        args.putString(EXTRA_PRODUCT, product.id);
        args.putInt(EXTRA_POSITION, position);
        args.putString(EXTRA_QUERY, query);
        return args;
    }

    /**
     * The product's dictionary can be opened: the product is not blocked and its base is in the
     * assets or downloaded.
     */
    public static boolean canOpen(Activity activity, Product2 product) {
        // A null or blocked product skips the lookup, and the null state makes the result false.
        DownloadManager.DownloadState state = product == null || product.isBlocked() ? null
                : DownloadManager.getInstance().getDownloadState(product, product.getDownload(false));
        return state != null && state.isAnyOf(DownloadManager.DownloadState.ASSETS, DownloadManager.DownloadState.DOWNLOADED);
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.PRODUCT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The product must be read before it is set as current and before the drawer is set up.
        readProduct();
        LaunchApplication.setCurrentProduct(product);
        View root = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        getLayoutInflater().inflate(R.layout.words_list, (ViewGroup) root.findViewById(R.id.content_frame));
        setContentView(root);
        setUpNavigationDrawer(root);
        controller = LaunchApplication.getInstance().getController(this);
        wordList = ListController.wrap(findViewById(R.id.words_list));
        wordList.setOnItemClickListener(new ListController.ItemClickListener() {
            @Override
            public void onItemClick(ListController l, View view, int position, long id) {
                Branding.getInstance().openTranslation(WordsActivity.this, (WordItem) l.getItem(position), null);
            }
        });
        searchField = (EditText) findViewById(R.id.words_search);
        // The text is set before the watcher is added, so this initial query does not trigger
        // showWords; the first list comes from onResume.
        searchField.setText(getIntent().getStringExtra(EXTRA_QUERY));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showWords();
            }
        });
    }

    /**
     * The launcher under other screens is handed another product (clear top, single top): the
     * following onResume makes it the current one and opens its dictionary.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the old intent, and readProduct and
        // onResume would read the old extras.
        setIntent(intent);
        readProduct();
    }

    /** The product the intent names; without one, the main product. */
    private void readProduct() {
        String productId = getIntent().getStringExtra(EXTRA_PRODUCT);
        product = productId != null ? ProductCatalog.getInstance().findProduct(productId) : LaunchApplication.getMainProduct();
    }

    /**
     * The screen's product is the current one again, and its dictionary is opened again each
     * time the screen comes back: a purchase made meanwhile opens all of it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LaunchApplication.setCurrentProduct(product);
        // Kept to compare by identity after open, to tell whether open changed the dictionary.
        Dictionary shown = controller.getDictionary();
        controller.open(false);
        // The list is rebuilt only when the dictionary changed. The first resume (shown is null)
        // always builds it; later resumes with the same dictionary keep the list and its scroll.
        if (controller.getDictionary() != shown) {
            showWords();
            int position = getIntent().getIntExtra(EXTRA_POSITION, -1);
            // The position from the intent is applied only on that first open, so coming back does
            // not jump the list again.
            if (shown == null && position >= 0) {
                ((android.widget.ListView) findViewById(R.id.words_list)).setSelection(position);
            }
        }
        // rows shown before in another text size take the one set meanwhile (Settings > Text size)
        ((android.widget.ListView) findViewById(R.id.words_list)).invalidateViews();
        // The keyboard opens for the search field on every resume when the setting is on.
        if (SettingsFragment.isKeyboardEnabled()) {
            AppUtils.showKeyboard(searchField);
        }
    }

    /**
     * The words that begin with the search text, all words when there is none. When none begins
     * with it, the no-match text stands in place of the list.
     */
    private void showWords() {
        // the first list: other screens leave the dictionary on theirs (e.g. the help list)
        Dictionary dictionary = controller.getDictionary() == null ? null : controller.getDictionary().select(-1);
        String query = searchField.getText().toString();
        // An empty query lists every word, and otherwise the search results are shown. With no
        // dictionary, the list is empty.
        List<WordItem> words = dictionary == null ? Collections.<WordItem>emptyList()
                : query.isEmpty() ? dictionary.getWordList() : dictionary.search(query);
        wordList.setAdapter(new WordItemAdapter(this, words));
        // For example, a query "zq" with no results hides the list and shows the no-match text. An
        // empty list with an empty query (no dictionary) shows the empty list instead.
        boolean noMatch = words.isEmpty() && !query.isEmpty();
        findViewById(R.id.words_list).setVisibility(noMatch ? View.GONE : View.VISIBLE);
        findViewById(R.id.nomatch).setVisibility(noMatch ? View.VISIBLE : View.GONE);
    }

    /**
     * The title stays the product's name, whichever drawer item is selected.
     */
    @Override
    public void onItemSelected(DrawerItem selectedItem) {
        if (product != null) {
            getSupportActionBar().setTitle(product.getName());
        }
    }

    /**
     * The word list belongs to "My dictionaries"; each product there opens its own word list.
     */
    @Override
    public NavigationTarget getCurrentItemType() {
        return NavigationTarget.MY_DICTIONARIES;
    }
}
