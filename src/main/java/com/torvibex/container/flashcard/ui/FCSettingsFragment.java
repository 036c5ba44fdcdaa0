/*
 * Shows every card of the flash card deck in a list, sorted by score or by sort key according to
 * the radio group, and lets the user toggle card selection, select or clear all, and delete cards.
 * The deck comes from the application services in onCreate and is reloaded on each deck-changed
 * broadcast. Every change rebuilds the sorted copy held in cards and hands it to the adapter, so
 * list positions index that copy, not the deck. On API 11 and later, deletion runs through a
 * multi-choice contextual action mode that disables the sort buttons while it is open; earlier
 * versions use a floating context menu. The hosting activity is told about card taps, selection
 * mode changes and an empty deck.
 */
package com.torvibex.container.flashcard.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.AdBanner;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.container.dialogs.ConfirmDialog;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.flashcard.FlashCardDeck;
import com.torvibex.container.flashcard.FlashCardEvents;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.container.flashcard.ui.adapter.CardListAdapter;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.Branding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Fragment listing the deck's cards with a sort choice and card selection. The hosting activity must
 * implement CardSelectionListener and SettingsCallbacks, or view creation throws.
 */
public class FCSettingsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    private ListView listView;
    private CardListAdapter adapter;

    /**
     * Score order comes from Branding; the alphabetical comparator below orders cards by sort key
     * through the deck's sorter, reading the deck field at compare time, so it follows a deck
     * reloaded by the receiver.
     */
    private Comparator<? super FlashCardBox> scoreComparator = Branding.getInstance().getScoreComparator();
    private Comparator<? super FlashCardBox> alphabeticalComparator = new Comparator<FlashCardBox>() {
        public int compareCards(FlashCardBox lhs, FlashCardBox rhs) {
            return deck.getSorter().compareKeys(lhs.getSortKey(), rhs.getSortKey());
        }

        @Override
        public int compare(FlashCardBox lhs, FlashCardBox rhs) {
            return compareCards(lhs, rhs);
        }

    };
    /**
     * One instance serves both row clicks from the ListView and card clicks reported by the
     * adapter, so both paths resolve positions against the same cards list.
     */
    private ItemClickListener itemClickListener = new ItemClickListener();

    private SelectionMode selectionMode;
    private RadioGroup sortGroup;
    private View rootView;
    /**
     * Sorted copy of the deck's cards that is currently shown; every position from the list or the
     * adapter is an index into this list.
     */
    private List<FlashCardBox> cards;
    private MenuItem selectAllItem;
    private ActionMode actionMode;
    private FlashCardDeck deck;
    private FragmentArguments arguments;
    private CardSelectionListener cardListener;
    private SettingsCallbacks settingsListener;
    private BroadcastReceiver receiver;

    /**
     * CHOICE_MODE_MULTIPLE_MODAL and MultiChoiceModeListener need API 11, so this check chooses
     * between the contextual action mode and the context menu.
     */
    private static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    protected class ItemClickListener implements AdapterView.OnItemClickListener, CardListAdapter.CardClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Toggles the card's own selected flag, redraws only that row, then recomputes the
            // select-all item: it keeps offering select-all while any card is unselected, e.g. 10
            // cards with 9 selected still shows select-all.
            FlashCardBox card = cards.get(position);
            card.toggleSelected();
            adapter.updateItem(position, listView);
            updateSelectAllItem(selectAllItem, deck.getCards().size() != deck.getSelectedCount());
        }

        @Override
        public void onCardClick(Integer position, View view) {
            if (cardListener != null) {
                // position is a row of the sorted list, not a card key.
                FlashCardBox card = cards.get(position);
                cardListener.onCardSelected(card);
            }
        }
    }

    /**
     * Drives the contextual action bar for deleting rows. Its checked state is the ListView's
     * checked items, which is separate from each card's selected flag used by the options menu.
     */
    @TargetApi(11)
    private class ContextualActionCallback implements AbsListView.MultiChoiceModeListener {

        private Menu menu;

        @Override
        @TargetApi(11)
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored so that finishActionMode and resetActionMode can close the mode from outside
            // this callback.
            actionMode = mode;
            this.menu = menu;
            getActivity().getMenuInflater().inflate(R.menu.flashcard_settings_contextual_action_bar, menu);
            int listViewCount = listView.getCount();
            int checkedItemCount = listView.getCheckedItemCount();
            // The title shows the delete label and the checked count, and the select-all item
            // turns to clear selection once every row is checked.
            updateTitle(mode, checkedItemCount);
            adapter.setSelectionMode(SelectionMode.ACTIONB_CONTEXTUAL_SELECTION);
            updateSelectAllItem(menu.findItem(R.id.select_all), listViewCount != checkedItemCount);

            return true;
        }

        @TargetApi(11)
        private void updateTitle(ActionMode mode, int checkedItemCount) {
            // For example, with 3 rows checked the title is the flashcard_ab_delete string
            // followed by ": 3".
            mode.setTitle(getString(R.string.flashcard_ab_delete) + ": " + String.valueOf(checkedItemCount));
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            adapter.setSelectionMode(SelectionMode.ACTIONB_CONTEXTUAL_SELECTION);
            // Entering ACTIONB_CONTEXTUAL_SELECTION disables the sort radio buttons, so the row
            // order cannot change while rows are checked, and the host is told about the new mode.
            setSelectionMode(SelectionMode.ACTIONB_CONTEXTUAL_SELECTION);
            adapter.notifyDataSetChanged();
            return true;
        }

        @Override
        @TargetApi(11)
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    // Nothing is deleted until Branding's confirmation runs the Runnable. Inside
                    // it, the deck is updated before the mode is finished, and the options-menu
                    // item is then refreshed from the adapter cards' selected flags.
                    Branding.getInstance().confirmDeletion(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            deleteSelectedCards();
                            mode.finish();
                            updateSelectAllItem(selectAllItem, !allCardsChecked(((CardListAdapter) listView.getAdapter()).getCards()));
                        }
                    });
                    break;
                case R.id.select_all:
                    // Select-all works as a toggle: when every row is already checked it ends the
                    // mode; otherwise it checks each unchecked row, and each check triggers
                    // onItemCheckedStateChanged, which updates the title.
                    int itemCount = listView.getCount();
                    int checkedItemCount = listView.getCheckedItemCount();
                    boolean allChecked = itemCount == checkedItemCount;

                    if (allChecked) {
                        mode.finish();
                    } else {
                        for (int i = 0; i < listView.getCount(); ++i) {
                            if (!listView.isItemChecked(i)) {
                                listView.setItemChecked(i, true);
                            }
                        }
                    }
                default:
                    break;

            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Returning to NORMAL re-enables the sort buttons and tells the host through
            // onSelectionModeChanged.
            actionMode = null;
            adapter.setSelectionMode(SelectionMode.NORMAL);
            setSelectionMode(SelectionMode.NORMAL);
            adapter.notifyDataSetChanged();
        }

        @Override
        @TargetApi(11)
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            int checkedItemCount = listView.getCheckedItemCount();
            updateTitle(mode, checkedItemCount);
            // menu is null until onCreateActionMode has stored it.
            if (menu != null) {
                updateSelectAllItem(menu.findItem(R.id.select_all),
                        listView.getCount() != checkedItemCount);
            }
        }

        private void deleteSelectedCards() {
            FlashCardDeck currentDeck = deck;
            // Maps the checked row ids back to cards through the adapter, removes them from the
            // deck and saves it, then rebuilds the sorted list, which reports an empty deck to the
            // host.
            currentDeck.remove(adapter.getCardsByIds(listView.getCheckedItemIds()));
            currentDeck.save();
            refreshCards();
        }
    }

    /**
     * Returns true for an empty list, since no card in it is unselected.
     */
    private boolean allCardsChecked(List<FlashCardBox> cards) {
        for (FlashCardBox card : cards) {
            if (!card.isSelected()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are parsed before setHasOptionsMenu, so a false INFLATE_ACTION_BAR keeps this
        // fragment out of the options menu entirely.
        arguments = new FragmentArguments(getArguments());

        if (arguments.inflateActionBar) {
            setHasOptionsMenu(true);
        }

        rootView = inflater.inflate(R.layout.mflashcard_settings_view, null);
        // The sort group has to be found before sortedCards runs, because sortedCards reads its
        // checked button.
        sortGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_sort);
        sortGroup.setOnCheckedChangeListener(this);

        listView = (ListView) rootView.findViewById(R.id.list);
        // Both host interfaces are checked here, so a host that lacks one fails on the first view
        // creation rather than at its first callback.
        if (!(getActivity() instanceof CardSelectionListener)) {
            throw new IllegalArgumentException("Parent activity of "
                    + this.getClass().getCanonicalName() + " must implements "
                    + CardSelectionListener.class.getCanonicalName());
        }
        this.cardListener = (CardSelectionListener) getActivity();
        if (!(getActivity() instanceof SettingsCallbacks)) {
            throw new IllegalArgumentException("Parent activity of "
                    + this.getClass().getCanonicalName() + " must implements "
                    + SettingsCallbacks.class.getCanonicalName());
        }
        this.settingsListener = (SettingsCallbacks) getActivity();

        // The deck must already be loaded by onCreate at this point, since sortedCards copies
        // deck.getCards().
        cards = sortedCards();
        bindAdapter(cards);

        if (isHoneycombOrLater()) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new ContextualActionCallback());
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            registerForContextMenu(listView);
        }

        listView.setOnItemClickListener(itemClickListener);
        // The row count at creation time is published as the list's content description.
        listView.setContentDescription(String.valueOf(adapter.getCount()));
        adapter.setCardClickListener(itemClickListener);
        // Lets the branded ad banner, if there is one, adjust the root view and the list.
        applyDisplayState();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here, before onCreateView, because both the sorting and the alphabetical
        // comparator read this field.
        deck = LaunchApplication.getInstance().getServices().getFlashCardDeck();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deck = LaunchApplication.getInstance().getServices().getFlashCardDeck();
                refreshCards();
            }
        };
        // Each ACTION_DECK_CHANGED broadcast reloads the deck and re-sorts the list. Unregistered
        // in onDestroy().
        getActivity().registerReceiver(receiver, new IntentFilter(FlashCardEvents.ACTION_DECK_CHANGED));
    }

    public void persistDeck() {
        deck.save();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The deck is saved on every pause, not only after deletions.
        persistDeck();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            // Nulled so a second onDestroy() call does not unregister again, which would throw
            // IllegalArgumentException.
            receiver = null;
        }
    }

    /**
     * Branding may supply no banner; in that case the views are left unchanged.
     */
    private void applyDisplayState() {
        AdBanner adBanner = Branding.getInstance().getAdBanner();
        if (adBanner != null) {
            adBanner.apply(true, rootView).apply(true, listView);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            // Pre-Honeycomb path: takes the long-pressed row from the menu info and removes that
            // one card from the deck by its key, then saves and re-sorts in the same steps as
            // refreshCards.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            FlashCardBox card = adapter.getCard(info.position);
            deck.remove(card.getKey());
            deck.save();
            this.cards = sortedCards();
            adapter.setCards(cards);
            if (cards.isEmpty()){
                settingsListener.onCardsEmpty();
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.flashcard_settings_contextual_float, menu);
    }


    /**
     * Copies the deck's set into a new list so sorting never reorders the deck itself. Any checked
     * id other than rb_score_sort, including none checked (-1), sorts alphabetically.
     */
    private List<FlashCardBox> sortedCards() {
        List<FlashCardBox> result = new ArrayList<FlashCardBox>(deck.getCards());
        if (sortGroup.getCheckedRadioButtonId() == R.id.rb_score_sort) {
            Collections.sort(result, scoreComparator);
        } else {
            Collections.sort(result, alphabeticalComparator);
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        applyDisplayState();
        // Refreshes only when the deck size differs from the adapter's count, e.g. after cards
        // were added elsewhere while the fragment was stopped; a change that keeps the count equal
        // leaves the list as it is.
        if (deck.getCards().size() != adapter.getCount()) {
            refreshCards();
        }
    }

    public static void showSettingsInfoDialog(Fragment fragment) {
        final String title = fragment.getString(R.string.flashcard_dialog_what_to_do);
        // Each %breakline% marker in the branded text becomes a newline before the dialog is
        // shown.
        final String message = ResourceUtils.getString(Branding.getInstance().getSettingsInfoText()).replaceAll("%breakline%", "\n");
        ConfirmDialog.show(fragment.getActivity(), title, message, DialogType.FLASHCARD_SETTINGS_INFO_DIALOG);
    }

    /**
     * Used by the deck-change receiver and after deletions. An empty result calls onCardsEmpty on
     * every refresh, not only on the change from non-empty to empty.
     */
    public void refreshCards() {
        cards = sortedCards();
        adapter.setCards(cards);
        if (cards.isEmpty()){
            settingsListener.onCardsEmpty();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (selectAllItem != null) {
            // selectAllItem is null until onCreateOptionsMenu has inflated the menu.
            updateSelectAllItem(selectAllItem, deck.getCards().size() != deck.getSelectedCount());
        }
    }

    /**
     * Callers pass true while not every card or row is selected: true shows the select-all icon
     * and title, false shows reset-all and clear selection. A null item, as before the menu
     * exists, is ignored.
     */
    public static void updateSelectAllItem(MenuItem item, boolean allSelected) {
        if (item != null) {
            item.setIcon(ResourceUtils.getDrawable(LaunchApplication.getInstance(), allSelected ?
                    R.drawable.ic_action_select_all :
                    R.drawable.ic_action_reset_all));
            item.setTitle(allSelected ?
                    R.string.flashcard_ab_select_all :
                    R.string.flashcard_ab_clear_selection);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only when the navigation activity allows options menus and the
        // arguments ask for an action bar; otherwise selectAllItem stays null and later updates
        // skip it.
        if (MainNavDrawerActivity.isOptionsMenuEnabled(getActivity())) {
            if (arguments.inflateActionBar) {
                inflater.inflate(Branding.getInstance().getSettingsMenu(getActivity()), menu);
                selectAllItem = menu.findItem(R.id.select_all);
                updateSelectAllItem(selectAllItem, deck.getCards().size() != deck.getSelectedCount());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles every card's selected flag: if any card is unselected all become selected,
        // otherwise all are cleared; e.g. with 4 of 5 selected, the fifth is selected too and the
        // item switches to clear selection. True is returned for every item, including ones not
        // handled here.
        if (item.getItemId() == R.id.select_all) {
            Set<FlashCardBox> cards = deck.getCards();
            boolean doSelectAll = deck.getSelectedCount() != cards.size();
            for (FlashCardBox card : cards) {
                card.setSelected(doSelectAll);
            }
            updateSelectAllItem(item, !doSelectAll);
            adapter.notifyDataSetChanged();
        } else if (item.getItemId() == android.support.v7.appcompat.R.id.info) {
            showSettingsInfoDialog(this);
        }
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A change of sort order ends any open action mode and then binds a new adapter instead of
        // updating the old one.
        cards = sortedCards();
        resetActionMode();
        bindAdapter(cards);
    }

    private void bindAdapter(List<FlashCardBox> cards) {
        // The click listener must be set again on every new adapter; onCreateView also sets it
        // once more after binding.
        adapter = new CardListAdapter(getActivity(), cards);
        adapter.setCardClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    @TargetApi(11)
    void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @TargetApi(11)
    void resetActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * The sort buttons are enabled only in NORMAL mode, and the host is told on every call, even
     * when the mode does not change.
     */
    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
        for (int i = 0; i < sortGroup.getChildCount(); ++i) {
            sortGroup.getChildAt(i).setEnabled(selectionMode.equals(SelectionMode.NORMAL));
        }
        settingsListener.onSelectionModeChanged(this.selectionMode);
    }

    public enum SelectionMode {
        NORMAL, ACTIONB_CONTEXTUAL_SELECTION
    }

    public interface CardSelectionListener {
        void onCardSelected(FlashCardBox box);
    }

    public interface SettingsCallbacks {
        void onCardsEmpty();
        void onSelectionModeChanged(SelectionMode selectionMode);
    }

    /**
     * Built from the fragment's argument Bundle; a missing Bundle or key keeps the defaults of
     * action bar on and box id -1.
     */
    public static class FragmentArguments {
        boolean inflateActionBar = true;
        private long initialBoxId = -1;

        public FragmentArguments() {
        }

        private FragmentArguments(Bundle bundle) {
            if (bundle != null) {
                if (bundle.containsKey("INFLATE_ACTION_BAR")) {
                    inflateActionBar = bundle.getBoolean("INFLATE_ACTION_BAR");
                }
                if (bundle.containsKey("INITIAL_FLASHCARD_BOX_ID")) {
                initialBoxId = bundle.getLong("INITIAL_FLASHCARD_BOX_ID", -1);
            }
        }
    }
    }

    /**
     * A null Bundle leaves the arguments unset, which FragmentArguments treats as all defaults.
     */
    public static FCSettingsFragment newInstance(Bundle arguments) {
        FCSettingsFragment fragment = new FCSettingsFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }
}
