/*
 * Renders a help entry of the dictionary in a WebView and lets the user tap blocks in it to choose
 * which block labels are hidden. Each choice is saved to HiddenBlocksStore and repeated in the
 * listener's WebView. On its first resume the fragment finds the popup view, builds a
 * TranslationController bound to the WebView, installs a JavaScript bridge named "hbs" and
 * requests a translation of the first help entry. Once the page has loaded, injected script
 * strikes through every block, clears the strike for the labels the store reports visible, and
 * reports taps back through the bridge. The tip menu item requests a help translation that arrives
 * in onExtraContent and is shown in the inline popup, or in a separate preview activity when the
 * layout has no popup. translationPending and the popup's visibility decide which menu items are
 * enabled and how Back is handled.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.products.HiddenBlocksStore;
import com.evrivo.branding.Branding;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.translation.TranslationController;
import com.evrivo.translation.TranslationSource;

import java.util.Locale;

import org.json.JSONObject;

public class SettingsHideBlocksControlFragment extends Fragment {
    private SettingsHideBlocksActivity activity;
    private TranslationController translation;

    private WebView webView;
    private HideBlocksListener listener;
    private View popupView;

    /**
     * The last HTML from onTranslationReady. It stays null until the first translation arrives,
     * which keeps onPrepareOptionsMenu from touching the items, and it is sent to the preview
     * activity as the "h" extra.
     */
    private String currentText;
    /**
     * Cached by findHelpEntry as a pair of list index and entry index. A pair of nulls means no
     * help list was found.
     */
    private Pair<Integer,Integer> helpEntry;
    /**
     * True from a tap on the tip item until onExtraContent runs. While true, both menu items are
     * disabled and Back is swallowed.
     */
    private boolean translationPending;
    /**
     * Makes setupViews run only once across repeated resumes.
     */
    private boolean initialized;

    @Override
    public void onAttach(Activity parent) {
        super.onAttach(parent);
        activity = (SettingsHideBlocksActivity)parent;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.settings_hide_blocks_control_view, null);
        webView = (WebView)result.findViewById(R.id.web);
        if (Branding.getInstance().getAdBanner() != null) {
            Branding.getInstance().getAdBanner().apply(true, result).apply(true, webView);
        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is left unchanged until the first translation has arrived and the items have
        // been inflated.
        if (currentText == null || menu.size() == 0) {
            return;
        }
        // The tip item is visible only when a help list exists. It is enabled only while no help
        // request is pending and the popup is absent or hidden.
        menu.findItem(getResources().getIdentifier("tipp", "id", activity.getPackageName())).setVisible(findHelpEntry().first != null).setEnabled(
            !translationPending
                && (popupView == null || popupView.getVisibility() == View.GONE)
        );
        // Preview is shown only on layouts without an inline popup, where it opens a separate
        // activity.
        menu.findItem(getResources().getIdentifier("preview", "id", activity.getPackageName())).setVisible(popupView == null).setEnabled(!translationPending);
    }

    public void setListener(HideBlocksListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when Back was consumed, either ignored during a pending request or used to hide
     * a visible popup.
     */
    boolean handleBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (translationPending) {
                return true;
            } else if (popupView != null && popupView.getVisibility() == View.VISIBLE) {
                showPopup(null);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by resource entry name because their ids are resolved at runtime. The
        // help translation is asynchronous; onExtraContent clears translationPending again.
        if ("tipp".equals(getResources().getResourceEntryName(item.getItemId()))) {
            translationPending = true;
            // Reads helpEntry directly. The tip item can only be visible after
            // onPrepareOptionsMenu has called findHelpEntry and found a list, so the field is set
            // by then.
            activity.controller.translateHelp(helpEntry.first, helpEntry.second);
            activity.supportInvalidateOptionsMenu();
            return true;
        } else if ("preview".equals(getResources().getResourceEntryName(item.getItemId()))) {
            // Passes the current HTML and the item title to the preview activity; the preview
            // activity uses "t" as its subtitle.
            activity.startActivity(
                new Intent(activity, SettingsHideBlocksPreviewActivity.class)
                    .putExtra("w", activity.getScreenType())
                    .putExtra("a", SettingsHideBlocksPreviewFragment.ContentMode.PREVIEW)
                    .putExtra("t", item.getTitle()).putExtra("h", currentText)
            );
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are set up only once, but the translation controller is reattached every time
        // because onDestroy() detaches it.
        if (!initialized) {
            setupViews();
            initialized = true;
        }
        attachTranslation();
    }

    private void addHelpItem() {
        // Loads entry 0 of the first help list id and requests its translation. The result comes
        // back through onTranslationReady.
        WordItem wi = activity.controller.getDictionary().getEntry(activity.controller.getDictionary().getHelpListIds().get(0), 0);
        // The item is flagged and kept out of history before it is translated.
        wi.helpItem = true;
        wi.serviceItem = true;
        wi.setSaveToHistory(false);
        activity.controller.translate(wi);
    }

    private void attachTranslation() {
        // Restores this fragment's controller, which onDestroy detaches.
        activity.controller.setTranslationController(translation);
    }

    private void setupViews() {
        // The popup exists only in some layouts, and a null value changes how showPopup and the
        // menu behave.
        popupView = activity.findViewById(R.id.popup);
        if (popupView != null) {
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopup(null);
                }
            });
        }
        setupWebView();
        addHelpItem();
    }

    /**
     * A null translation hides the popup and a non-null one shows it. Without an inline popup, a
     * non-null translation opens the preview activity in TIPP mode and a null one does nothing.
     */
    private void showPopup(String translation) {
        if (popupView == null) {
            if (translation != null) {
                activity.supportInvalidateOptionsMenu();
                activity.startActivity(
                    new Intent(activity, SettingsHideBlocksPreviewActivity.class)
                        .putExtra("w", activity.getScreenType())
                        .putExtra("a", SettingsHideBlocksPreviewFragment.ContentMode.TIPP)
                        .putExtra("t", activity.getString(activity.getResources().getIdentifier("hide_blocks_settings_tipp", "string", activity.getPackageName())))
                        .putExtra("h", translation)
                );
            }
        } else {
            WebView w = (WebView)popupView.findViewById(R.id.popup_web);
            // The web view is cleared before new content is loaded, so that closing or reopening
            // the popup never shows the previous tip.
            w.loadDataWithBaseURL("shdd:/clear", "", "text/html", null, null);
            if (Branding.getInstance().getAdBanner() != null) {
                Branding.getInstance().getAdBanner().apply(true, w);
            }
            ((TextView)popupView.findViewById(R.id.title)).setText(
                activity.getResources().getIdentifier("hide_blocks_settings_tipp", "string", activity.getPackageName())
            );
            if (translation != null) {
                w.loadDataWithBaseURL("shdd:/translation", translation, "text/html", null, null);
            }
            // The visibility set here feeds the tip item's enabled state and handleBackKey, so the
            // menu is recomputed right after.
            popupView.setVisibility(translation != null ? View.VISIBLE : View.GONE);
            activity.supportInvalidateOptionsMenu();
        }
    }

    private void setupWebView() {
        // Every callback first checks that the activity is not finishing, so results that arrive
        // late are dropped. onTranslationReady stores the page, loads it into this web view and
        // forwards it to the listener. onExtraContent receives the help reply.
        activity.controller.setTranslationController(translation = new TranslationController(activity, activity.controller, webView, false) {
            @Override
            public void onTranslationReady(final String html, TranslationSource source) {
                if (!activity.isFinishing()) {
                    currentText = html;
                    SettingsHideBlocksControlFragment.this.translation.setHtml(html);
                    if (listener != null) {
                        listener.onTextChanged(html);
                    }
                }
            }

            @Override
            public void onExtraContent(final WordItem wi, final String header, String translation, TranslationSource source) {
                if (!activity.isFinishing()) {
                    // Any reply ends the pending state, even an empty one. A popup is shown only
                    // when there is text.
                    translationPending = false;
                    activity.supportInvalidateOptionsMenu();
                    if (!TextUtils.isEmpty(translation)) {
                        translation = Branding.getInstance().processTranslation(translation);
                        showPopup(translation);
                    }
                }
            }

            // Swipe is turned off, and the remaining callbacks have no work here.
            @Override public boolean supportsSwipe() { return false; }

            @Override public void onRequestStarted() {}
            @Override public void onItemLoaded(WordItem wi) {}
            @Override public void onDataReceived(JSONObject data) {}
            @Override public void onProgress(int pos, String text) {}

            @Override
            public View getContainerView() {
                // The fragment's root view serves as the translation's container.
                return SettingsHideBlocksControlFragment.this.getView();
            }
        });
        translation.setListener(new TranslationController.Listener() {
            @Override
            public void onFinished() {
                // Reuses the bridge object already registered as window.hbs, so done() and
                // changed() exist beside the helpers added here. Blocks are elements named
                // 'hideblock' and are grouped by their 'shdd-label'. control() greys every block,
                // strikes all of them through, then clears the strike for each label in the
                // semicolon-separated list from the store. With "a;b", blocks labelled a or b stay
                // plain and all others stay struck. A tap climbs to the nearest labelled ancestor,
                // flips that label's strike and reports the label with its new state. About 100 ms
                // later done() is called.
                webView.loadUrl("javascript:{"
                    + "if (!('hbs' in window)) window.hbs = {};"
                    + "hbs.blocks = document.getElementsByName('hideblock');"
                    + "hbs.hideAll = function(name, hide) {"
                    + "for (var i=0; i<this.blocks.length; i++) if (this.blocks[i].getAttribute('shdd-label') == name) this.hideSingle(this.blocks[i], hide);"
                    + "};"
                    + "hbs.hideSingle = function(el, hide) { el.style.setProperty('display', hide ? 'none' : null); };"
                    + "hbs.lineAll = function(name, through) {"
                    + "for (var i=0; i<this.blocks.length; i++) if (this.blocks[i].getAttribute('shdd-label') == name) this.lineSingle(this.blocks[i], through);"
                    + "};"
                    + "hbs.lineSingle = function(el, through) { el.style.setProperty('text-decoration', through ? 'line-through' : null); };"
                    + "hbs.control = function(items) {"
                        + "var l = function(e) {"
                            + "var t = e.target; while (!t.hasAttribute('shdd-label')) { t = t.parentElement == null ? t.parentNode : t.parentElement; }"
                            + "var b = t.style.getPropertyValue('text-decoration') == 'line-through';"
                            + "var n = t.getAttribute('shdd-label');"
                            + "hbs.lineAll(n, !b);"
                            + "hbs.changed(n, !b);"
                        + "};"
                        + "for (var i=0; i<this.blocks.length; i++) {"
                            + "var b = this.blocks[i];"
                            + "hbs.background(b, '#efefef');"
                            + "this.lineSingle(b, true);"
                            + "b.onclick = l;"
                        + "}"
                        + "var itemsAr = items.split(';');"
                        + "for (var i=0; i<itemsAr.length; this.lineAll(itemsAr[i++], false));"
                        + "window.setTimeout(function() {hbs.done();}, 100);"
                    + "};"
            		+ "hbs.preview = function(items) {"
                        + "for (var i=0; i<this.blocks.length; this.hideSingle(this.blocks[i++], true));"
                        + "var itemsAr = items.split(';');"
                        + "for (var i=0; i<itemsAr.length; this.hideAll(itemsAr[i++], false));"
                        + "window.setTimeout(function() {hbs.done();}, 100);"
                    + "};"
            		+ "hbs.background = function(item, value) {"
                    	+ "if (item.children.length == 0) {"
                        	+ "item.style.setProperty('background', value);"
                        	+ "return;"
                    	+ "}"
                    	+ "var els = []; for (var i=0;i<item.children.length; els.push(item.children[i++]));"
                    	+ "do { var el = els.pop();"
	                    	+ "if (el.childNodes.length == 1 && el.firstChild instanceof Text && el.firstChild.nodeValue == ' ') {"
	                    		+ "el.style.setProperty('position', 'relative');"
	                        	+ "el.style.setProperty('z-index', '-1');"
	                    	+ "}"
	                    	+ "el.style.setProperty('background', value);"
	                    	+ "for (var i=0; i<el.children.length; els.push(el.children[i++]));"
                    	+ "} while (els.length > 0);"
                	+ "};"
                    + "hbs.control('" + HiddenBlocksStore.getInstance(LaunchApplication.getInstance()).getVisibleBlocks() + "');"
                    + "}");
            }

            @Override public void onStarted() {}
            @Override public void onBusy() {}
            @Override public boolean isActive() {
                return true;
            }
        });
        // JavaScript must be enabled for the injected script and the bridge calls to run.
        webView.getSettings().setJavaScriptEnabled(true);
        // The web view stays invisible from the bridge's creation until the page script calls
        // done(). onChanged saves the new state of the label and applies the same hideAll call in
        // the listener's web view, with the name and the value written into the script text.
        webView.addJavascriptInterface(new HideBlocksBridge() {
            {
                webView.setVisibility(View.INVISIBLE);
            }
            @Override
            protected void onPageDone() {
                webView.setVisibility(View.VISIBLE);
                activity.supportInvalidateOptionsMenu();
            }

            @Override
            @JavascriptInterface
            protected void onChanged(String name, boolean value) {
                HiddenBlocksStore.getInstance(LaunchApplication.getInstance()).setHidden(name, value);
                if (listener != null) {
                    listener.getWebView().loadUrl("javascript:{hbs.hideAll('" + name + "', " + value + ");}");
                }
            }
        }, "hbs");
        // Loading starts only after the listener and the bridge are installed, so the script in
        // onFinished can reach the bridge.
        translation.init();
    }

    @Override
    public void onDestroy() {
        // Detaches only if the controller still holds this fragment's translation, so a controller
        // set by another screen is left alone.
        if (activity.controller != null && activity.controller.getTranslationController() == translation) {
            activity.controller.setTranslationController(null);
        }
        super.onDestroy();
    }

    /**
     * Searches the lists in order and picks the first that the branding marks as help and that has
     * at least one entry. Each searched list is selected on the dictionary as a side effect.
     * Within that list, an entry labelled "help_" plus the locale string is chosen first, then one
     * labelled "help_en", then entry 0. With a locale string of "de" and labels help_en and
     * help_de, the result is entry 1. The result is cached, including the pair of nulls.
     */
    Pair<Integer,Integer> findHelpEntry() {
        if (helpEntry == null) {
            Dictionary d = activity.controller.getDictionary();
            Integer helpList = null;
            for (int i=0, n=d.getListCount(); i<n; i++) {
                d.selectList(i);
                if (Branding.getInstance().isHelpDictionary(activity, d) && d.getCount() >= 1) {
                    helpList = i;
                    break;
                }
            }
            if (helpList == null) {
                return helpEntry = new Pair<Integer,Integer>(null, null);
            }
            Integer helpLang = null, defaultLang = null;
            for (int i=0, n=d.getCount(); i<n; i++) {
                String label = d.getEntryLabel(i);
                if (TextUtils.isEmpty(label)) {
                    continue;
                }
                // Labels are lowercased with a fixed English locale, so the match does not depend
                // on the device locale; empty labels were skipped above.
                label = label.toLowerCase(Locale.ENGLISH);
                if (label.equals("help_" + activity.getString(R.string.locale))) {
                    helpLang = i;
                    break;
                }
                if (label.equals("help_en")) {
                    defaultLang = i;
                }
            }
            return helpEntry = new Pair<Integer,Integer>(helpList, helpLang != null ? helpLang : (defaultLang != null ? defaultLang : 0));
        }
        return helpEntry;
    }

    abstract static class HideBlocksBridge {
        /**
         * Created on the thread that builds the bridge, which is the main thread in setupWebView.
         * Calls from JavaScript arrive on another thread and are posted back here.
         */
        private Handler handler = new Handler();
        @JavascriptInterface
        public void done() {
            handler.post(new Runnable() {
                @Override public void run() {
                    onPageDone();
                }
            });
        }

        @JavascriptInterface
        public void changed(final String name, final boolean value) {
            handler.post(new Runnable() {
                @Override public void run() {
                    onChanged(name, value);
                }
            });
        }

        protected abstract void onPageDone();
        /**
         * Empty by default, so subclasses override it only when they need change reports.
         */
        protected void onChanged(String name, boolean value) { }
    }

    /**
     * Receives each translated page and supplies the web view where hide changes are repeated.
     */
    interface HideBlocksListener {
        void onTextChanged(String text);
        WebView getWebView();
    }
}
