/*
 * Lets the user pick two font sizes: an integer article size previewed in a WebView and a float
 * list text size previewed in a TextView, each set with a SeekBar that has the same number of
 * steps. The fragment hands view building and saving to FontSettingsController. createView reads
 * the stored sizes, positions the bars and loads the preview; the slider listeners only update
 * previews; and saveSettings, called from onPause, writes whichever size moved and notifies the
 * rest of the app. An optional match checkbox copies one bar's position onto the other. The static
 * getters read preferences, first moving and rescaling values from a legacy preferences file.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.Branding;
import com.evrivo.core.SettingsHelper;
import com.evrivo.core.ui.TypefaceHelper;
import com.evrivo.translation.TranslationController;

/**
 * Keeps one controller for its whole life, so the view and current sizes built in onCreateView are
 * still there for onStart, onConfigurationChanged and onPause.
 */
public class SettingsFontFragment extends android.support.v4.app.Fragment {
    private View scrollView;
    private FontSettingsController controller = new FontSettingsController();

    /**
     * Holds the inflated view, both bars and the sizes read at creation; currentFontSize and
     * currentTextSize are the baseline that saveSettings compares slider positions against.
     */
    static class FontSettingsController
    {
        // Receives the rendered content height from the preview page
        private static abstract class ResizeCallback
        {
            /**
             * The annotation makes onresize callable from page script; the anonymous subclass in
             * createJsBridge repeats it on its override.
             */
            @JavascriptInterface
            public abstract void onresize(final int height);
        }

        private View view;
        private SeekBar articleSizeSeekBar;
        private int currentFontSize;
        private SeekBar listSizeSeekBar;
        private TextView listPreviewText;
        private float currentTextSize;
        private WebView articleWebView;
        private SharedPreferences preferences;
        private LinearLayout listSizeLayout;

        /**
         * The name passed along is the same one the bridge is registered under in setupWebView and
         * the scheme of the preview's base URL.
         */
        private String buildPreviewHtml(final int fontSize) {
            return Branding.getInstance().getFontPreviewHtml("shdd", fontSize);
        }

