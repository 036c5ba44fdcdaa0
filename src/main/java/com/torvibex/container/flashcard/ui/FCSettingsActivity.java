/*
 * Hosts the card-list fragment on its own screen and turns the fragment's callbacks into
 * navigation: a chosen box opens its detail screen by id, and an emptied deck closes this screen.
 * The fragment is added once, under its class name as tag, and found again after re-creation. Each
 * resume and each menu press first goes through FCMainActivity.checkTrialAndRelaunch.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.container.util.DeviceHelper;

/**
 * The card list on its own screen (phones): the words, which of them the quiz asks, their cards.
 */
public class FCSettingsActivity extends ActionBarActivity implements FCSettingsFragment.CardSelectionListener,
        FCSettingsFragment.SettingsCallbacks {

    private FCSettingsFragment settingsFragment;

    /**
     * Started for result 4242: the flashcards screen reloads when the deck was emptied here.
     */
    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, FCSettingsActivity.class), 4242);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.mflashcard_detail_settings_activity, null));
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.translation_select_flashcard);
        settingsFragment = (FCSettingsFragment) getSupportFragmentManager().findFragmentByTag(FCSettingsFragment.class.getCanonicalName());
        // Looking the fragment up by tag first keeps a re-created activity from adding a second
        // fragment over the restored one.
        if (settingsFragment == null) {
            settingsFragment = FCSettingsFragment.newInstance(null);
            getSupportFragmentManager().beginTransaction().replace(R.id.flashcard_detail_settings_fragment, settingsFragment,
                    FCSettingsFragment.class.getCanonicalName()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result is not used here; the check runs for its own effect on every return to this
        // screen.
        FCMainActivity.checkTrialAndRelaunch(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 42 reload the fragment's rows; other results get just the
        // base class call above.
        if (requestCode == 42) {
            settingsFragment.refreshCards();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // When the check returns false, the item is still reported as consumed and nothing else
        // happens.
        if (FCMainActivity.checkTrialAndRelaunch(this)) {
            if (android.R.id.home == item.getItemId()) {
                finish();
            } else {
                consumed = super.onOptionsItemSelected(item);
            }
        }
        return consumed;
    }

    @Override
    public void onCardSelected(FlashCardBox box) {
        // Only the box's id is passed to the detail screen.
        FCDetailSettingsActivity.start(this, box.getId());
    }

    /**
     * With no cards left there is nothing to list.
     */
    @Override
    public void onCardsEmpty() {
        finish();
    }

    @Override
    public void onSelectionModeChanged(FCSettingsFragment.SelectionMode selectionMode) {
        // this screen has no other controls to hold back while rows are checked
    }
}
