/*
 * Adds swipe paging to the translation fragment. A DictionaryHelper flips a ViewSwitcher between
 * pages, each with its own WebView, toolbar and demo block. On a swipe, SwipeListener finds the
 * neighbouring word, prepares the next page's flashcard block, animates, and loads the neighbour
 * with the current flags. When a page is shown, the inherited views and WebView are rebound to it.
 * The translation controller is wrapped so that every callback still reaches the base controller,
 * while swipeState is refreshed after each translation and set on every loaded item.
 */
package com.torvibex.dictionary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.AdBanner;
import com.torvibex.container.AdManager;
import com.torvibex.container.PurchaseHelper;
import com.torvibex.container.flashcard.cards.CardKey;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.container.util.LanguageHelper;
import com.torvibex.container.util.ResourceUtils;
import com.evrivo.branding.Branding;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.SwipeState;
import com.evrivo.core.WordItem;
import com.evrivo.core.spelling.SpellingHelper;
import com.evrivo.translation.SwipeTranslationController;
import com.evrivo.translation.TranslationController;
import com.evrivo.translation.TranslationSource;
import com.evrivo.translation.navigation.request.TranslationRequest;
import com.evrivo.widget.SwitcherLayout;
import com.evrivo.widget.WebView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class TranslationSwipeFragment extends TranslationFragment
{


    /**
     * Created in onCreateView. Page handling, the swipe check and the overrides below go through
     * it, so they need the view to exist first.
     */
    private DictionaryHelper swipeManager;
    private View demoDivider;

    /**
     * Set on each item loaded by loadItem, and rebuilt from the current item after each
     * translation. A swipe additionally gives the next item a SwipeState built from the current
     * item's state.
     */
    public SwipeState swipeState = new SwipeState();

    /**
     * Points the inherited view fields at the given page's views. It runs for the first page in
     * onCreateView and again each time a page is shown, so these fields always refer to the
     * visible page.
     */
    private void bindViews(SwitcherLayout layout)
    {
        this.loadingView = layout.findViewById(R.id.loading);
        this.popupView = layout.findViewById(R.id.popup);
        this.demoView = layout.findViewById(R.id.demo);
        this.demoDivider = layout.findViewById(R.id.demo_divider);

        this.promoView = layout.findViewById(R.id.promo);
    }

    /**
     * Gives DictionaryHelper the base class's page setup, and reports per-page toolbars as hidden
     * in tablet mode.
     */
    private class SwipeDelegate implements PageFactory
    {

        @Override public TabletToolbar createPage(LinearLayout pageView, WebView webView)
        {
            // Calls the base createPage directly, because this class overrides createPage to
            // return the current page's toolbar instead.
            return TranslationSwipeFragment.super.createPage(pageView, webView);
        }

        @Override public boolean hidesPageToolbar()
        {
            return tabletMode;
        }

    }


    public class SwipeListener implements SwitcherLayout.OnSwipeListener
    {

        @Override
        public void onSwiped(boolean left, float velocityY)
        {
            // Swipes are ignored unless isSwipeAllowed allows them.
            if (isSwipeAllowed())
            {
                AppUtils.hideKeyboard(getView());

                WordItem current = translationController.getCurrentItem();
                Pair<WordItem, WordItem> neighbours = null;

                // For a search result, spelling neighbours built from its card words are tried
                // first, then the search list's neighbours. For any other word, the neighbours
                // come from the current list around that word.
                if (current.getSwipeState().isSearchResult())
                {
                    neighbours = getSpellingNeighbours(current);

                    if (neighbours == null)
                    {
                        neighbours = searchController.getSearchList().getNeighbours();
                    }
                }
                else
                {
                    neighbours = searchController.getCurrentList().getNeighbours(current);
                }

                WordItem next = null;
                if (neighbours != null)
                {
                    // Swiping left moves to the second element of the pair and swiping right to
                    // the first. When there is no neighbour on that side nothing loads, although
                    // the tablet updates below still run.
                    next = left ? neighbours.second : neighbours.first;
                }

                if (next != null)
                {
                    // The next page's flashcard block is prepared before the swipe animation
                    // starts.
                    setupNextPageFlashcards(next);
                    swipeManager.swipe(left, velocityY);

                    // The next item receives a SwipeState built from the current one, so a chain
                    // of swipes through search results keeps the search state.
                    next.setSwipeState(new SwipeState(current.getSwipeState()));

                    DictionaryController.SearchActionListener listener = searchController.getActionListener();
                    if (listener != null && Branding.getInstance().notifySearchOnSwipe())
                    {
                        listener.onItemShown(next);
                    }

                    // Only the flags carry over from the current arguments; the item comes from
                    // next.
                    Bundle sArgs = new Bundle();
                    if (arguments.containsKey("flags")) sArgs.putBundle("flags", arguments.getBundle("flags"));

                    loadRequest(PurchaseHelper.createArgs(next, sArgs));
                }

                if (tabletMode)
                {
                    TranslationSwipeFragment.this.activity.supportInvalidateOptionsMenu();
                    if (!Branding.getInstance().hasCustomIcon(TranslationSwipeFragment.this.activity))
                    {
                        TranslationSwipeFragment.this.activity.getSupportActionBar().setIcon(LaunchApplication.getCurrentProduct().getIconRes());
                    }
                }
            }
        }

    }

    private boolean isSwipeAllowed()
    {
        // All five must hold: the fragment allows swipe, no popup is visible, no animation is
        // running, and branding enables swipe both in general and for the current item.
        return  isSwipeEnabled()
                && popupView.getVisibility() != View.VISIBLE
                && !swipeManager.isAnimating()
                && Branding.getInstance().isSwipeEnabled()
                && Branding.getInstance().allowsSwipe(translationController.getCurrentItem());
    }

    /**
     * Any exception while reading the card words or computing neighbours is swallowed and reported
     * as null. The caller then falls back to the search list's neighbours.
     */
    private Pair<WordItem, WordItem> getSpellingNeighbours(WordItem current)
    {
        Pair<WordItem, WordItem> neighbours = null;

        try
        {
            List<String> cards = current.getSwipeState().getWords();
            neighbours = SpellingHelper.getNeighbours(searchController.getCurrentList(), favoritesStore, cards, current);
        }
        catch (Exception e)
        {
        }

        return neighbours;
    }

    /**
     * Configures the next page's flashcard block. The divider shows only when there is no ad
     * banner. With flashcards the toolbar button shows; without them it becomes INVISIBLE, which
     * keeps its space, rather than GONE.
     */
    private void setupNextPageFlashcards(WordItem item)
    {
        // Flashcards need branding to enable them and card language support for this item in the
        // current list.
        boolean hasFlashcarding = Branding.getInstance().isFlashcardsEnabled()
                                        && LanguageHelper.Support.isAvailable(
                                                CardKey.from(item),
                                                searchController.getCurrentList());

        DictionaryHelper.Page page = swipeManager.getNextPage();
        if (hasFlashcarding)
        {
            // The toolbar button is touched only outside tablet mode, because per-page toolbars
            // are hidden in tablet mode.
            if (!tabletMode) page.getToolbar().flashcardButton.setVisibility(View.VISIBLE);
            page.getLayout().findViewById(R.id.demo_divider).setVisibility(Branding.getInstance().getAdBanner() == null ? View.VISIBLE : View.GONE);
            page.getLayout().findViewById(R.id.demo).setVisibility(View.VISIBLE);
        }
        else
        {
            if (!tabletMode) page.getToolbar().flashcardButton.setVisibility(View.INVISIBLE);
            page.getLayout().findViewById(R.id.demo_divider).setVisibility(View.GONE);
            page.getLayout().findViewById(R.id.demo).setVisibility(View.GONE);
        }
    }

    @Override
    protected void applyAdBanners()
    {
        // On top of the base banners, every page gets branding decoration, flagged when the host
        // is StartTranslateActivity, and the ad banner is applied over the switcher.
        super.applyAdBanners();
        for (DictionaryHelper.Page item : swipeManager.getPages())
        {
            Branding.getInstance().decoratePage(item.container, getActivity() instanceof StartTranslateActivity);
        }

        AdBanner ad = Branding.getInstance().getAdBanner();
        if (ad != null)
        {
            ad.apply(true, rootView.findViewById(R.id.switcher));
        }
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.translation_swipe_view, container, false);

        ViewSwitcher switcher = (ViewSwitcher) rootView.findViewById(R.id.switcher);

        swipeManager = new DictionaryHelper(switcher, inflater, new SwipeListener(), new SwipeDelegate());
        swipeManager.init();
        swipeManager.setPageListener(new DictionaryHelper.PageListener()
        {
            // The shown page becomes the active one: inherited views, WebView and toolbar are
            // rebound, and listeners are attached again. In tablet mode a top bar is created
            // instead of using the page's toolbar, whose search is otherwise reset.
            @Override public void onPageShown(DictionaryHelper.Page page)
            {
                SwitcherLayout layout = swipeManager.getCurrentPage().getLayout();
                bindViews(layout);

                webView = page.getWebView();

                if (tabletMode)
                {
                    createTopBar();
                }
                else
                {
                    tabletToolbar = page.getToolbar();
                    tabletToolbar.resetSearch();
                }

                setupListeners();
            }

            @Override public void onPageHidden()
            {
                // The page DictionaryHelper now reports as next gets its demo block, divider and,
                // outside tablet mode, flashcard button hidden. They stay hidden until
                // setupNextPageFlashcards shows them before a swipe.
                DictionaryHelper.Page page = swipeManager.getNextPage();

                View demoBlock = page.getLayout().findViewById(R.id.demo);
                demoBlock.setVisibility(View.GONE);

                View dividerView = page.getLayout().findViewById(R.id.demo_divider);
                dividerView.setVisibility(View.GONE);

                if (!tabletMode)
                {
                    TabletToolbar toolbar = swipeManager.getNextPage().getToolbar();
                    toolbar.flashcardButton.setVisibility(View.GONE);
                }
            }
        });

        // The first page is bound here directly because onPageShown has not fired for it.
        this.webView = swipeManager.getCurrentPage().getWebView();

        bindViews(swipeManager.getCurrentPage().getLayout());

        // The demo block and its divider start hidden.
        setDemoVisibility(View.GONE);

        // An ad is attached to the first page's WebView only when ads are enabled and one will
        // show for this activity.
        if (AdManager.isEnabled() && AdManager.willShowAd(getActivity()))
        {
            AdManager.attach(getActivity(), webView);
        }

        return rootView;
    }

    @Override
    protected TabletToolbar createPage(View pageView, WebView webView)
    {
        // Pages are built by DictionaryHelper, so the base class receives the current page's
        // existing toolbar instead of creating one.
        return swipeManager.getCurrentPage().getToolbar();
    }

    @Override
    protected WordItem loadItem(TranslationRequest request, Dictionary dictionary, LinkedList<Integer> dictArray)
    {
        WordItem item = super.loadItem(request, dictionary, dictArray);
        // Every item loaded through this fragment is given the current swipeState.
        item.setSwipeState(swipeState);
        return item;
    }

    @Override protected TranslationController createTranslationController()
    {
        // The base controller is still created and receives every callback below. The returned
        // SwipeTranslationController adds swipe support, the tablet word-list refresh and the
        // swipeState updates.
        final TranslationController controller = super.createTranslationController();

        return new SwipeTranslationController(activity, searchController, swipeManager, false, new SwipeListener())
        {
            private void refreshWordsFragment()
            {
                // On tablets, a words fragment found by resource name is refreshed after each
                // loaded item. An id of 0 or less, or a fragment of another type, is skipped.
                if(DeviceHelper.isTablet())
                {
                    int fragmentResourceId = ResourceUtils.getIdByName("words_fragment_in");
                    if(fragmentResourceId > 0)
                    {
                        Fragment fragment = TranslationSwipeFragment.this.getActivity().getSupportFragmentManager().findFragmentById(fragmentResourceId);
                        if(fragment instanceof WordsFragmentDictionary)
                        {
                            ((WordsFragmentDictionary)fragment).refreshList();
                        }
                    }
                }
            }

            @Override public boolean supportsSwipe()
            {
                return true;
            }

            @Override public void onRequestStarted()
            {
                controller.onRequestStarted();
            }

            @Override public void onProgress(int requestProgress, String message)
            {
                controller.onProgress(requestProgress, message);
            }

            @Override public void onItemLoaded(WordItem item)
            {
                controller.onItemLoaded(item);
                refreshWordsFragment();
            }

            @Override public void onExtraContent(WordItem item, String header, String article, TranslationSource source)
            {
                controller.onExtraContent(item, header, article, source);
            }

            @Override public void onTranslationReady(String data, TranslationSource source)
            {
                controller.onTranslationReady(data, source);

                WordItem item = getCurrentItem();
                // Rebuilt from the current item's state through the SwipeState constructor, or set
                // to a fresh default when there is no item or no state.
                TranslationSwipeFragment.this.swipeState = (item != null && item.getSwipeState() != null) ? new SwipeState(item.getSwipeState()) : new SwipeState();

                // A search result stops being pending once shown. Unless branding keeps search
                // state, it also loses its highlight and search-result status, so later loaded
                // items start outside search mode.
                if (TranslationSwipeFragment.this.swipeState.isSearchResult())
                {
                    TranslationSwipeFragment.this.swipeState.setPending(false);

                    if (!Branding.getInstance().keepsSearchState())
                    {
                        TranslationSwipeFragment.this.swipeState.setHighlighted(false);
                        TranslationSwipeFragment.this.swipeState.setSearchResult(false);
                    }
                }
            }

            @Override public void onDataReceived(JSONObject jsonObject)
            {
                controller.onDataReceived(jsonObject);
            }

            @Override public void onRequestFinished()
            {
                controller.onRequestFinished();
            }

            @Override public void onRequestCancelled()
            {
                controller.onRequestCancelled();
            }

            @Override public View getContainerView()
            {
                return TranslationSwipeFragment.this.getView();
            }

            @Override public void onUpdate()
            {
                controller.onUpdate();
            }

            @Override public void onMorphoClicked()
            {
                controller.onMorphoClicked();
            }

            @Override public void onSoundClicked()
            {
                controller.onSoundClicked();
            }

        };

    }

    public DictionaryHelper getSwipeManager()
    {
        return swipeManager;
    }

    @Override protected void setDemoVisibility(int visibility)
    {
        // The divider follows the demo block's visibility, except when there is an ad banner, in
        // which case it stays gone.
        super.setDemoVisibility(visibility);

        demoDivider.setVisibility(Branding.getInstance().getAdBanner() != null ? View.GONE : visibility);
    }

}
