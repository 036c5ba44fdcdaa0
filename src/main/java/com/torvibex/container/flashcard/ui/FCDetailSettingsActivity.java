/*
 * Shows the detail-settings fragment for one existing flashcard box. The box id arrives in an
 * Intent extra set by start and is kept in saved state across recreation. onCreate looks the box
 * up in the deck and throws when none is found, then reuses or creates the fragment and adds it
 * only when absent. The activity also listens for the remove-card dialog's buttons and hands the
 * chosen card to the fragment for removal.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.flashcard.FlashCardDeck;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.container.flashcard.quiz.QuizCard;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.Branding;

public class FCDetailSettingsActivity extends ActionBarActivity implements CommonDialogFragment.ButtonListener {
    private FlashCardBox flashcardBox;
    private FCDetailSettingsFragment detailSettingsFragment;

    /**
     * Needs flashcardBox to be set beforehand, since a new fragment is built from its id in
     * DETAIL_SETTINGS mode. A fragment that the fragment manager restored under its class-name tag
     * is reused instead.
     */
    private FCDetailSettingsFragment findDetailSettingsFragmentOrCreate(Bundle savedInstanceState) {
        if (detailSettingsFragment == null) {
            if (savedInstanceState != null) {
                detailSettingsFragment = (FCDetailSettingsFragment) getSupportFragmentManager()
                        .findFragmentByTag(FCDetailSettingsFragment.class.getCanonicalName());
            }

            if (detailSettingsFragment == null) {
                detailSettingsFragment = FCDetailSettingsFragment.
                        newInstance(flashcardBox.getId(), FCDetailSettingsFragment.LaunchMode.DETAIL_SETTINGS);
                Log.d("shdd", hashCode()+"|\t"+"FCDetailSettingsActivity.findDetailSettingsFragmentOrCreate create");
            }
            else
                Log.d("shdd", hashCode()+"|\t"+"FCDetailSettingsActivity.findDetailSettingsFragmentOrCreate find success");
        }
        return detailSettingsFragment;
    }

    /**
     * Launches for a result with request code 42. The box id travels in the
     * INITIAL_FLASHCARD_BOX_ID extra, which onCreate reads.
     */
    public static void start(Activity activity, long flashcardBoxId) {
        Intent intent = new Intent(activity.getApplicationContext(), FCDetailSettingsActivity.class);
        intent.putExtra("INITIAL_FLASHCARD_BOX_ID", flashcardBoxId);
        activity.startActivityForResult(intent, 42);
    }

    private void addFragmentIfAbsent(Fragment fragment, int containerId) {
        FragmentManager fm = getSupportFragmentManager();

        // Adding only when no fragment carries the class-name tag avoids a second copy after
        // recreation.
        if (fm.findFragmentByTag(fragment.getClass().getCanonicalName()) == null) {
            fm.beginTransaction().replace(containerId, fragment, fragment.getClass().getCanonicalName()).commit();
        }
    }

    @Override
    public void onButtonClick(DialogType dialogType, int which, Bundle data) {
        switch (dialogType) {
            case REMOVE_CARD_DIALOG:
                // Only the positive button removes a card. The card is read from the dialog's
                // bundle under QUIZ_CARD; other dialog types are ignored.
                if (which == Dialog.BUTTON_POSITIVE) {
                    QuizCard quizCard = (QuizCard) data.getSerializable("QUIZ_CARD");
                    detailSettingsFragment.removeCard(quizCard);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the spacer weight after each configuration change, as onCreate does.
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);

        if (!Branding.getInstance().hasCustomIcon(this)) {
            getSupportActionBar().setLogo(R.drawable.icon);
        }

        getSupportActionBar().setTitle(R.string.translation_select_flashcard);

        FlashCardDeck flashCardDeck = LaunchApplication.getInstance().getServices().getFlashCardDeck();
        // Saved state takes precedence over the Intent, because onSaveInstanceState stores the id
        // of the box in use. -1 is the fallback when the key is missing.
        if (savedInstanceState != null) {
            long flashcardBoxId = savedInstanceState.getLong("CURRENT_FLASHCARD_BOX_ID", -1);
            flashcardBox = flashCardDeck.findBox(flashcardBoxId);
        } else {
            Intent intent = getIntent();
            long initialFlashcardBoxId = intent.getLongExtra("INITIAL_FLASHCARD_BOX_ID", -1);
            flashcardBox = flashCardDeck.findBox(initialFlashcardBoxId);
        }

        // When findBox finds no box, the activity throws before any layout is set.
        if (flashcardBox == null) {
            throw new IllegalArgumentException("Intent for " + getClass().getCanonicalName()
                    + " must contains " + FlashCardBox.class.getCanonicalName());
        }

        View contentView = getLayoutInflater().inflate(R.layout.mflashcard_detail_settings_activity, null);
        setContentView(contentView);
        DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
        detailSettingsFragment = findDetailSettingsFragmentOrCreate(savedInstanceState);
        addFragmentIfAbsent(detailSettingsFragment, R.id.flashcard_detail_settings_fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // When checkTrialAndRelaunch returns false, nothing else runs and the item counts as
        // consumed.
        if (FCMainActivity.checkTrialAndRelaunch(this)) {
            // Unlike the add-cards screen, home finishes without reloading the box.
            if (android.R.id.home == item.getItemId()) {
                finish();
            } else {
                consumed = super.onOptionsItemSelected(item);
            }
        }

        return consumed;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!FCMainActivity.checkTrialAndRelaunch(this)) {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back under the same key, so the same box is shown after recreation.
        outState.putLong("CURRENT_FLASHCARD_BOX_ID", flashcardBox.getId());
    }
}
