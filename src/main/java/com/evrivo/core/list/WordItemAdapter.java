/*
 * Backs a list view with a list of items held by reference: count, items and ids come straight
 * from that list, and each row is one text view filled by the brand's formatter. Subclasses such
 * as NotesAdapter change the list in place and reuse the activity for inflating rows.
 */
package com.evrivo.core.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.branding.Branding;
import com.evrivo.core.WordItem;

import java.util.List;

/**
 * Shows words one a row, as the brand writes them.
 */
public class WordItemAdapter extends BaseAdapter {
    protected final Activity activity;
    protected final List<WordItem> items;

    public WordItemAdapter(Activity activity, List<WordItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public WordItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so the same item gets another id when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; the root of word_item must be a TextView, or the cast
        // throws.
        TextView view = (TextView) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.word_item, parent, false));
        view.setText(Branding.getInstance().formatWordItem(getItem(position), activity, true));
        // the text size and font the user chose (Settings > Text size)
        view.setTextSize(com.evrivo.core.SettingsHelper.getListTextSize());
        // Applied on every call, since a recycled row may come from before the user changed the
        // font.
        com.evrivo.core.ui.TypefaceHelper.applyTypeface(activity, view);
        return view;
    }
}
