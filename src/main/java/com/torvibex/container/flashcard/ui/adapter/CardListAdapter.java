/*
 * Binds flashcard boxes to the rows of a list. Each row shows a selection icon, the box's sort key
 * and its right/wrong score, plus an open arrow that reports its position to the registered
 * CardClickListener. setCards swaps the whole list and redraws it, while updateItem rebinds one
 * visible row in place. The selection mode decides whether the arrow shows, and it is read only
 * when a row is bound.
 */
package com.torvibex.container.flashcard.ui.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.container.flashcard.ui.FCSettingsFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The words of the card list: each row shows whether the word is in the quiz, its score, and an
 * arrow that opens its cards. Item ids are the boxes' ids.
 */
public class CardListAdapter extends BaseAdapter {

    public interface CardClickListener {
        /**
         * @param position the row's position
         */
        void onCardClick(Integer position, View view);
    }

    private final FragmentActivity activity;
    private List<FlashCardBox> cards;
    private CardClickListener cardClickListener;
    private FCSettingsFragment.SelectionMode selectionMode = FCSettingsFragment.SelectionMode.NORMAL;

    public CardListAdapter(FragmentActivity activity, List<FlashCardBox> cards) {
        this.activity = activity;
        this.cards = cards;
    }

    public void setCardClickListener(CardClickListener cardClickListener) {
        this.cardClickListener = cardClickListener;
    }

    public void setSelectionMode(FCSettingsFragment.SelectionMode selectionMode) {
        // This does not redraw. Rows change only when they are next bound by getView, by
        // updateItem or after a dataset notification.
        this.selectionMode = selectionMode;
    }

    public List<FlashCardBox> getCards() {
        return cards;
    }

    public void setCards(List<FlashCardBox> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }

    public FlashCardBox getCard(int position) {
        return cards.get(position);
    }

    public Collection<FlashCardBox> getCardsByIds(long[] ids) {
        List<FlashCardBox> result = new ArrayList<FlashCardBox>();
        // The result keeps the order of the ids, not of the list: ids {7, 3} give box 7 then box
        // 3. An id with no box adds nothing, and a repeated id adds its box twice. Each id scans
        // the whole list.
        for (long id : ids) {
            for (FlashCardBox card : cards) {
                if (card.getId() == id) {
                    result.add(card);
                }
            }
        }
        return result;
    }

    /**
     * Rebinds the row of the position, if it is on screen.
     */
    public void updateItem(int position, ListView listView) {
        // getChildAt counts only the rows on screen, so the position is made relative to the first
        // visible row: position 12 with row 10 at the top is child 2. A row off screen gives null
        // and is skipped.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row != null) {
            bind(row, position);
        }
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return cards.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // The ids are the boxes' ids, so they stay with a box when the list is swapped or
        // reordered, as long as no two boxes share an id.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.mflashcard_settings_item, parent, false);
        bind(row, position);
        return row;
    }

    private void bind(View row, final int position) {
        FlashCardBox card = cards.get(position);
        // The selection icon switches by drawable level, 1 for a selected box and 0 otherwise.
        boolean normal = selectionMode == FCSettingsFragment.SelectionMode.NORMAL;
        ((ImageView) row.findViewById(R.id.card_selected)).setImageLevel(card.isSelected() ? 1 : 0);
        ((TextView) row.findViewById(R.id.card_word)).setText(card.getSortKey());
        ((TextView) row.findViewById(R.id.card_score)).setText(
                activity.getString(R.string.flashcard_score, card.getRightCount(), card.getWrongCount()));
        View open = row.findViewById(R.id.card_open);
        // INVISIBLE rather than GONE keeps the arrow's space, so the row layout does not shift
        // between modes.
        open.setVisibility(normal ? View.VISIBLE : View.INVISIBLE);
        // A new listener is set on every bind, so the captured position matches the row's current
        // data, even in a recycled row.
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cardClickListener != null) {
                    cardClickListener.onCardClick(position, v);
                }
            }
        });
    }
}
