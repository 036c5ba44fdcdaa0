/*
 * Builds the main settings screen from a fixed layout, adding or hiding sections according to
 * Branding flags and the Feature set it returns. Checkbox rows are PreferenceCheckBoxItem objects
 * that write their SharedPreferences key as soon as they are toggled, while plain SettingsItem
 * rows only run a click action. onCreateView records the starting values of the speaker, highlight
 * and ga_adjustment preferences. onPause hands these to applySettingChanges, which compares them
 * with the current values to flag changes to SettingsActivity or to reinitialize analytics.
 * onConfigurationChanged re-runs DeviceHelper.adjustLayout on every container and on each row that
 * was created.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.component.news.NewsManager;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.SettingsHideBlocksActivity;
import com.torvibex.dictionary.WordsActivity;
import com.evrivo.branding.Branding;
import com.evrivo.prefs.PreferenceUtils;

import java.util.EnumSet;

public class SettingsFragment extends Fragment {

    // Id of the inline catalog view added to the parent layout
    private final static int inlineManageViewId = View.generateViewId();

    private LinearLayout newsContainer;
    private LinearLayout themeContainer;
    private LinearLayout articleContainer;
    private LinearLayout fontContainer;
    private CompoundButton newsCheckBox;
    /**
     * Row references stay null when their feature or Branding flag is off, which is why
     * onConfigurationChanged skips null entries.
     */
    private SettingsItem myViewItem;
    private PreferenceCheckBoxItem speakerBreItem;
    private PreferenceCheckBoxItem speakerNameItem;
    private PreferenceCheckBoxItem keyboardItem;
    private PreferenceCheckBoxItem highlightItem;
    private PreferenceCheckBoxItem gaAdjustmentItem;
    private SettingsItem privacyPolicyItem;

    private SettingsFontFragment.FontSettingsController fontController = null;

    /**
     * Preference values captured in onCreateView. applySettingChanges compares them with the
     * current values when the fragment pauses, so a setting toggled and then toggled back counts
     * as unchanged.
     */
    private boolean speakerBreEnabled;
    private boolean speakerNameEnabled;
    private boolean gaAdjustmentEnabled;
    private boolean highlightEnabled;

    /**
     * Default SharedPreferences, shared by every checkbox row built here, so a row's write is
     * visible at once to the later reads in applySettingChanges.
     */
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = inflater.getContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Inflated without a parent, so layout attributes on the root that need a parent are not
        // applied here; the fragment manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.msettings_view, null);

        // The same Branding listener is passed to the checkbox rows, which call its hooks on their
        // title, summary and chevron views during build.
        SettingsItemListener listener = Branding.getInstance().getSettingsItemListener();

        ViewGroup advanced = (ViewGroup) root.findViewById(R.id.advanced);
        LinearLayout advanced_container = (LinearLayout) advanced.findViewById(R.id.advanced_children);

        if(Branding.getInstance().isKeyboardSettingEnabled()) {
            keyboardItem = new PreferenceCheckBoxItem("key_keyboard", preferences, getString(R.string.settings_keyboard_title), getString(R.string.settings_keyboard_summary), inflater);
            // build() on a PreferenceCheckBoxItem delegates to buildCheckBox(), so the keyboard
            // row is a checkbox row like the others.
            keyboardItem.setListener(listener).build().addTo(advanced_container);
        }

        EnumSet<Feature> features = Branding.getInstance().getSettingsFeatures();

        if (features.contains(Feature.HIGHLIGHT)) {
            highlightItem = new PreferenceCheckBoxItem("key_highlight", preferences, ResourceUtils.getStringByName("settings_highlight_title"), "", inflater);
            highlightItem.setListener(listener);
            // Sets the state shown while key_highlight is unset; once the user toggles it, the
            // stored value wins.
            highlightItem.setChecked(true);
            highlightItem.buildCheckBox().addTo(advanced_container);
        }
        // Read even when the highlight row is absent. The default of true matches the row's
        // default, so an unset key counts as enabled in both places.
        highlightEnabled = PreferenceUtils.getBoolean("key_highlight", true);

        LinearLayout style_layout = (LinearLayout) root.findViewById(R.id.style_category_layout_inner);


        fontContainer = (LinearLayout) root.findViewById(R.id.fontc);
        // With a separate font screen, the container is a clickable row that opens
        // SettingsFontActivity and passes the screen type under "w". Otherwise the font controls
        // are embedded in the container.
        if(Branding.getInstance().isFontSettingsSeparate()) {
            fontContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), SettingsFontActivity.class)
                            .putExtra("w", ((SettingsActivity)getActivity()).getScreenType()));
                }
            });
        } else {
            // The row content is cleared, clicks are turned off and the horizontal padding is
            // removed, so the embedded controls span the full width.
            fontContainer.removeAllViews();
            fontContainer.setClickable(false);
            fontContainer.setPadding(0, fontContainer.getPaddingTop(), 0, fontContainer.getPaddingBottom());

            // fontController stays null when font settings open as a separate screen, and onPause() relies
            // on that to skip saving.
            fontController = new SettingsFontFragment.FontSettingsController();

            View v = fontController.createView(inflater, null, null);
 
            // If the controller view wraps a font_settings_frame, only that frame is kept, with
            // its padding zeroed. It must first be removed from its wrapper, because a view that
            // still has a parent cannot be added to another one.
            View inner = v.findViewById(R.id.font_settings_frame);
            if (inner != null) {
                inner.setPadding(0, 0, 0, 0);
                if ((v instanceof ViewGroup)) {
                    ((ViewGroup)v).removeView(inner);
                    v = inner;
                }
            }
            // Full width and content height, matching the other rows in the container.
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            fontContainer.addView(v);
        }
        DeviceHelper.adjustLayout(fontContainer);

        View parent = root.findViewById(R.id.parent);
        Activity activity = getActivity();
        // The inline catalog view is added only when all three checks pass: the layout has a
        // ViewGroup parent, the host is a MainNavDrawerActivity, and Branding lists SETTINGS_FRGM
        // among its inline manage screens.
        if((parent instanceof ViewGroup) && (activity instanceof MainNavDrawerActivity) && Branding.getInstance().getInlineManageScreens().contains(Branding.Placement.SETTINGS_FRGM)) {
            final ViewGroup parentGroup = (ViewGroup) parent;

            View inlineManageView = CatalogoFragment.createInlineManageView((ActionBarActivity) activity, new Runnable() {
                @Override
                public void run() {
                    // If WordsActivity reports that the current product cannot be opened, the
                    // whole activity finishes. Otherwise the inline view is looked up by its id
                    // and removed from its parent, unless the same parent, activity and branding
                    // checks used to add it still hold.
                    boolean ok = WordsActivity.canOpen(activity, LaunchApplication.getCurrentProduct());
                    if (!ok)
                        activity.finish();
                    else {
                        final View v = activity.findViewById(inlineManageViewId);
                        ViewParent viewParent = null;
                        if(v != null)
                            viewParent = v.getParent();
                        boolean dialogContainerExist = (viewParent instanceof ViewGroup) && (activity instanceof MainNavDrawerActivity)
                                && Branding.getInstance().getInlineManageScreens().contains(Branding.Placement.SETTINGS_FRGM);
                        if(!dialogContainerExist && v != null) {
                            ViewGroup fr = (ViewGroup) viewParent;
                            fr.removeView(v);
                        }
                    }
                }
            });
            // The fixed id lets the callback above find this view later through
            // activity.findViewById.
            inlineManageView.setId(inlineManageViewId);

            parentGroup.addView(inlineManageView);
        }

        themeContainer = (LinearLayout) root.findViewById(R.id.themec);
        // hasMultipleThemes has already checked that the AdBanner is not null, so it can be used
        // without a further check inside this block.
        if (hasMultipleThemes()) {
            final AdBanner adBanner = Branding.getInstance().getAdBanner();
            // The current theme is applied to the freshly inflated views before the title shows
            // the theme name.
            adBanner.applyTheme(false, root);
            final TextView title = (TextView) themeContainer.findViewById(R.id.theme);
            title.setText(getString(R.string.settings_themes_title) + " - " + adBanner.getThemeName());
            themeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a theme is chosen, the callback rewrites the title with the new theme
                    // name and reapplies the theme to the root captured from onCreateView.
                    adBanner.showThemeChooser((ActionBarActivity) getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            title.setText(getString(R.string.settings_themes_title)+ " - " + adBanner.getThemeName());
                            adBanner.applyTheme(false, root);
                        }
                    });
                }
            });
            DeviceHelper.adjustLayout(themeContainer);
            // The theme section is made visible only in this branch.
            root.findViewById(R.id.themep).setVisibility(View.VISIBLE);
        }

        if (features.contains(Feature.MY_VIEW)) {

            Runnable clickAction = new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(getActivity(), SettingsMyViewActivity.class)
                            .putExtra("w", ((SettingsActivity)getActivity()).getScreenType()));
                }
            };

            // The chevron flag is set before build() because build reads it to decide the
            // chevron's visibility.
            myViewItem = new SettingsItem(ResourceUtils.getStringByName("settings_myview_title"), ResourceUtils.getStringByName("settings_myview_summary"), inflater, clickAction).setShowChevron(true);
            myViewItem.build().addTo(style_layout);
        }

        // The three conditions are the only ways the style category gets content: a separate font
        // screen, the theme chooser or the My View row. When none applies, the caption and divider
        // below are hidden.
        if (Branding.getInstance().isFontSettingsSeparate() || hasMultipleThemes() || features.contains(Feature.MY_VIEW))  {

        } else {
            // Nothing to show in the custom style category
		View v1 = root.findViewById(R.id.custom_style_cpt);
		// Both views are looked up with null checks, so the code still runs when a layout variant
		// lacks them.
		if(v1 != null)
			v1.setVisibility(View.GONE);
		View v2 = root.findViewById(R.id.custom_style_dvd);
		if(v2 != null)
			v2.setVisibility(View.GONE);
        }

        if (features.contains(Feature.EXAMPLES_SPEAKERS)) {
            root.findViewById(R.id.speakers_category).setVisibility(View.VISIBLE);
            ((TextView) root.findViewById(R.id.speakers_category_title)).setText(ResourceUtils.getStringByName("settings_speakers_category"));
            LinearLayout speakers_layout = (LinearLayout) root.findViewById(R.id.speakers_category_layout_inner);
            speakerBreItem = new PreferenceCheckBoxItem("key_speaker_bre", preferences, ResourceUtils.getStringByName("settings_speakers_bre_title"), ResourceUtils.getStringByName("settings_speakers_bre_name_summary"), inflater);
            speakerBreItem.setListener(listener);
            speakerBreItem.buildCheckBox().addTo(speakers_layout);

            speakerNameItem = new PreferenceCheckBoxItem("key_speaker_name", preferences, ResourceUtils.getStringByName("settings_speakers_name_title"), ResourceUtils.getStringByName("settings_speakers_bre_name_summary"), inflater);
            speakerNameItem.setListener(listener);
            speakerNameItem.buildCheckBox().addTo(speakers_layout);
        }
        // The speaker snapshots are taken whether or not the speaker rows exist, because
        // applySettingChanges compares them every time.
        speakerBreEnabled = PreferenceUtils.isEnabled("key_speaker_bre");
        speakerNameEnabled = PreferenceUtils.isEnabled("key_speaker_name");

        newsContainer = (LinearLayout) root.findViewById(R.id.newsc);
        newsContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping anywhere on the news row flips the checkbox, which fires the listener
                // below. newsCheckBox is assigned further down, but clicks can only arrive after
                // onCreateView has returned.
                newsCheckBox.setChecked(!newsCheckBox.isChecked());
            }
        });
        DeviceHelper.adjustLayout(newsContainer);

        newsCheckBox = (CompoundButton) root.findViewById(R.id.news);
        // The initial state is set before the listener is attached, so opening the screen neither
        // logs an analytics event nor triggers a news update.
        newsCheckBox.setChecked(SettingsActivity.isNewsEnabled());
        newsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle stores the new flag through SettingsActivity, logs ENABLE_NEWS or
                // DISABLE_NEWS and asks NewsManager to update with the inflater's context.
                SettingsActivity.setNewsEnabled(isChecked);

                LaunchApplication.getInstance().getAnalytics().logEvent(isChecked? "ENABLE_NEWS" : "DISABLE_NEWS", "NEWS");
                NewsManager.getInstance().update(context);
            }
        });


        // The snapshot is taken with or without the item, as applySettingChanges compares it always.
        gaAdjustmentEnabled = PreferenceUtils.getBoolean("ga_adjustment", true);
        if (features.contains(Feature.GA_ADJUSTMENT)) {
            LinearLayout target_layout = advanced_container;
            // Branding decides whether the ga_adjustment row sits in the news category instead of
            // the advanced section.
            if(Branding.getInstance().isGaAdjustmentInNewsCategory())
                target_layout = (LinearLayout) root.findViewById(R.id.news_category_layout_inner);

            gaAdjustmentItem = new PreferenceCheckBoxItem("ga_adjustment", preferences, ResourceUtils.getString(R.string.settings_ga_adjustment), ResourceUtils.getString(R.string.settings_ga_adjustment_summary), inflater);
            // An unset ga_adjustment is shown as checked, matching the default true read for the
            // snapshot above.
            gaAdjustmentItem.setChecked(true);
            gaAdjustmentItem.setListener(listener);
            gaAdjustmentItem.buildCheckBox().addTo(target_layout);

            // The privacy policy row is added to the same target layout right after the
            // ga_adjustment row, so the two always appear together.
            if (features.contains(Feature.PRIVACY_POLICY_AFTER_GA_ADJUSTMENT)) {
                Runnable clickAction = new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.openUrl(getActivity(), "https://publisher.example/privacy_policy_apps_c");
                    }
                };
                // The title string resource is parsed as HTML; the empty summary hides the summary
                // line.
                privacyPolicyItem = new SettingsItem(Html.fromHtml(ResourceUtils.getStringByName("settings_privacy_policy")), "", inflater, clickAction).setShowChevron(true);
                privacyPolicyItem.build().addTo(target_layout);
            }
        }

        // This container is found by resource name, so it may be null; onConfigurationChanged
        // checks for that.
        articleContainer = (LinearLayout) root.findViewById(ResourceUtils.getIdByName("articlec"));
        if(!Branding.getInstance().isHideBlocksSettingDisabled()) {
            // The hide-blocks row needs three things: the setting is not disabled, a purchase is
            // present, and Branding allows it for the country code from the application's asset
            // binder. Only then is its parent shown and the click handler set.
            if(PurchaseHelper.isPurchased()) {
                LaunchApplication app = (LaunchApplication)activity.getApplication();
                boolean showBlocksSettings = Branding.getInstance().isHideBlocksAvailable(app.getAssetBinder(activity).getCountryCode());
                if(showBlocksSettings) {
                    articleContainer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            startActivity(
                                    new Intent(getActivity(), SettingsHideBlocksActivity.class)
                                            .putExtra("w", ((SettingsActivity)getActivity()).getScreenType()) );
                        }
                    });
                    ((View)articleContainer.getParent()).setVisibility(View.VISIBLE);
                    DeviceHelper.adjustLayout(articleContainer);
                }
            }
        }

        // The advanced section is hidden when no keyboard, highlight or ga_adjustment row was
        // placed in it.
        if(advanced_container.getChildCount() == 0)
            advanced.setVisibility(View.GONE);

        return root;
    }

    /**
     * Returns false when there is no AdBanner or it has at most one theme. For example, a theme
     * count of 1 gives false and a count of 2 gives true.
     */
    public boolean hasMultipleThemes() {
        AdBanner adBanner = Branding.getInstance().getAdBanner();
        return adBanner != null && adBanner.getThemeCount() > 1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // These three containers come from the fixed layout in onCreateView, so they are adjusted
        // without null checks.
        DeviceHelper.adjustLayout(fontContainer);
        DeviceHelper.adjustLayout(themeContainer);
        DeviceHelper.adjustLayout(newsContainer);
        if(articleContainer != null)
            DeviceHelper.adjustLayout(articleContainer);
        // The array holds null for each row whose feature was off, and those entries are skipped.
        for (SettingsItem item: new SettingsItem[]{keyboardItem, highlightItem, myViewItem, speakerBreItem, speakerNameItem, gaAdjustmentItem, privacyPolicyItem})
            if (item != null)
                item.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Preference changes are evaluated first; font settings are saved only when the font
        // controls were embedded.
        applySettingChanges();
        if(fontController != null)
            fontController.saveSettings();
    }

    /**
     * Reads key_keyboard with a default of false, which matches the unchecked state the keyboard
     * row shows while the key is unset.
     */
    public static boolean isKeyboardEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance()).getBoolean("key_keyboard", false);
    }

    /**
     * Optional sections, enabled through the EnumSet that Branding returns.
     * PRIVACY_POLICY_AFTER_GA_ADJUSTMENT only has an effect when GA_ADJUSTMENT is present too.
     */
    public static enum Feature {
        HIGHLIGHT,
        MY_VIEW,
        EXAMPLES_SPEAKERS,
        GA_ADJUSTMENT,
        PRIVACY_POLICY_AFTER_GA_ADJUSTMENT,
    }

    /**
     * A tappable row inflated from settings_checkbox_item with the checkbox hidden. The expected
     * call order is: construct, call the optional setters, build, then addTo.
     */
    public static class SettingsItem {
        protected Runnable clickAction;
        private CharSequence title;
        private CharSequence summary;
        private final LayoutInflater inflater;
        /**
         * The default listener does nothing, so build() works even when setListener is never
         * called.
         */
        protected SettingsItemListener listener = new SettingsItemListener();
        private boolean showChevron = false;

        public SettingsItem setListener(SettingsItemListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Stays null until build() runs; addTo, setEnabled and refresh all need build() first.
         */
        protected LinearLayout itemView;

        public SettingsItem(CharSequence title, CharSequence summary, LayoutInflater inflater, Runnable clickAction) {
            this.title = title;
            this.summary = summary;
            this.inflater = inflater;
            this.clickAction = clickAction;
        }

        protected void onItemClicked(View v) {
            if(clickAction != null)
                clickAction.run();
        }

        public void addTo(LinearLayout container) {
            // Each row is added with full width and wrap-content height. Since a view can have
            // only one parent, addTo should be called once per build.
            container.addView(itemView, createLayoutParams());
        }

        public SettingsItem build() {
            itemView = (LinearLayout) inflater.inflate(R.layout.settings_checkbox_item, null);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(v);
                }
            });
            TextView title_view = (TextView) itemView.findViewById(R.id.title);
            title_view.setText(title);

            TextView summary_view = ((TextView) itemView.findViewById(R.id.summary));
            // An empty or null summary hides the summary line, as with the empty summary on the
            // highlight row.
            if (TextUtils.isEmpty(summary)) {
                summary_view.setVisibility(View.GONE);
            } else
                summary_view.setText(summary);

            // A plain row never shows the checkbox; buildCheckBox shows it again for preference
            // rows.
            itemView.findViewById(android.support.v7.appcompat.R.id.checkbox).setVisibility(View.GONE);
            View view = itemView.findViewById(R.id.chevron);
            view.setVisibility(showChevron ? View.VISIBLE : View.GONE);

            DeviceHelper.adjustLayout(itemView);

            listener.onTextViewAttached(title_view);
            listener.onTextViewAttached(summary_view);
            listener.onViewAttached(view);
            // The listener hooks run after the views are set up, so a Branding listener sees the
            // final text and visibility.
            listener.onViewDetached(itemView);
            return this;
        }

        public SettingsItem setShowChevron(boolean showChevron) {
            this.showChevron = showChevron;
            return this;
        }

        protected LinearLayout.LayoutParams createLayoutParams() {
            return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        public void setEnabled(boolean isEnabled) {
            itemView.setEnabled(isEnabled);
        }

        /**
         * Re-runs the device layout adjustment after a configuration change.
         */
        public void refresh() {
            DeviceHelper.adjustLayout(itemView);
        }
    }

    /**
     * These hooks do nothing by default; a subclass from Branding overrides them to style rows as
     * they are built.
     */
    public static class SettingsItemListener{
        public void onViewAttached(View view){  }
        public void onTextViewAttached(TextView textView){  }
        public void onViewDetached(View itemView){

        }
    }

    /**
     * A row bound to one boolean preference key. Toggling it writes the key immediately, and
     * tapping anywhere on the row toggles the checkbox.
     */
    public static class PreferenceCheckBoxItem extends SettingsItem {
        private final String preferenceKey;
        private final SharedPreferences preferences;
        protected CompoundButton checkBox;
        private boolean checked = false;

        /**
         * Sets the state shown while the key is unset. It must be called before buildCheckBox,
         * because that is where the value is read.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public PreferenceCheckBoxItem(String preferenceKey, SharedPreferences preferences, CharSequence title, CharSequence summary, LayoutInflater inflater) {
            super(title, summary, inflater, null);
            this.preferenceKey = preferenceKey;
            this.preferences = preferences;
        }

        public PreferenceCheckBoxItem buildCheckBox() {
            super.build();
            checkBox = (CompoundButton) itemView.findViewById(android.support.v7.appcompat.R.id.checkbox);
            checkBox.setVisibility(View.VISIBLE);
            // The stored value wins, and the default applies only when the key is unset. For
            // example, after setChecked(true) an unset key shows checked, while a stored false
            // shows unchecked.
            checkBox.setChecked(preferences.getBoolean(preferenceKey, checked));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so later reads in the same process already see the new value.
                    preferences.edit().putBoolean(preferenceKey, isChecked).apply();
                }
            });
            return this;
        }

        @Override
        protected void onItemClicked(View v) {
            // Flipping the checkbox fires the listener above, which stores the new value. checkBox
            // exists only after buildCheckBox.
            checkBox.setChecked(!checkBox.isChecked());
        }

        @Override
        public SettingsItem build() {
            // Overridden so that build() also creates the checkbox, as the keyboard row relies on.
            return buildCheckBox();
        }
    }

    /**
     * Uses the same defaults as the snapshots. For example, if highlight was true at creation and
     * the user unchecks it, false differs from true and HIGHLIGHT_CHANGED is set. A change to
     * either speaker key sets SPEAKERS_CHANGED once.
     */
    private void applySettingChanges() {
        if ((speakerBreEnabled != PreferenceUtils.isEnabled("key_speaker_bre")) ||
                (speakerNameEnabled != PreferenceUtils.isEnabled("key_speaker_name")))
            SettingsActivity.setChanged(SettingsActivity.SPEAKERS_CHANGED);

        if (highlightEnabled != PreferenceUtils.getBoolean("key_highlight", true))
            SettingsActivity.setChanged(SettingsActivity.HIGHLIGHT_CHANGED);

        if (gaAdjustmentEnabled != PreferenceUtils.getBoolean("ga_adjustment", true))
            LaunchApplication.getInstance().getAnalytics().initialize();
    }
}
