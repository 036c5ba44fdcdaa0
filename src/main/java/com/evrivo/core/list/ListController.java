/*
 * Wraps a ListView so that word-list screens pass a ListController around: the listener interfaces
 * receive the controller itself instead of the AdapterView, and the other methods forward to the
 * view.
 */
package com.evrivo.core.list;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list view of words; its listeners are told which list the click was in.
 */
public class ListController {
    private final ListView view;

    private ListController(ListView view) {
        this.view = view;
    }

    public static ListController wrap(View view) {
        // The cast throws ClassCastException for a view that is not a ListView; each call makes a
        // new wrapper around the same view.
        return new ListController((ListView) view);
    }

    public interface ItemClickListener {
        void onItemClick(ListController l, View view, int position, long id);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(ListController l, View view, int position, long id);
    }

    public void setOnItemClickListener(final ItemClickListener listener) {
        // Each call replaces the view's earlier listener; the wrapper passes this controller, the
        // clicked row, the position and the id through unchanged.
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                listener.onItemClick(ListController.this, row, position, id);
            }
        });
    }

    public void setOnItemLongClickListener(final ItemLongClickListener listener) {
        view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                // The listener's result goes back to the view: true consumes the long press, false
                // leaves it to the view's default handling.
                return listener.onItemLongClick(ListController.this, row, position, id);
            }
        });
    }

    public void setEmptyView(View emptyView) {
        view.setEmptyView(emptyView);
    }

    public void setAdapter(ListAdapter adapter) {
        view.setAdapter(adapter);
    }

    public ListAdapter getAdapter() {
        return view.getAdapter();
    }

    /** Marks the row as the one chosen. */
    public void setChecked(int position) {
        // Single-choice mode must be on for setItemChecked to mark a row, and in that mode
        // checking a row unchecks the row checked before.
        view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        view.setItemChecked(position, true);
    }

    public Object getItem(int position) {
        // Reads through the current adapter, so setAdapter must have been called first.
        return view.getAdapter().getItem(position);
    }
}
