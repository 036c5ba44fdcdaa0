/*
 * Shows the given entries as a tappable list in an AlertDialog titled with the query, and hands
 * the chosen entry to the Listener. Row labels are built from the items in their list order, so a
 * tapped row's position is also the index into the same list. The shown dialog is kept so that
 * applyConfiguration can resize it while it is on screen.
 */
package com.evrivo.branding.dialog;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.List;

/**
 * Lets the user choose one of the entries a link of an article may mean.
 */
public class WordListDialog {
    public interface Listener {
        void onWordSelected(WordItem item);
    }

    private final FragmentActivity activity;
    private final List<WordItem> items;
    private final String query;
    private final Listener listener;
    private AlertDialog dialog;

    /**
     * @param dictionary the dictionary of the entries
     * @param query the text of the link, the dialog's title
     */
    public WordListDialog(FragmentActivity activity, Dictionary dictionary, List<WordItem> items, String query, Listener listener) {
        this.activity = activity;
        this.items = items;
        this.query = query;
        this.listener = listener;
    }

    public void show() {
        // One label per item, in list order, so the click's which is a direct index into items.
        CharSequence[] words = new CharSequence[items.size()];
        for (int i = 0; i < words.length; i++) {
            words[i] = items.get(i).getWord();
        }
        // The dialog returned by show() is kept for applyConfiguration; it stays null until show
        // is called.
        dialog = new AlertDialog.Builder(activity).setTitle(query).setItems(words, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onWordSelected(items.get(which));
            }
        }).show();
    }

    /** The dialog keeps to the screen's width after a turn. */
    public void applyConfiguration(Configuration configuration) {
        // Before show, or after the dialog closes, nothing is resized.
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
