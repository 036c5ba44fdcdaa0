/*
 * Drives an article screen. load adds an item to a back-and-forward history, kept as a list plus a
 * position, and show reads the item's article from the dictionary, reporting through the listener
 * and the abstract hooks. The subclass then displays the HTML with setHtml, which injects the page
 * script. setup must run, through init, before any articles are shown, because it routes link taps
 * to openLink and script replies through the shdd bridge to onDataReceived. openLink turns article
 * links into sounds, pictures, loads, popups or searches.
 */
package com.evrivo.translation;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrivo.analytics.AppIndexing;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.WordItem;
import com.evrivo.translation.navigation.request.RequestKind;
import com.evrivo.translation.navigation.request.TranslationRequest;
import com.torvibex.ActionBarActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the articles of a screen's dictionary in a web view, keeps the history of the articles
 * shown, and answers the article's links and scripts. The screen hears through the callbacks.
 */
public abstract class TranslationController {
    /** The articles' script: opens and closes their blocks, and answers runAction through the "shdd" bridge. */
    private static final String SCRIPT = "<script>"
            + "function shddBlocks(kind,open){var b=document.getElementsByClassName(kind);"
            + "for(var i=0;i<b.length;i++){b[i].style.display=open?'block':'none';}}"
            + "function expandBlocks(){shddBlocks('hideblock',true);}"
            + "function collapseBlocks(){shddBlocks('hideblock',false);}"
            + "function applySwitches(values){shddBlocks('switchblock',values[0]==1);}"
            + "function runAction(request){var b=document.getElementsByClassName('switchblock');"
            + "var open=b.length>0&&b[0].style.display!='none';"
            + "shdd.postMessage(JSON.stringify({context:request,switches:[{enabled:b.length>0,expanded:open,"
            + "values:[open?0:1],overrides:[true]}]}));}"
            + "</script>";

    /** Hears the loads of articles; callbacks come only while it is active. */
    public interface Listener {
        /**
         * Every listener call is guarded by isListening, so a missing or inactive listener hears
         * nothing while loads still go on.
         */
        boolean isActive();

        void onStarted();

        void onFinished();

        /** A load was asked for while the screen showed itself busy. */
        void onBusy();
    }

    protected final ActionBarActivity activity;
    protected final DictionaryController searchController;
    private final WebView webView;
    private final boolean embedded;
    private final TranslationSettings settings;
    /**
     * Items in the order they were shown; position points at the current one, is -1 while the list
     * is empty, and stays within the list.
     */
    private final List<WordItem> history = new ArrayList<WordItem>();
    private int position = -1;
    /**
     * Set by show only when the article could be read, and cleared by clear.
     */
    private Article article;
    private TranslationSource source;
    private Listener listener;
    /**
     * load only reports this through onBusy and never stops a load because of it; extimage links
     * set it, and setBusy changes it.
     */
    private boolean busy;
    /**
     * Records a view action for each article that show reads.
     */
    private final AppIndexing indexing;

    public TranslationController(ActionBarActivity activity, DictionaryController searchController, WebView webView, boolean embedded) {
        // Uses a new TranslationSettings, whose textZoom setup applies to the web views.
        this(activity, searchController, webView, embedded, new TranslationSettings());
    }

    public TranslationController(ActionBarActivity activity, DictionaryController searchController, WebView webView, boolean embedded,
                                 TranslationSettings settings) {
        this.activity = activity;
        this.searchController = searchController;
        this.webView = webView;
        this.embedded = embedded;
        this.settings = settings;
        this.indexing = new AppIndexing(activity);
    }

    /** Stops what the web view shows and forgets its pages. */
    public static void resetWebView(Context context, WebView webView) {
        // Only the web view's own page stack is cleared; the controller's history is kept
        // separately.
        webView.stopLoading();
        webView.clearHistory();
    }

