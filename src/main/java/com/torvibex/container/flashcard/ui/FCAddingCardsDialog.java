/*
 * Shows the cards of the deck's pending box in a grid inside a popup anchored below a view, then
 * puts that box into the deck and saves when the popup is dismissed. The box must be placed in
 * tmpBoxForAdding before show is called. The grid works on that same box object, so flag changes
 * made in the popup are what gets saved.
 */
package com.torvibex.container.flashcard.ui;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.flashcard.FlashCardDeck;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.ui.adapter.CardAdapter;
import com.torvibex.container.flashcard.ui.widget.CardWebView;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The adding screen as a popup at a view (tablets): the cards of the deck's tmpBoxForAdding; they
 * join the deck when the popup closes.
 */
public class FCAddingCardsDialog {
    private final Fragment fragment;

    public FCAddingCardsDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public void show(View anchor) {
        final FlashCardDeck deck = LaunchApplication.getInstance().getServices().getFlashCardDeck();
        final FlashCardBox box = deck.tmpBoxForAdding;
        if (box == null) {
            // Without a pending box there is nothing to show or save, so show stops here.
            throw new IllegalStateException("Missing init FlashCardProvider.tmpBoxForAdding ");
        }
        View view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.mflashcard_detail_settings_view, null);
        GridView gridView = (GridView) view.findViewById(R.id.cards_grid);
        List<QuizCard> cards = new ArrayList<QuizCard>();
        for (int i = 0; i < box.getCards().size(); i++) {
            cards.add(new QuizCard(box.getCards().get(i), box));
        }
        gridView.setAdapter(new CardAdapter(fragment.getActivity(), gridView, cards, FCDetailSettingsFragment.LaunchMode.ADD_CARDS,
                new CardWebView((WebView) view.findViewById(R.id.flash_card_web_view1))));
        // The popup is half the root view's width and half its height; the true makes it
        // focusable.
        PopupWindow popup = new PopupWindow(view, anchor.getRootView().getWidth() / 2, anchor.getRootView().getHeight() / 2, true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // contains works by id, so a box the deck already holds is not added again; addBox
                // still skips a box whose cards were all removed.
                if (!deck.contains(box)) {
                    deck.addBox(box);
                }
                // Saves in both cases, so flag changes to a box the deck already held are stored
                // too.
                deck.save();
            }
        });
        popup.showAsDropDown(anchor);
    }
}
