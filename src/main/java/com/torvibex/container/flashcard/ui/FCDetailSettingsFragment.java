/*
 * Shows the cards of one flashcard box in a grid and lets the user switch cards active or
 * inactive, remove cards, or flip every card at once from a select-all menu item. onCreateView
 * picks the box by launch mode, wraps each card in a QuizCard, hands that list to the shared
 * FlashCardSession and attaches the grid adapter a little later. A local broadcast, listened to
 * only between onStart and onStop, keeps the select-all item in step with single toggles. On each
 * onStop the box is written back to the deck if it changed, and the session is released once the
 * activity is finishing.
 */
package com.torvibex.container.flashcard.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.AdBanner;
import com.torvibex.container.flashcard.FlashCardDeck;
import com.torvibex.container.flashcard.FlashCardSession;
import com.torvibex.container.flashcard.quiz.CardItemListener;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.container.flashcard.ui.adapter.CardAdapter;
import com.torvibex.container.flashcard.ui.widget.CardWebView;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.Branding;

import java.util.ArrayList;
import java.util.List;

public class FCDetailSettingsFragment extends Fragment {

    /**
     * ADD_CARDS edits the deck's temporary box for adding, while DETAIL_SETTINGS looks up a stored
     * box by id and also hides the info menu item.
     */
    public static enum LaunchMode {
        ADD_CARDS, DETAIL_SETTINGS
    }

    private FlashCardSession flashCardSession;
    private FlashCardBox box;
    private MenuItem selectAllItem;
    private List<QuizCard> cardItems;
    private CardAdapter adapter;
    private CardWebView cardWebView;
    private LaunchMode launchMode;

