/*
 * Shows an HTML entry in a web view and, in preview mode, hides every block the user has not kept
 * visible. Content comes from the args bundle, which is read once on the first resume: key "a"
 * holds a ContentMode and key "h" holds the HTML. In PREVIEW mode, setupWebView registers a
 * JavaScript bridge named hbs. After each page finishes loading, it injects a script that applies
 * the visible-block list from HiddenBlocksStore. The web view is made invisible when the bridge is
 * built and is shown again in the bridge's onPageDone.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.products.HiddenBlocksStore;
import com.evrivo.branding.Branding;
import com.evrivo.translation.TranslationController;

public class SettingsHideBlocksPreviewFragment extends Fragment implements SettingsHideBlocksControlFragment.HideBlocksListener {

    /**
     * PREVIEW makes loadContent install the hiding script before loading; TIPP loads the HTML
     * without it.
     */
    enum ContentMode {
        PREVIEW,
        TIPP
    }

    private ActionBarActivity actionBarActivity;
    private WebView webView;
    private boolean initialized;
    /**
     * Assigned directly rather than taken from getArguments; when it is null, loadContent only
     * prepares the web view and loads no HTML.
     */
    Bundle args;

    private void refreshState() {
    }
    private void loadContent() {
        if (args == null) {
            setupWebView();
        } else {
            Object mode = args.getSerializable("a");
            // An identity comparison is enough here because enum constants are singletons, even
            // after the bundle deserializes them.
            if (mode == ContentMode.PREVIEW) {
                setupWebView();
            }
            // Runs in both modes, and after setupWebView when that applies, so the WebViewClient
            // is already set before the page finishes loading.
            TranslationController.loadHtml(webView, args.getString("h"));
        }
    }

    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        // The web view stays hidden until the script reports that the preview is ready.
        webView.addJavascriptInterface(new SettingsHideBlocksControlFragment.HideBlocksBridge() {{
            // This is an instance initializer, so the view is hidden as soon as the bridge is
            // built, before any page loads.
            webView.setVisibility(View.INVISIBLE);
        }
            @Override
            protected void onPageDone() {
            webView.setVisibility(View.VISIBLE);
            }
        }, "hbs");
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The script keeps any existing window.hbs, collects every element named
                // hideblock, and ends by calling hbs.preview with the store's semicolon-separated
                // labels. hbs.done is not defined in the script, so it has to come from the
                // injected bridge. For example, with "verbs;notes", preview first sets display
                // none on every block. It then clears that on blocks whose shdd-label is verbs or
                // notes, and 100 ms later calls hbs.done.
                webView.loadUrl("javascript:{if (!('hbs' in window)) window.hbs = {};" +
                        "hbs.blocks = document.getElementsByName('hideblock');" +
                        "hbs.hideAll = function(name, hide) {" +
                        "for (var i=0; i<this.blocks.length; i++) if (this.blocks[i].getAttribute('shdd-label') == name) this.hideSingle(this.blocks[i], hide);};" +
                        "hbs.hideSingle = function(el, hide) { el.style.setProperty('display', hide ? 'none' : null); };" +
                        "hbs.lineAll = function(name, through) {" +
                        "for (var i=0; i<this.blocks.length; i++) if (this.blocks[i].getAttribute('shdd-label') == name) this.lineSingle(this.blocks[i], through);};" +
                        "hbs.lineSingle = function(el, through) { el.style.setProperty('text-decoration', through ? 'line-through' : null); };" +
                        "hbs.control = function(items) {" +
                        "var l = function(e) {" +
                        "var t = e.target; while (!t.hasAttribute('shdd-label')) { t = t.parentElement == null ? t.parentNode : t.parentElement; }" +
                        "var b = t.style.getPropertyValue('text-decoration') == 'line-through';" +
                        "var n = t.getAttribute('shdd-label');" +
                        "hbs.lineAll(n, !b);" +
                        "hbs.changed(n, !b);};" +
                        "for (var i=0; i<this.blocks.length; i++) {" +
                        "var b = this.blocks[i];" +
                        "hbs.background(b, '#efefef');" +
                        "this.lineSingle(b, true);" +
                        "b.onclick = l;}" +
                        "var itemsAr = items.split(';');" +
                        "for (var i=0; i<itemsAr.length; this.lineAll(itemsAr[i++], false));" +
                        "window.setTimeout(function() {hbs.done();}, 100);};" +
                        "hbs.preview = function(items) {" +
                        "for (var i=0; i<this.blocks.length; this.hideSingle(this.blocks[i++], true));" +
                        "var itemsAr = items.split(';');" +
                        "for (var i=0; i<itemsAr.length; this.hideAll(itemsAr[i++], false));" +
                        "window.setTimeout(function() {hbs.done();}, 100);};" +
                        "hbs.background = function(item, value) {" +
                        "if (item.children.length == 0) {item.style.setProperty('background', value);return;}" +
                        "var els = []; for (var i=0;i<item.children.length; els.push(item.children[i++]));" +
                        "do { var el = els.pop();" +
                        "if (el.childNodes.length == 1 && el.firstChild instanceof Text && el.firstChild.nodeValue == ' ') {el.style.setProperty('position', 'relative');el.style.setProperty('z-index', '-1');}" +
                        "el.style.setProperty('background', value);" +
                        "for (var i=0; i<el.children.length; els.push(el.children[i++]));" +
                        "} while (els.length > 0);};" +
                        "hbs.preview('" + HiddenBlocksStore.getInstance(LaunchApplication.getInstance()).getVisibleBlocks() + "');}");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so no container's layout params are applied to the root.
        View root = inflater.inflate(com.berlitz.eglish.phrasebooks.R.layout.settings_hide_blocks_preview_view, null);
        webView = (WebView) root.findViewById(com.berlitz.eglish.phrasebooks.R.id.web);

        // When a banner exists, it is applied first to the root and then to the web view.
        if (Branding.getInstance().getAdBanner() != null) {
            Branding.getInstance().getAdBanner().apply(true, root).apply(true, webView);
        }
        return root;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an ActionBarActivity, otherwise this cast throws ClassCastException on
        // attach.
        actionBarActivity = (ActionBarActivity) activity;
    }

    @Override
    public void onTextChanged(String text) {
        // Text reported by the control fragment replaces the page through the same loader that
        // loadContent uses.
        TranslationController.loadHtml(webView, text);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag lives only in this instance, so a later resume does not reload the content. A
        // recreated fragment starts with false and loads again.
        if (!initialized) {
            loadContent();
            initialized = true;
        }
        refreshState();
    }
}
