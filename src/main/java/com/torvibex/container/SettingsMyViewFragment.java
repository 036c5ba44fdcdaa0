/*
 * Shows one checkbox row per My View preference key and maps each key to the article item ids it
 * controls. The static helpers turn the keys into an id-to-enabled map (loadStates) or a list of
 * enabled ids, treating unset keys as enabled. onCreateView builds the rows and stores a
 * loadStates snapshot. onPause asks Branding to update the My View settings and notifies observers
 * through SettingsMyViewActivity when the current states differ from that snapshot.
 */
package com.torvibex.container;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.ConfirmDialog;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.Branding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsMyViewFragment extends Fragment {

    /**
     * Sized from PREF_KEYS, which is a static field and is therefore initialized before any
     * instance exists; onCreateView replaces this array when it builds the rows.
     */
    private SettingsFragment.PreferenceCheckBoxItem[] items = new SettingsFragment.PreferenceCheckBoxItem[PREF_KEYS.length];

    private SparseArray<Boolean> savedState;
    /**
     * The order must match item_titles in onCreateView, which pairs each key with its row title by
     * index.
     */
    static final String[] PREF_KEYS = new String[]{
            "key_myview_pronun",
            "key_myview_exampl",
            "key_myview_crossref",
            "key_myview_idioms",
            "key_myview_phrasalv",
            "key_myview_synon",
            "key_myview_pict"
    };

    // Preference key to the article item ids it controls
    static final Map<String, int[]> KEY_TO_ITEM_IDS = new HashMap<>();
    static {
        KEY_TO_ITEM_IDS.put(PREF_KEYS[0], new int[]{5});
        KEY_TO_ITEM_IDS.put(PREF_KEYS[1], new int[]{1});
        KEY_TO_ITEM_IDS.put(PREF_KEYS[2], new int[]{10});
        KEY_TO_ITEM_IDS.put(PREF_KEYS[3], new int[]{4});
        KEY_TO_ITEM_IDS.put(PREF_KEYS[4], new int[]{3});
        // One key can control several item ids; both of these ids always get the same state.
        KEY_TO_ITEM_IDS.put(PREF_KEYS[5], new int[]{12, 11});
        KEY_TO_ITEM_IDS.put(PREF_KEYS[6], new int[]{9});

        // The check catches a key that has no mapping, and also a repeated key in PREF_KEYS: with
        // a duplicate, the map would hold fewer keys than the array has entries, so class loading
        // would fail.
        if(KEY_TO_ITEM_IDS.keySet().size() != PREF_KEYS.length)
            throw new IllegalStateException("MyView. All preference keys must assign with thematic");
    }

    /**
     * SparseArray iterates in ascending key order, so the list is sorted. With every key unset,
     * all ids are enabled and the result is [1, 3, 4, 5, 9, 10, 11, 12].
     */
    public static List<Integer> getEnabledItemIds() {

        List<Integer> ids = new ArrayList<>();
        SparseArray<Boolean> states = loadStates();
        for (int i = 0; i < states.size(); i++) {
            int key = states.keyAt(i);
            if(states.get(key))
                ids.add(key);

        }
        return ids;
    }

    /**
     * Every mapped id gets its key's stored value, defaulting to true when the key is unset.
     */
    public static SparseArray<Boolean> loadStates() {
        SparseArray<Boolean> map = new SparseArray<>();
        for (String key : PREF_KEYS) {
            int[] ids = KEY_TO_ITEM_IDS.get(key);
            if(ids != null)
                for (int id : ids)
                    map.put(id, readPreference(key, true));
        }
        return map;
    }

    public static void showMyViewDialog(final ActionBarActivity activity) {
        ConfirmDialog.show(activity, (CharSequence) ResourceUtils.getStringByName("settings_my_view_dialog_message"), ResourceUtils.getStringByName("settings_my_view_dialog_go"), new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(new Intent(activity, SettingsMyViewActivity.class)
                                .putExtra("w", activity.getScreenType()));
                    }
                }
        );
    }

    private static boolean readPreference(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance()).getBoolean(key, defaultValue);
    }

    /**
     * Returns true when there is no snapshot. Otherwise it compares each id's current state with
     * the saved one; loadStates always stores a Boolean, so value is never null.
     */
    private boolean hasChanged() {
        if (savedState != null) {
            SparseArray<Boolean> currentState = loadStates();
            for (int i = 0; i < currentState.size(); i++) {
                int key = currentState.keyAt(i);
                Boolean value = currentState.get(key);
                Boolean saved = savedState.get(key);
                if(!value.equals(saved))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context c = inflater.getContext();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        View root = inflater.inflate(R.layout.msettings_myview, container);

        ((TextView)root.findViewById(R.id.myview_category_title)).setText(ResourceUtils.getStringByName("settings_myview_summary"));
        LinearLayout itemsLayout = (LinearLayout) root.findViewById(R.id.myview_category_layout_inner);

        // Titles are listed in the same order as PREF_KEYS.
        String[] item_titles = new String[] {
                ResourceUtils.getStringByName("setting_view_hide_pron"),
                ResourceUtils.getStringByName("setting_view_hide_examples"),
                ResourceUtils.getStringByName("setting_view_hide_refer"),
                ResourceUtils.getStringByName("setting_view_hide_idioms"),
                ResourceUtils.getStringByName("setting_view_hide_verbs"),
                ResourceUtils.getStringByName("setting_view_hide_synon"),
                ResourceUtils.getStringByName("setting_view_hide_pictures")
        };

        items = new SettingsFragment.PreferenceCheckBoxItem[PREF_KEYS.length];
        for (int i = 0; i < PREF_KEYS.length; i++) {
            items[i] = new SettingsFragment.PreferenceCheckBoxItem(PREF_KEYS[i], preferences, item_titles[i], "", inflater);
            // Unset keys are shown checked, which matches the default of true used by loadStates.
            items[i].setChecked(true);
            items[i].buildCheckBox().addTo(itemsLayout);
        }

        // The snapshot is taken after the rows are built; from here on, each toggle writes its key
        // at once, which hasChanged later detects.
        savedState = loadStates();

        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (SettingsFragment.PreferenceCheckBoxItem item : items)
            if (item != null)
                item.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Branding is updated on every pause, but observers are notified only when a My View state
        // actually differs from the snapshot.
        Branding.getInstance().updateMyViewSettings();
        if (hasChanged())
            SettingsMyViewActivity.notifyMyViewChanged();
    }
}
