/*
 * Runs the article controller over several pages. The web view it uses is always the current
 * page's, looked up again on every call, and init sets up every page's web view and swipe
 * listener, not just one.
 */
package com.evrivo.translation;

import android.webkit.WebView;

import com.evrivo.core.DictionaryController;
import com.evrivo.widget.SwitcherLayout;
import com.torvibex.ActionBarActivity;
import com.torvibex.dictionary.DictionaryHelper;

/**
 * Shows the articles in the pages of a DictionaryHelper: each article goes to the page shown, and
 * a swipe over a page is told to the swipe listener.
 */
public abstract class SwipeTranslationController extends TranslationController {
    private final DictionaryHelper pages;
    private final SwitcherLayout.OnSwipeListener swipeListener;

    public SwipeTranslationController(ActionBarActivity activity, DictionaryController searchController, DictionaryHelper pages,
                                      boolean embedded, SwitcherLayout.OnSwipeListener swipeListener) {
        // The superclass keeps only the page that is current at construction; the getWebView
        // override below is what follows page changes.
        super(activity, searchController, pages.getCurrentPage().getWebView(), embedded);
        this.pages = pages;
        this.swipeListener = swipeListener;
    }

    @Override
    protected WebView getWebView() {
        return pages.getCurrentPage().getWebView();
    }

    /** Every page shows articles and swipes. */
    @Override
    public void init() {
        for (DictionaryHelper.Page page : pages.getPages()) {
            // setup resets each page, so init clears whatever every page was showing.
            setup(page.getWebView());
            page.getLayout().setOnSwipeListener(swipeListener);
        }
    }
}
