/*
 * Keeps two article pages in a ViewSwitcher and flips between them with a horizontal slide. init
 * inflates both pages and must run before any getter, since the pages list starts empty. After
 * that, the switcher's displayed child index selects the current page, and the other index selects
 * the next one. swipe animates the flip, tells the PageListener the old page was hidden and the
 * new one shown, and keeps the animating flag set for the length of the slide.
 */
package com.torvibex.dictionary;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewSwitcher;

import com.berlitz.eglish.phrasebooks.R;
import com.evrivo.widget.SwitcherLayout;
import com.evrivo.widget.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The two article pages of a ViewSwitcher: a swipe slides the shown page out and the other in,
 * which then shows the neighbouring word's article.
 */
public class DictionaryHelper {
    /**
     * Milliseconds; used both as the slide length and as the delay before the animating flag
     * clears, so the two stay in step.
     */
    private static final long DURATION = 300;

    public interface PageListener {
        void onPageShown(Page page);

        void onPageHidden();
    }

    public static class Page {
        public final View container;
        private final WebView webView;
        private final TranslationFragment.TabletToolbar toolbar;

        Page(View container, WebView webView, TranslationFragment.TabletToolbar toolbar) {
            this.container = container;
            this.webView = webView;
            this.toolbar = toolbar;
        }

        public SwitcherLayout getLayout() {
            return (SwitcherLayout) container;
        }

        public WebView getWebView() {
            return webView;
        }

        public TranslationFragment.TabletToolbar getToolbar() {
            return toolbar;
        }
    }

    private final ViewSwitcher switcher;
    private final LayoutInflater inflater;
    private final SwitcherLayout.OnSwipeListener swipeListener;
    private final PageFactory factory;
    /**
     * Index i here is always child i of the switcher, because init adds each page to both in the
     * same order.
     */
    private final List<Page> pages = new ArrayList<Page>();
    private PageListener pageListener;
    private boolean animating;

    public DictionaryHelper(ViewSwitcher switcher, LayoutInflater inflater, SwitcherLayout.OnSwipeListener swipeListener,
                            PageFactory factory) {
        this.switcher = switcher;
        this.inflater = inflater;
        this.swipeListener = swipeListener;
        this.factory = factory;
    }

    /** Builds the pages (layout translation_page). */
    public void init() {
        // Exactly two pages, which is what lets getNextPage compute the other index as 1 minus the
        // displayed one.
        for (int i = 0; i < 2; i++) {
            SwitcherLayout layout = (SwitcherLayout) inflater.inflate(R.layout.translation_page, switcher, false);
            layout.setOnSwipeListener(swipeListener);
            WebView webView = (WebView) layout.findViewById(R.id.web);
            TranslationFragment.TabletToolbar toolbar = factory.createPage(layout, webView);
            // Only the toolbar view is hidden; the toolbar object the factory returned is still
            // kept in the Page.
            if (factory.hidesPageToolbar()) {
                layout.findViewById(R.id.toolbar_tablet).setVisibility(View.GONE);
            }
            pages.add(new Page(layout, webView, toolbar));
            switcher.addView(layout);
        }
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public Page getCurrentPage() {
        // Throws IndexOutOfBoundsException before init has run.
        return pages.get(switcher.getDisplayedChild());
    }

    public Page getNextPage() {
        // For example, while child 0 is displayed this returns page 1, and while child 1 is
        // displayed it returns page 0.
        return pages.get(1 - switcher.getDisplayedChild());
    }

    public Iterable<Page> getPages() {
        return pages;
    }

    /** The page slides out to the side it was swiped to; the other page comes in and is shown. */
    public void swipe(boolean left, float velocityY) {
        animating = true;
        // Offsets are in parent widths. A left swipe brings the new page in from 1 (the right
        // edge) to 0 and sends the old page out from 0 to -1 (off to the left); a right swipe
        // mirrors both.
        switcher.setInAnimation(slide(left ? 1 : -1, 0));
        switcher.setOutAnimation(slide(0, left ? -1 : 1));
        // With two children, showNext simply toggles the displayed index, so the page that was
        // next becomes current.
        switcher.showNext();
        if (pageListener != null) {
            pageListener.onPageHidden();
            // Called after showNext, so getCurrentPage already returns the page sliding in.
            pageListener.onPageShown(getCurrentPage());
        }
        // The flag is cleared by a timed post rather than an animation end callback; isAnimating
        // reports true for DURATION ms after the swipe.
        switcher.postDelayed(new Runnable() {
            @Override
            public void run() {
                animating = false;
            }
        }, DURATION);
    }

    /**
     * Only X moves; both Y values are 0, so the page slides straight across.
     */
    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(DURATION);
        return animation;
    }

    public boolean isAnimating() {
        return animating;
    }
}