    /**
     * The articles' scripts run, and their text has the size chosen for articles (a popup's, the
     * word forms'); the font settings' preview sizes its own text.
     */
    public static void setupWebView(Context context, WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        // textZoom comes from a TranslationSettings created on each call, so a changed size
        // applies to every view set up afterwards.
        if (webView.getId() != com.berlitz.eglish.phrasebooks.R.id.articlefontw) {
            webView.getSettings().setTextZoom(new TranslationSettings().textZoom);
        }
    }

    /** The root view of the screen the articles are shown in. */
    public abstract View getContainerView();

    /** A shown article is part of another screen's content: it is kept out of the history. */
    public boolean isEmbedded() {
        return embedded;
    }

    /** The article's pages swipe to the neighbouring words. */
    public boolean supportsSwipe() {
        return false;
    }

    /** The item's article is about to be read. */
    public abstract void onItemLoaded(WordItem item);

    /** An entry asked for from an article (a "popup:" link) is to be shown beside it. */
    public abstract void onExtraContent(WordItem item, String header, String article, TranslationSource source);

    /** The article's HTML is ready to be shown (setHtml). */
    public abstract void onTranslationReady(String html, TranslationSource source);

    /** @param progress below 0 when the article could not be read */
    public abstract void onProgress(int progress, String message);

    /** The article's script answered runScript; the answer's "context" is the request. */
    public abstract void onDataReceived(JSONObject data);

    /**
     * Empty hooks for subclasses: show calls onRequestStarted before reading and onRequestFinished
     * after, even when reading fails, and stop calls onRequestCancelled.
     */
    public void onRequestStarted() {
    }

    public void onRequestFinished() {
    }

    public void onRequestCancelled() {
    }

    /** The state shown with the article (history, item) changed. */
    public void onUpdate() {
    }

    /** The article's morphology link was tapped. */
    public void onMorphoClicked() {
    }

    /** The article's sound link was tapped. */
    public void onSoundClicked() {
    }

    public void init() {
        // Must run before any articles are loaded, or links and script replies are not routed to
        // this controller.
        setup(getWebView());
    }

    /** The web view the articles are shown in. */
    protected WebView getWebView() {
        return webView;
    }

