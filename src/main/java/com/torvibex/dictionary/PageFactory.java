package com.torvibex.dictionary;

import android.widget.LinearLayout;

import com.evrivo.widget.WebView;

/**
 * Builds what each page of a DictionaryHelper needs besides its views.
 */
public interface PageFactory {
    /** @return the page's toolbar */
    TranslationFragment.TabletToolbar createPage(LinearLayout pageView, WebView webView);

    /** The pages go without their own toolbar (the screen has one). */
    boolean hidesPageToolbar();
}
