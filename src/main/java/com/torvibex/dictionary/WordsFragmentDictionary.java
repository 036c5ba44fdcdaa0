/*
 * Shows the current dictionary's words in a plain ListView. onCreateView builds the list and fills
 * it at once, and refreshList can run again later to replace the contents.
 */
package com.torvibex.dictionary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.list.WordItemAdapter;

import java.util.ArrayList;

/**
 * The dictionary's words beside the article on tablets (layout id "words_fragment_in").
 */
public class WordsFragmentDictionary extends Fragment {
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list exists only from here on, so refreshList must not run before onCreateView.
        list = new ListView(getActivity());
        refreshList();
        return list;
    }

    /** Shows the words as the dictionary opens now (e.g. after a purchase). */
    public void refreshList() {
        Dictionary dictionary = LaunchApplication.getInstance().getDictionaryManager().getDictionary();
        // Each call sets a new adapter; with no dictionary open the list shows empty instead of
        // failing.
        list.setAdapter(new WordItemAdapter(getActivity(),
                dictionary == null ? new ArrayList<WordItem>() : dictionary.select(-1).getWordList()));
    }
}
