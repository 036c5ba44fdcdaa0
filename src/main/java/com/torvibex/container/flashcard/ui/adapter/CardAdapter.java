/*
 * Binds a list of quiz cards to a grid, one cell per card: a checkbox for whether the card is
 * active, its front, and its back rendered from HTML. The constructor first has the CardWebView
 * fill in the HTML the cards lack. Tapping a cell flips the card's active flag and redraws the
 * grid. The remove control opens a yes/no dialog that carries the card.
 */
package com.torvibex.container.flashcard.ui.adapter;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.ui.FCDetailSettingsFragment;
import com.torvibex.container.flashcard.ui.widget.CardWebView;

import java.util.List;

/**
 * The cards of one word in a grid: a tap takes a card into the quiz or out of it (each tap is
 * told by the local broadcast FC_HOLDER_ITEM_CLICK_BROADCAST); when editing, a card can be removed
 * (dialog REMOVE_CARD_DIALOG, the card under "QUIZ_CARD" of its arguments).
 */
public class CardAdapter extends BaseAdapter {
    private final FragmentActivity activity;
    private final List<QuizCard> cards;
    private final FCDetailSettingsFragment.LaunchMode launchMode;

    public CardAdapter(FragmentActivity activity, GridView gridView, List<QuizCard> cards,
                       FCDetailSettingsFragment.LaunchMode launchMode, CardWebView cardWebView) {
        this.activity = activity;
        this.cards = cards;
        this.launchMode = launchMode;
        // Runs before any cell is drawn, so every card that was not yet COMPLETE already has its
        // front and back HTML.
        cardWebView.load(cards);
    }

    /**
     * Takes the card out of the shared list.
     */
    public void remove(QuizCard card) {
        // The list is the very object the caller passed in, so whoever else holds it sees the
        // removal; notifyDataSetChanged then redraws the grid.
        cards.remove(card);
        notifyDataSetChanged();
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
        return cards.get(position).getCard().getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused when the grid offers one; every field and both listeners are
        // set again below, so nothing from the cell's previous card remains.
        View cell = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.mflashcard_card_item, parent, false);
        final QuizCard card = cards.get(position);
        ((CheckBox) cell.findViewById(R.id.card_checked)).setChecked(card.getCard().isActive());
        ((TextView) cell.findViewById(R.id.card_front)).setText(card.getCard().getFront());
        ((TextView) cell.findViewById(R.id.card_back)).setText(Html.fromHtml(CardWebView.backHtml(card.getCard())));
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This changes the card object itself, not only the checkbox. The broadcast
                // carries no extras, so a receiver must read the cards to learn the new state.
                card.getCard().setActive(!card.getCard().isActive());
                notifyDataSetChanged();
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("FC_HOLDER_ITEM_CLICK_BROADCAST"));
            }
        });
        View remove = cell.findViewById(R.id.card_remove);
        // The remove control is shown only in DETAIL_SETTINGS mode. In any other mode it is GONE
        // and takes no space.
        remove.setVisibility(launchMode == FCDetailSettingsFragment.LaunchMode.DETAIL_SETTINGS ? View.VISIBLE : View.GONE);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialogCharSequence dialog = new CommonDialogCharSequence().show(activity,
                        new CommonDialogCharSequence.CharSequenceArgs().setTextRes(R.string.flashcard_remove_card_dialog)
                                .setButtons(CommonDialogFragment.DialogButton.YES, CommonDialogFragment.DialogButton.NO),
                        DialogType.REMOVE_CARD_DIALOG, null);
                // The card goes into the arguments of the dialog that show returned, for whoever
                // handles the REMOVE_CARD_DIALOG answer; putSerializable makes QuizCard a
                // Serializable.
                dialog.getArguments().putSerializable("QUIZ_CARD", card);
            }
        });
        return cell;
    }
}
