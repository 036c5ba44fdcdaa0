/*
 * Base for drawer screens that list words kept in a WordStore. onCreate opens the dictionary and
 * builds the list, and finishes the screen if the dictionary cannot open. onStart rereads the
 * store each time and keeps only words the dictionary can resolve. Subclasses supply the store,
 * the empty text and the drawer item, whose title is passed on when an article opens.
 */
package com.torvibex.dictionary;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.MainNavDrawerActivity;
import com.evrivo.branding.Branding;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.LicenseManager;
import com.evrivo.core.WordItem;
import com.evrivo.core.list.ListController;
import com.evrivo.core.list.WordItemAdapter;
import com.evrivo.core.storage.WordStore;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawer screen with the words of a store (history, favorites) that the open dictionary holds;
 * a tap opens the word's article under the screen's title.
 */
public abstract class StoredWordsActivity extends MainNavDrawerActivity {
    private DictionaryController controller;
    private ListController listView;

    protected abstract WordStore createStore();

    /** The text shown while the store is empty. */
    protected abstract int getEmptyText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = LaunchApplication.getInstance().getController(this);
        // Opens only a closed dictionary; any result other than ERROR_NO ends the screen, and the
        // list is never built.
        if (!controller.isOpened() && controller.open(false) != LicenseManager.LicenseResult.ERROR_NO) {
            finish();
            return;
        }
        View root = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        // The screen's list is inflated into the drawer layout's content frame before it becomes
        // the content view.
        getLayoutInflater().inflate(R.layout.stored_words, (ViewGroup) root.findViewById(R.id.content_frame));
        setContentView(root);
        setUpNavigationDrawer(root);
        listView = ListController.wrap(findViewById(R.id.list));
        listView.setOnItemClickListener(new ListController.ItemClickListener() {
            @Override
            public void onItemClick(ListController l, View view, int position, long id) {
                Branding.getInstance().openTranslation(StoredWordsActivity.this, (WordItem) l.getItem(position),
                        getString(getCurrentItemType().getTitleRes()));
            }
        });
        TextView empty = (TextView) findViewById(R.id.empty);
        empty.setText(getEmptyText());
        listView.setEmptyView(empty);
    }

    /**
     * The list is read anew each time the screen is shown, so words added meanwhile are there.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Opened again on each start, so a dictionary that changed meanwhile is used for the
        // lookups below.
        controller.open(false);
        // A fresh store is created, opened, read and closed on every start; nothing is kept
        // between starts.
        WordStore store = createStore().open();
        List<WordItem> items = new ArrayList<WordItem>();
        for (WordItem stored : store.getItems()) {
            // Stored words the dictionary cannot resolve are dropped, and the dictionary's own
            // item replaces the stored one.
            WordItem item = controller.findDictionaryItem(stored);
            if (item != null) {
                items.add(item);
            }
        }
        store.close();
        listView.setAdapter(new WordItemAdapter(this, items));
    }
}