    /** Links of the web view's articles come to openLink, and their script answers to onDataReceived. */
    protected void setup(WebView view) {
        resetWebView(activity, view);
        setupWebView(activity, view);
        // Runs after setupWebView, so this controller's settings decide the zoom, even for the
        // font preview view.
        view.getSettings().setTextZoom(settings.textZoom);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the web view from navigating on its own, so every clicked
                // URL goes to openLink, whatever its scheme.
                openLink(url);
                return true;
            }

            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // What ImageStore.respond returns is what the page gets for images and other
                // resources; if it returns null, the web view loads the URL itself.
                return com.evrivo.core.ImageStore.respond(searchController, url);
            }
        });
        // Registered under the name shdd, which is what SCRIPT's runAction posts to.
        view.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String json) {
                try {
                    onDataReceived(new JSONObject(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, "shdd");
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private boolean isListening() {
        return listener != null && listener.isActive();
    }

    /**
     * Shows the item's article. It joins the history after the current article (the articles
     * ahead are dropped), unless it is the current one again or the controller is embedded.
     */
    public void load(WordItem item) {
        // A busy screen is told about the request, but the load still goes ahead.
        if (busy && isListening()) {
            listener.onBusy();
        }
        // Example: with history [A, B, C] at position 1 after going back, loading D drops C,
        // giving [A, B, D] at position 2; loading B again instead only replaces the current slot.
        if (!isEmbedded() && (position < 0 || !isSameEntry(history.get(position), item))) {
            history.subList(position + 1, history.size()).clear();
            history.add(item);
            position++;
        } else if (position >= 0) {
            // Embedded controllers only replace the current item; with an empty history they
            // record nothing, so getCurrentItem stays null while the article is still shown.
            history.set(position, item);
        }
        show(item);
    }

    private static boolean isSameEntry(WordItem a, WordItem b) {
        // Entries match by dictionary, list and index, not by their word text.
        return a.getDictionaryId() == b.getDictionaryId() && a.getListId() == b.getListId() && a.getIndex() == b.getIndex();
    }

    private void show(WordItem item) {
        if (isListening()) {
            // The order is listener start, request hook, onItemLoaded, then reading; the closing
            // hooks below run whether reading succeeds or fails.
            listener.onStarted();
        }
        onRequestStarted();
        onItemLoaded(item);
        Dictionary dictionary = searchController.getDictionary();
        // Reports onProgress(-1, null) when no dictionary is open, when the item belongs to
        // another dictionary, or when it has no dictionary info; no Article is built in that case.
        if (dictionary == null || item.getDictionaryId() != dictionary.getId() || item.getDictionaryInfo() == null) {
            onProgress(-1, null);
        } else {
            String html = dictionary.getArticle(item);
            // The previous history entry; at position 0 or below, the item counts as its own
            // origin.
            WordItem from = position > 0 ? history.get(position - 1) : item;
            // Only linked items keep the previous entry as their origin; all other items use
            // themselves.
            article = new Article(new ArticleEntry(item, item.getFlags().isLinked() ? from : item),
                    item.getDictionaryInfo().getListType(item.getListId()), html);
            onTranslationReady(html, new TranslationSource(item));
            // Indexing is recorded only after the subclass has received the HTML.
            indexing.recordAction(AppIndexing.ActionType.VIEW_ARTICLE, String.valueOf(item.getDictionaryId()), item.getWord());
        }
        onRequestFinished();
        if (isListening()) {
            listener.onFinished();
        }
        // onUpdate comes last, after the listener has heard that loading finished.
        onUpdate();
    }

    /** The item whose article is shown; null for none. */
    public WordItem getCurrentItem() {
        // Reads through position, so it follows goBack and goForward.
        return position >= 0 ? history.get(position) : null;
    }

    /** The article shown; null while none is. */
    public Article getArticle() {
        return article;
    }

    public boolean canGoBack() {
        return position > 0;
    }

    public boolean canGoForward() {
        return position >= 0 && position < history.size() - 1;
    }

    public void goBack() {
        if (canGoBack()) {
            // The position moves before show runs, so show's origin lookup sees the new position.
            show(history.get(--position));
        }
    }

    public void goForward() {
        if (canGoForward()) {
            show(history.get(++position));
        }
    }

    /** Shows the HTML, with the articles' script. */
    public void setHtml(String html) {
        // The script goes just before the last </body>, or at the end when there is none; for
        // example, <body>x</body> becomes <body>x<script>…</script></body>.
        int end = html.lastIndexOf("</body>");
        getWebView().loadDataWithBaseURL("shdd:/translation", end < 0 ? html + SCRIPT : html.substring(0, end) + SCRIPT + html.substring(end),
                "text/html", "utf-8", null);
    }

    public void setSource(TranslationSource source) {
        this.source = source;
    }

    /** Asks the article's script for an answer (onDataReceived). */
    public void runScript(String json) {
        // json is pasted into the call as it is, so it must be a valid script expression; the
        // script replies through shdd.postMessage, with its context set to that expression.
        getWebView().evaluateJavascript("runAction(" + json + ")", null);
    }

    /** Opens the article's hidden blocks; they stay open for the item. */
    public void expandBlocks() {
        // Needs an item to be shown, because getCurrentItem is dereferenced; the item's flag is
        // set before the script runs.
        getCurrentItem().setExpanded(true);
        getWebView().evaluateJavascript("expandBlocks()", null);
    }

    public void collapseBlocks() {
        getCurrentItem().setExpanded(false);
        getWebView().evaluateJavascript("collapseBlocks()", null);
    }

    /** @param values the switch blocks' values, a JSON array (SettingsHelper.setSwitchValues) */
    public void applySwitches(String values) {
        // Only the first value counts: [1] shows the switch blocks, and any other value hides
        // them.
        getWebView().evaluateJavascript("applySwitches(" + values + ")", null);
    }

    /** The base has one direction: the article is shown again in it. */
    public void toggleDirection() {
        // Runs show again with every callback; the history stays unchanged.
        if (getCurrentItem() != null) {
            show(getCurrentItem());
        }
    }

    /** Stops loading the page shown. */
    public void stop() {
        getWebView().stopLoading();
        // Only the subclass hook hears about the cancel; the listener is not told.
        onRequestCancelled();
    }

    /** Forgets the history and shows nothing. */
    public void clear() {
        history.clear();
        position = -1;
        article = null;
        source = null;
        // Loads an empty page at its own base URL; busy and the listener are left as they are.
        getWebView().loadDataWithBaseURL("shdd:/clear", "", "text/html", "utf-8", null);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Follows a link of an article: "sound:/d?id=e" plays the entry's sound, "link:/d?id=e" opens
     * the entry (through the screen's SearchActionListener), "popup:/d?id=e" shows it beside the
     * article, "dict:/d?lang=l#word" opens the word's entry, and "extimage:/s_n.jpg" shows the
     * picture full screen.
     */
    public void openLink(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        // sound, morpho and extimage are handled before the path is read, because they need no
        // dictionary.
        String scheme = uri.getScheme();
        if ("sound".equals(scheme)) {
            onSoundClicked();
            return;
        }
        if ("morpho".equals(scheme)) {
            onMorphoClicked();
            return;
        }
        if ("extimage".equals(scheme)) {
            // The picture opens full screen; the screen is busy until the picture's screen releases it.
            setBusy(true);
            activity.startActivity(new android.content.Intent(activity, com.torvibex.dictionary.TranslationImageActivity.class)
                    .putExtra("tag", scheme).putExtra("url", url).putExtra("holding_translate_busy", true));
            return;
        }
        // The first path segment is the dictionary id, so link:/3?id=42 gives 3; a missing or
        // non-numeric segment throws here.
        int dictionaryId = Integer.parseInt(uri.getPathSegments().get(0));
        Dictionary dictionary = searchController.getDictionary(dictionaryId);
        DictionaryController.SearchActionListener actions = searchController.getActionListener();
        // Links to a dictionary the controller does not have are ignored.
        if (dictionary == null) {
            return;
        }
        if ("link".equals(scheme)) {
            TranslationRequest request = new TranslationRequest(RequestKind.ARTICLE, dictionaryId,
                    Integer.parseInt(uri.getQueryParameter("id")), null);
            // If the screen has an action listener, the request goes there; without one, the entry
            // is loaded straight into this controller's history.
            if (actions != null) {
                actions.openRequest(request);
            } else {
                load(dictionary.select(-1).getItem(null, request.entryId, false, true));
            }
        } else if ("popup".equals(scheme)) {
            // Popup entries are read and handed over without joining the history or changing the
            // article being shown.
            WordItem item = dictionary.select(-1).getItem(null, Integer.parseInt(uri.getQueryParameter("id")), false, true);
            onExtraContent(item, item.getWord(), dictionary.getArticle(item), new TranslationSource(item));
        } else if ("dict".equals(scheme)) {
            WordItem word = new WordItem().setWord(uri.getFragment()).setDictionaryId(dictionaryId);
            // Example: dict:/3?lang=en#house searches for house in dictionary 3, unless there is
            // an action listener and its onWordLink returns false.
            if (actions == null || actions.onWordLink(word, url)) {
                searchController.searchWord(word.getWord(), dictionaryId, -1, null);
            }
        }
    }

    /** Shows the HTML in the web view, as the articles are shown. */
    public static void loadHtml(WebView webView, String html) {
        // Unlike setHtml, this adds no script, so runAction and the block functions are missing
        // from the page.
        webView.loadDataWithBaseURL("shdd:/translation", html, "text/html", "utf-8", null);
    }

    /** Shows the current article again in the text size chosen now. */
    public void refresh() {
        // Reads the size from a new TranslationSettings rather than from the settings passed at
        // construction, then shows the current item again through show.
        getWebView().getSettings().setTextZoom(new TranslationSettings().textZoom);
        if (getCurrentItem() != null) {
            show(getCurrentItem());
        }
    }
}