        private SeekBar.OnSeekBarChangeListener createArticleSizeListener(final WebView webView, final SeekBar listBar, final SeekBar articleBar) {
            return new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) { }
                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) { }
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int value, final boolean fromUser) {
                    // Maps progress onto the integer range, rounding up: with an article range of
                    // 10 to 30 and 10 steps, k is 2 and progress 3 gives 10 + 6 = 16.
                    final double k = (double)(maxFontSize - minFontSize) / fontSizeSteps;
                    final int size = minFontSize + (int)Math.ceil(k * value);
                    webView.loadDataWithBaseURL("shdd:/translation", buildPreviewHtml(size), "text/html", null, null);
                    // Only a user drag is mirrored onto the list bar; the mirrored setProgress
                    // reports fromUser false there, so the two listeners do not bounce back and
                    // forth.
                    if (fromUser) {
                        syncProgress(listBar, articleBar);
                    }
                }
            };
        }

        /**
         * Must run after setupArticleSizeSlider, which sets currentFontSize for the first preview.
         * The bridge is added before the page loads so that the page's script can reach it.
         */
        private void setupWebView(final Context context, final WebView articleWebView) {
            final WebSettings settings = articleWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            TranslationController.resetWebView(context, articleWebView);
            TranslationController.setupWebView(context, articleWebView);
            articleWebView.addJavascriptInterface(createJsBridge(context, articleWebView), "shdd");
            articleWebView.loadDataWithBaseURL("shdd:/translation", buildPreviewHtml(currentFontSize), "text/html", null, null);
        }

        /**
         * Uses currentTextSize as read by setupListSizeSlider, so it runs after that call; a
         * missing preview TextView is skipped.
         */
        private void applyListTextSize(final Context context, final TextView listPreviewText) {
            if (listPreviewText != null) {
                listPreviewText.setTextSize(currentTextSize);
                TypefaceHelper.applyTypeface(context, listPreviewText);
            }
        }

        private void styleLayout(final LinearLayout layout) {
            if (layout != null) {
                DeviceHelper.adjustLayout(layout);
            }
        }

        /**
         * Reads currentTextSize even when the list bar is absent, because applyListTextSize still
         * needs it.
         */
        private void setupListSizeSlider(final SeekBar topBar, final SeekBar bottomBar) {
            if (bottomBar != null) {
                bottomBar.setMax(fontSizeSteps);
            }
            currentTextSize = SettingsFontFragment.getTextSize(preferences);
            if (bottomBar != null) {
                // Inverse of the list listener's mapping, rounded to the nearest step: with a
                // range of 12 to 27 and 15 steps, a stored 16.4 gives round(4.4) = 4.
                final double k = ((double)currentTextSize - minTextSize) / (maxTextSize - minTextSize);
                bottomBar.setProgress((int)Math.round(k * fontSizeSteps));
                bottomBar.setOnSeekBarChangeListener(createListSizeListener(bottomBar, topBar));
            }
        }

        private void setupArticleSizeSlider(final SeekBar topBar, final SeekBar bottomBar, final WebView webView) {
            // Both bars use fontSizeSteps, which comes from the list range, so one article step is
            // (maxFontSize - minFontSize) / fontSizeSteps points.
            topBar.setMax(fontSizeSteps);
            currentFontSize = SettingsFontFragment.getFontSize(preferences);
            // Stored size to progress uses rounding, while progress to size uses ceil; saveSettings
            // therefore compares positions, not sizes.
            final double k = ((double)currentFontSize - minFontSize) / (maxFontSize - minFontSize);
            topBar.setProgress((int)Math.round(k * fontSizeSteps));
            // Attached after setProgress so that placing the bar loads no preview; setupWebView
            // loads the first one.
            topBar.setOnSeekBarChangeListener(createArticleSizeListener(webView, bottomBar, topBar));
        }

        private void setupFontMatch(final SeekBar topBar, final SeekBar bottomBar, final LinearLayout linearLayout) {
            // When the branding offers matching, a tap anywhere on the row toggles the box;
            // otherwise the row is hidden.
            if (Branding.getInstance().showFontMatchOption()) {
                if (linearLayout != null) {
                    DeviceHelper.adjustLayout(linearLayout);
                    final CheckBox checkBox = (CheckBox)linearLayout.findViewById(ResourceUtils.getIdByName("fontmatch"));
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View view) {
                            checkBox.toggle();
                        }
                    });
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
                            // Committed at once; then, if the box is now checked, the article bar
                            // is moved to the list bar's position.
                            preferences.edit().putBoolean("key_match_font", isChecked).commit();
                            syncProgress(topBar, bottomBar);
                        }
                    });
                    // Set after the listener is attached, so restoring a stored true fires it: the
                    // value is written again and the article bar snaps to the list bar.
                    checkBox.setChecked(preferences.getBoolean("key_match_font", false));
                }
            }
            else {
                // hides the whole font-match row
                view.findViewById(ResourceUtils.getIdByName("fontmatchp")).setVisibility(View.GONE);
            }
        }

        /**
         * WebView calls onresize on a background thread, so the height goes through a Handler
         * created here, on the thread that runs createView, and that Handler changes the layout.
         */
        private ResizeCallback createJsBridge(final Context context, final WebView articleWebView) {
            return new ResizeCallback() {
                private Handler handler = new Handler() {
                    public void handleMessage(final Message message) {
                        // The message code carries the height in pixels.
                        articleWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, message.what));
                    }
                };
                private float density = context.getResources().getDisplayMetrics().density;

                @JavascriptInterface
                public void onresize(final int height) {
                    // Converts the reported height to physical pixels, rounding up: at density 2.0
                    // a height of 150 becomes 300, and at 1.5 a height of 101 becomes 152.
                    handler.sendEmptyMessage((int)Math.ceil(density * height));
                }
            };
        }

        /**
         * Acts only while the match box is checked. Both bars share the same max, so the scaling
         * amounts to copying the position; setProgress then fires the target's listener with
         * fromUser false, which updates its preview.
         */
        private void syncProgress(final SeekBar target, final SeekBar source) {
            final CheckBox checkBox = (CheckBox)view.findViewById(ResourceUtils.getIdByName("fontmatch"));
            if (checkBox != null && checkBox.isChecked()) {
                target.setProgress(source.getProgress() * target.getMax() / source.getMax());
            }
        }

        /**
         * Order matters: preferences before the sliders that read them, the article slider before
         * setupWebView, the list slider before applyListTextSize, and font matching last, once
         * both bars are configured.
         */
        public View createView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle bundle) {
            final Context context = inflater.getContext();
            this.preferences = SettingsHelper.getPreferences(context);
            this.view = inflater.inflate(R.layout.msettings_font_view, null);
            this.listSizeLayout = (LinearLayout)this.view.findViewById(ResourceUtils.getIdByName("listtextc"));
            this.articleSizeSeekBar = (SeekBar)this.view.findViewById(R.id.articlefonts);
            this.listSizeSeekBar = (SeekBar)this.view.findViewById(ResourceUtils.getIdByName("listtexts"));
            this.listPreviewText = (TextView)this.view.findViewById(ResourceUtils.getIdByName("listtextv"));
            this.articleWebView = (WebView)this.view.findViewById(R.id.articlefontw);
            styleLayout(this.listSizeLayout);
            setupArticleSizeSlider(this.articleSizeSeekBar, this.listSizeSeekBar, articleWebView);
            setupListSizeSlider(articleSizeSeekBar, listSizeSeekBar);
            applyListTextSize(context, listPreviewText);
            final LinearLayout articleFontContainer = (LinearLayout)this.view.findViewById(R.id.articlefontc);
            DeviceHelper.adjustLayout(articleFontContainer);
            setupWebView(context, articleWebView);
            setupFontMatch(articleSizeSeekBar, listSizeSeekBar, (LinearLayout)this.view.findViewById(ResourceUtils.getIdByName("fontmatchc")));
            return this.view;
        }

        /**
         * Compares each bar with the position its stored size maps to, and updates the current
         * value after writing, so a later pause writes nothing again.
         */
        public void saveSettings() {
            float newListTextSize = -1.0f;
            if (listSizeSeekBar != null) {
                // With a range of 12 to 27 and 15 steps, progress 4 gives 12 + 1 * 4 = 16.0.
                newListTextSize = minTextSize + (maxTextSize - minTextSize) / fontSizeSteps * listSizeSeekBar.getProgress();
            }
            // Writes and notifies only when the slider was moved, to avoid needless refreshes: a
            // stored size between two steps stays. Without the list slider there is nothing to store.
            if (listSizeSeekBar != null && listSizeSeekBar.getProgress() != Math.round((currentTextSize - minTextSize) * fontSizeSteps / (maxTextSize - minTextSize))) {
                currentTextSize = newListTextSize;
                preferences.edit().putFloat("list_text_size", newListTextSize).apply();
                SettingsHelper.setListTextSize(newListTextSize);
                SettingsFontActivity.notifyListTextSizeChanged();
            }
            if (articleSizeSeekBar != null) {
                // Same ceil mapping as the article listener, so the stored size is the one the
                // preview showed.
                final double k = (maxFontSize - minFontSize) / (double)fontSizeSteps;
                final int newArticleSize = minFontSize + (int)Math.ceil(k * articleSizeSeekBar.getProgress());
                // Divides in double and rounds, exactly as setupArticleSizeSlider placed the bar,
                // so an untouched bar compares equal.
                if (articleSizeSeekBar.getProgress() != Math.round((currentFontSize - minFontSize) * fontSizeSteps / (double)(maxFontSize - minFontSize))) {
                    currentFontSize = newArticleSize;
                    preferences.edit().putInt("font_size", newArticleSize).apply();
                    SettingsHelper.setArticleFontSize(newArticleSize);
                    // The translation controller is refreshed only when the application holds one;
                    // the activity is notified either way.
                    if (LaunchApplication.getInstance().hasTranslationController()) {
                        LaunchApplication.getInstance().getTranslationController().refresh();
                    }
                    SettingsFontActivity.notifyArticleFontSizeChanged();
                }
            }
        }

        /**
         * The configuration argument is not read; the three containers are adjusted again for the
         * new screen state.
         */
        public void applyConfiguration(final Configuration configuration) {
            DeviceHelper.adjustLayout((LinearLayout)view.findViewById(ResourceUtils.getIdByName("fontmatchc")));
            DeviceHelper.adjustLayout((LinearLayout)view.findViewById(ResourceUtils.getIdByName("listtextc")));
            DeviceHelper.adjustLayout((LinearLayout)view.findViewById(ResourceUtils.getIdByName("articlefontc")));
        }

        private SeekBar.OnSeekBarChangeListener createListSizeListener(final SeekBar listSizeSeekBar, final SeekBar articleSizeSeekBar) {
            return new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) { }
                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) { }
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int value, final boolean fromUser) {
                    // Float mapping without rounding, unlike the article bar: with a range of 12
                    // to 27 and 15 steps, k is 1 and progress 4 gives 16, applied in sp by
                    // TextView.setTextSize.
                    final float k = (maxTextSize - minTextSize) / fontSizeSteps;
                    final float size = minTextSize + k * value;
                    ((TextView)view.findViewById(ResourceUtils.getIdByName("listtextv"))).setTextSize(size);
                    if (fromUser) {
                        syncProgress(articleSizeSeekBar, listSizeSeekBar);
                    }
                }
            };
        }
    }

    /**
     * All four bounds are read from the branding singleton once, when the class initializes, and
     * stay fixed for the rest of the process.
     */
    private static final float minTextSize = Branding.getInstance().getMinListTextSize();
    private static final float maxTextSize = Branding.getInstance().getMaxListTextSize();
    private static final int minFontSize = Branding.getInstance().getMinArticleFontSize();
    private static final int maxFontSize = Branding.getInstance().getMaxArticleFontSize();
    /**
     * The step count for both bars comes from the list range, rounded up: a list range of 12 to
     * 26.5 gives ceil(14.5) = 15 steps.
     */
    private static final int fontSizeSteps = (int)Math.ceil(maxTextSize - minTextSize);

    /**
     * Runs from onCreateView, after scrollView is found, and again from onStart; when the branding
     * supplies no banner, nothing happens.
     */
    private void refreshViews() {
        AdBanner adBanner = Branding.getInstance().getAdBanner();
        if (adBanner != null) {
            adBanner.apply(false, this.scrollView).apply(false, this.controller.view.findViewById(ResourceUtils.getIdByName("articlefontw")));
        }
    }

    /**
     * Keeps stored or migrated list sizes inside the branding range; for example, a migrated value
     * extrapolated past maxTextSize is cut back to it.
     */
    private static float clampTextSize(float size) {
        if (size < minTextSize) {
            size = minTextSize;
        }
        else if (size > maxTextSize) {
            size = maxTextSize;
        }
        return size;
    }

    /**
     * Linear map between ranges, computed in float; with a source of 12 to 30, the value 21 gives
     * dstMin + (dstMax - dstMin) * 9 / 18, the midpoint. Values outside the source range
     * extrapolate.
     */
    private static float interpolate(final int srcSize, final int srcMin, final int srcMax, final float dstMin, final float dstMax) {
        return dstMin + (dstMax - dstMin) * (srcSize - srcMin) / (srcMax - srcMin);
    }

    /**
     * Migration runs first so that a legacy value is converted before the read; a missing key
     * falls back to the branding default, and the result is clamped.
     */
    public static float getTextSize(SharedPreferences preferences) {
        migrateSettings(preferences);
        return clampTextSize(preferences.getFloat("list_text_size", Branding.getInstance().getDefaultListTextSize()));
    }

    private static int clampFontSize(int size) {
        if (size < minFontSize) {
            size = minFontSize;
        }
        else if (size > maxFontSize) {
            size = maxFontSize;
        }
        return size;
    }

    public static int getFontSize(SharedPreferences preferences) {
        migrateSettings(preferences);
        // A missing key falls back to the branding default, and the result is clamped to the
        // article range.
        return clampFontSize(preferences.getInt("font_size", Branding.getInstance().getDefaultArticleFontSize()));
    }

    /**
     * Does nothing once list_text_size exists. Because the legacy text_size key is removed below,
     * later calls find nothing to convert, even when no list_text_size was written.
     */
    private static void migrateSettings(SharedPreferences preferences) {
        // old values are important only if new values are not written yet
        if (!preferences.contains("list_text_size")) {
            final SharedPreferences.Editor prefsEditor = preferences.edit();
            // move old values out of the legacy preferences file
            final SharedPreferences oldPrefs = LaunchApplication.getInstance().getSharedPreferences("Settings", Context.MODE_PRIVATE);
            if (oldPrefs.contains("text_size")) {
                final int oldTextSize = oldPrefs.getInt("text_size", -1);
                final int oldFontSize = oldPrefs.getInt("font_size", -1);
                // Committed synchronously so that preferences.contains below already sees
                // text_size; only then is the legacy file emptied of both keys.
                prefsEditor.putInt("text_size", oldTextSize)
                        .putInt("font_size", oldFontSize)
                        .commit();
                oldPrefs.edit()
                        .remove("text_size")
                        .remove("font_size")
                        .apply();
            }
            // convert old values to the new ranges
            if (preferences.contains("text_size")) {
                int textSize = preferences.getInt("text_size", -1);
                // remove the old value
                prefsEditor.remove("text_size");
                if (textSize > 0) {
                    // Old list sizes spanned 12 to 30, so 21 maps to the middle of the list range.
                    // Non-positive values, including the -1 default, are dropped without a
                    // replacement.
                    final float listSizeValue = interpolate(textSize, 12, 30,
                            minTextSize, maxTextSize);
                    prefsEditor.putFloat("list_text_size", listSizeValue);
                }
                // font_size is the same key the new article size uses, so the old value is read
                // and replaced in place.
                int fontSize = preferences.getInt("font_size", -1);
                // removed like the text size, so a legacy file without it leaves the default
                prefsEditor.remove("font_size");
                if (fontSize > 0) {
                    // Old article sizes spanned 50 to 270; 160 maps halfway and is rounded to an
                    // integer, and getFontSize later clamps any result outside the range.
                    final int articleSizeValue = Math.round(interpolate(fontSize, 50, 270,
                            minFontSize, maxFontSize));
                    prefsEditor.putInt("font_size", articleSizeValue);
                }
                prefsEditor.apply();
            }
        }
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The controller builds the view; scrollView must be set before refreshViews passes it to
        // the banner.
        final View view = controller.createView(inflater, container, savedInstanceState);
        scrollView = view.findViewById(R.id.scroll);
		refreshViews();
		return view;
	}

    @Override
    public void onStart() {
        super.onStart();
        refreshViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        controller.applyConfiguration(newConfig);
    }

    @Override
    public void onPause() {
        // Saving before super.onPause stores any moved slider each time the fragment leaves the
        // foreground; unchanged positions write nothing.
        controller.saveSettings();
        super.onPause();
    }
}
