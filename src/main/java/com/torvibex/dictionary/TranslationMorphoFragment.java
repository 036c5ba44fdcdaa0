/*
 * Shows one word as either its full article or its morphology, chosen by the ViewMode stored in
 * args under "as". The fragment takes the session in onAttach, creates its WebView in
 * onCreateView, and loads content once on its first onResume, so the host must set args before
 * then. Articles are rendered by a non-swiping TranslationController that is registered with the
 * session and removed in onDestroy if still current. Morphology comes from MorphoProvider when it
 * supports the word; otherwise the HTML is built locally from the session's morphology data.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.AppTasks;
import com.evrivo.branding.Branding;
import com.evrivo.core.DictionaryController;
import com.evrivo.core.WordItem;
import com.evrivo.translation.MorphoHtmlBuilder;
import com.evrivo.translation.MorphoProvider;
import com.evrivo.translation.TranslationController;
import com.evrivo.translation.TranslationSource;

import org.json.JSONObject;

public class TranslationMorphoFragment extends Fragment
{

    public enum ViewMode
    {
        ARTICLE,
        MORPHO
    }

    private DictionaryController session;

    /**
     * The controller registered with the session in article mode; onDestroy compares against it.
     */
    private TranslationController translator;
    private WebView webView;
    /**
     * Set by the host activity from its intent extras; holds the word under "item" and the view
     * mode under "as".
     */
    Bundle args;
    private ActionBarActivity activity;
    /**
     * Makes loadContent run only on the first resume, so coming back to the screen does not reload
     * the content.
     */
    private boolean loaded;

    private void loadContent()
    {
        // The WebView is reset and then set up again before content is loaded.
        TranslationController.resetWebView(webView.getContext(), webView);
        TranslationController.setupWebView(webView.getContext(), webView);

        WordItem item = (WordItem) this.args.getSerializable("item");

        switch ((ViewMode) args.getSerializable("as"))
        {
            case ARTICLE:
                showArticle(item);
                break;

            case MORPHO:
                showMorpho(item);
                break;
        }
    }

    private void showArticle(WordItem item)
    {
        // This controller turns off swipe and ignores the progress, item and extra-content
        // callbacks. Only the finished HTML is used, passed to setHtml unless the activity is
        // finishing.
        TranslationController controller =
                new TranslationController(activity, this.session, this.webView, false)
                {
                    @Override public boolean supportsSwipe()
                    {
                        return false;
                    }

                    @Override
                    public void onTranslationReady(String html, TranslationSource source)
                    {
                        if (!TranslationMorphoFragment.this.activity.isFinishing())
                        {
                            TranslationMorphoFragment.this.translator.setHtml(html);
                        }
                    }

                    @Override
                    public View getContainerView()
                    {
                        return TranslationMorphoFragment.this.getView();
                    }

                    @Override
                    public void onExtraContent(WordItem item, String header, String article, TranslationSource source)
                    {
                    }

                    @Override
                    public void onItemLoaded(WordItem item)
                    {
                    }

                    @Override
                    public void onProgress(int requestProgress, String message)
                    {
                    }

                    @Override
                    public void onRequestStarted()
                    {
                    }

                    @Override public void onDataReceived(JSONObject jsonObject)
                    {

                    }
                };
        this.translator = controller;
        // The session holds this controller until onDestroy removes it.
        this.session.setTranslationController(controller);

        // Selects the word's list, then searches for the word by text, dictionary and index.
        this.session.getDictionary().selectList(item.getListId());

        this.session.searchWord(item.getWord(), item.getDictionaryId(), item.getIndex(), null);
    }

    private void refresh()
    {
    }

    private void showMorpho(WordItem item)
    {
        // The provider path is asynchronous; the other branch builds the HTML synchronously.
        if (MorphoProvider.getInstance().isSupported(item))
        {
            MorphoProvider.getInstance().request(item, new AppTasks.Callback<String, Void>()
            {
                @Override
                public Void call(final String result)
                {
                    // The callback may run off the UI thread, so WebView and finish calls are
                    // posted to it; a screen left before the result gets nothing.
                    final Activity host = getActivity();
                    if (host == null)
                    {
                        return null;
                    }
                    host.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // An empty result leaves nothing to show, so the whole screen closes.
                            if (TextUtils.isEmpty(result))
                            {
                                host.finish();
                            }
                            else
                            {
                                webView.loadDataWithBaseURL("shdd:/translation", result, "text/html", null, null);
                            }
                        }
                    });

                    return null;
                }
            });
        }
        else
        {
            String createdHtml = new MorphoHtmlBuilder().build(item, session.getMorphology(item));
            webView.loadDataWithBaseURL("shdd:/translation", createdHtml, "text/html", null, null);
        }
    }

    @Override
    public void onDestroy()
    {
        // The session's controller is cleared only if it is still this fragment's, so a controller
        // registered later by another screen is left in place.
        if (this.session != null && this.session.getTranslationController() == this.translator)
        {
            this.session.setTranslationController(null);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.translation_morpho_view, null);

        this.webView = (WebView) rootView.findViewById(R.id.web);

        // The ad banner is applied only when branding styling is also enabled.
        if (Branding.getInstance().getAdBanner() != null && Branding.getInstance().isStylingEnabled())
        {
            Branding.getInstance().getAdBanner().apply(true, webView);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Requires the host to be an ActionBarActivity; the controller built in showArticle needs
        // it.
        this.activity = (ActionBarActivity) activity;
        this.session = LaunchApplication.getInstance().getController(activity);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (!this.loaded)
        {
            loadContent();
            this.loaded = true;
        }

        refresh();
    }
}