    /**
     * Keeps the select-all menu item in step when a single card is toggled in the grid. Registered
     * in onStart() and unregistered in onStop(), so it only fires between those two calls.
     */
    private final BroadcastReceiver itemClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FCSettingsFragment.updateSelectAllItem(selectAllItem, !allCardsEnabled());
        }
    };

    /**
     * A null launchMode makes onCreateView throw. The box id is read only in DETAIL_SETTINGS mode,
     * so any value is accepted for ADD_CARDS.
     */
    public static FCDetailSettingsFragment newInstance(long initialBoxId, LaunchMode launchMode) {
        FCDetailSettingsFragment fragment = new FCDetailSettingsFragment();
        Bundle args = new Bundle();

        args.putLong("INITIAL_FLASHCARD_BOX_ID", initialBoxId);
        args.putSerializable("LAUNCH_MODE", launchMode);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        launchMode = (LaunchMode) getArguments().getSerializable("LAUNCH_MODE");

        if (launchMode != null) {
            if (launchMode == LaunchMode.ADD_CARDS) {
                box = LaunchApplication.getInstance().getServices().getFlashCardDeck().tmpBoxForAdding;
                // In ADD_CARDS mode the deck's tmpBoxForAdding must already be set before this
                // fragment builds its view.
                if (box == null) {
                    throw new IllegalStateException("Missing init FlashCardProvider.tmpBoxForAdding ");
                }
            } else {
                long initialBoxId = getArguments().getLong("INITIAL_FLASHCARD_BOX_ID");
                box = LaunchApplication.getInstance().getServices().getFlashCardDeck().findBox(initialBoxId);
            }
        } else {
            throw new IllegalArgumentException("Arguments for " + getClass().getCanonicalName() + " must contains " + LaunchMode.class.getCanonicalName());
        }
        View view = inflater.inflate(R.layout.mflashcard_detail_settings_view, container, false);
        final GridView gridView = (GridView) view.findViewById(R.id.cards_grid);

        // Passing null removes any layout transition, so grid items are not animated as they are
        // added or removed.
        gridView.setLayoutTransition(null);

        WebView webView = (WebView) view.findViewById(R.id.flash_card_web_view1);

        cardWebView = new CardWebView(webView);
        // The card items are built before the adapter exists. Each one asks for its back-side
        // HTML, which is drawn into the one shared CardWebView.
        cardItems = createCardItems(cardWebView);

        // A single card gets one full-width column. Otherwise AUTO_FIT places as many columns as
        // the width allows.
        if (cardItems.size() == 1) {
            gridView.setNumColumns(1);
        } else {
            gridView.setNumColumns(GridView.AUTO_FIT);
        }

        // The adapter is created 50 ms later on the grid's message queue, so it stays null until
        // then. removeCard and toggleSelectAll call it, so they depend on this having run.
        gridView.postDelayed(new Runnable() {

            @Override
            public void run() {
                adapter = new CardAdapter(getActivity(), gridView, cardItems, launchMode, cardWebView);

                gridView.setAdapter(adapter);
            }
        }, 50);

        flashCardSession = FlashCardSession.getInstance();

        flashCardSession.setCards(cardItems);

        return view;
    }

    /**
     * Creates one QuizCard per card in the box, in box order. The loop index is captured so that
     * each back-side HTML result is drawn for that card's grid position, with the card's id.
     */
    private List<QuizCard> createCardItems(final CardWebView webView) {

        List<QuizCard> result = new ArrayList<QuizCard>();

        for (int i = 0; i < box.getCards().size(); i++) {
            final int position = i;
            QuizCard item = new QuizCard(box.getCards().get(position), box);
            result.add(item);
            item.requestBackHtml(new CardItemListener() {
                @Override
                public void onHtmlResult(String html, QuizCard.Side side, QuizCard card, boolean immediate) {
                    webView.showCard(html, card, card.getCard().getId(), position, null);
                }
            });
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(Branding.getInstance().getSettingsMenu(getActivity()), menu);
        // The info item is hidden only in DETAIL_SETTINGS mode, and only if the branded menu
        // contains it.
        if (launchMode == LaunchMode.DETAIL_SETTINGS && menu.findItem(android.support.v7.appcompat.R.id.info) != null) {
            menu.findItem(android.support.v7.appcompat.R.id.info).setVisible(false);
        }

        selectAllItem = menu.findItem(R.id.select_all);
        // The flag is true when at least one card is inactive. For example, 3 cards with 1
        // inactive pass true.
        FCSettingsFragment.updateSelectAllItem(selectAllItem, !allCardsEnabled());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showBanner();
        // setHasOptionsMenu runs after onCreateView, so launchMode is already set when
        // onCreateOptionsMenu reads it.
        setHasOptionsMenu(true);
    }

    /**
     * Refreshes the box, then saves only when the box reports a change or the deck says it needs a
     * refresh.
     */
    public void reloadBox() {
        box.refresh();
        FlashCardDeck flashCardDeck = LaunchApplication.getInstance().getServices().getFlashCardDeck();

        if (box.isModified() || flashCardDeck.needsRefresh(box)) {
            prepareBox(flashCardDeck);
        }
    }

    /**
     * Adds the box to the deck if the deck lacks it, such as the temporary adding box, then saves
     * the whole deck.
     */
    private void prepareBox(FlashCardDeck flashCardDeck) {
        if (!flashCardDeck.contains(box)) {
            flashCardDeck.addBox(box);
        }
        flashCardDeck.save();
    }

    /**
     * Items not in the list are ignored. When the last card goes, the box is deleted from the
     * deck, the deck is saved and the activity finishes. Otherwise the deck is saved and the
     * select-all item is updated.
     */
    public void removeCard(QuizCard item) {
        if (cardItems.indexOf(item) >= 0) {
            item.getCard().setActive(false);
            box.getCards().remove(item.getCard());
            adapter.remove(item);
            item.clearListeners();
            if (cardItems.isEmpty()) {
                LaunchApplication.getInstance().getServices().getFlashCardDeck().deleteBox(box.getId());
                LaunchApplication.getInstance().getServices().getFlashCardDeck().save();
                getActivity().finish();
            } else {
                LaunchApplication.getInstance().getServices().getFlashCardDeck().save();
                FCSettingsFragment.updateSelectAllItem(selectAllItem, !allCardsEnabled());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();
        if (id == R.id.select_all) {
            toggleSelectAll(item);
        } else if (id == android.support.v7.appcompat.R.id.info) {
            FCAddingCardsActivity.showAddingInfoDialog(this);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Returns true for an empty list, because nothing is found inactive.
     */
    private boolean allCardsEnabled() {
        for (QuizCard item : cardItems) {
            if (!item.getCard().isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * If every card is active, all are switched off; otherwise all are switched on. For example, 2
     * of 3 active gives allEnabled false, so all 3 become active and the item is updated with
     * false.
     */
    private void toggleSelectAll(MenuItem item) {
        final boolean allEnabled = allCardsEnabled();
        for (QuizCard card : cardItems) {
            card.getCard().setActive(!allEnabled);
        }
        adapter.notifyDataSetChanged();
        FCSettingsFragment.updateSelectAllItem(item, allEnabled);
    }

    /**
     * Called from both onViewCreated and onStart. It does nothing when branding supplies no
     * banner.
     */
    private void showBanner() {
        AdBanner banner = Branding.getInstance().getAdBanner();
        if (banner != null) {
            banner.apply(true, getView().findViewById(R.id.cards_grid));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when the view was never created, since both fields are set only in onCreateView.
        if(cardWebView != null && cardItems != null) {
            cardWebView.clear();
            cardWebView.load(cardItems);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        showBanner();

        // The action string must match the one used by whatever sends the card-click broadcast, or
        // the select-all item stops updating.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(itemClickReceiver, new IntentFilter("FC_HOLDER_ITEM_CLICK_BROADCAST"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The box is saved on every stop, not only when leaving for good.
        reloadBox();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(itemClickReceiver);
        // The session is released only when the activity is finishing, so going to the background
        // or stopping for other reasons keeps it.
        if(getActivity().isFinishing()) {
            releaseCards();
        }
    }

    /**
     * Nulling flashCardSession makes any later call do nothing, so listeners are cleared only
     * once.
     */
    private void releaseCards() {
        if (flashCardSession != null) {
            flashCardSession.release();
            flashCardSession = null;

            for(QuizCard item : cardItems) {
                item.clearListeners();
            }
        }
    }
}
