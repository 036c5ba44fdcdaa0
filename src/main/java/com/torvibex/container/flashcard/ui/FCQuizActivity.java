/*
 * Hosts the flashcard quiz around the FCQuizFragment from its layout and asks for confirmation
 * before the user leaves a quiz that is running. The back key and Up both check the fragment
 * state: while it is IN_PROGRESS they show the branded stop-quiz dialog instead of closing. A
 * positive answer from either the common dialog or the Cambridge dialog ends in finish(). Menu
 * handling and every resume run FCMainActivity.checkTrialAndRelaunch.
 */
package com.torvibex.container.flashcard.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.Branding;
import com.evrivo.branding.dialog.cambridge.CambridgeFCDialog;
import com.evrivo.branding.dialog.cambridge.DialogMessage;

public class FCQuizActivity extends ActionBarActivity implements
		CommonDialogFragment.ButtonListener,
		CambridgeFCDialog.OnDialogButtonListener {

	private FCQuizFragment quizFragment;

	public static void startQuiz(Activity activity) {
		Intent launchQuiz = new Intent(activity, FCQuizActivity.class);
		// Started for a result with request code 1, and each start is logged to analytics.
		activity.startActivityForResult(launchQuiz, 1);
		LaunchApplication.getInstance().getAnalytics().logEvent("START_FLASH_CARDS_QUIZ", null);
	}


	private void dispatchEvent(DialogType dialogType) {
		// The active branding decides which dialog appears for the given type.
		Branding.getInstance().showDialog(this, dialogType);
	}

	@Override
	public void onButtonClick(DialogType dialogType, int buttonId, Bundle extra) {
		switch (dialogType) {
		case TAG_FLASHCARDS_DIALOG_STOP_QUIZ_BACK_PRESSED:
			// Only the positive button of the stop-quiz dialog finishes the activity; any other
			// button leaves the quiz running.
			if (buttonId == DialogInterface.BUTTON_POSITIVE)
				finish();

			break;
		}
	}

	@Override
	public void onButtonClick(CambridgeFCDialog dialog,
			final DialogMessage.DialogButton dialogButton) {

		// Dismissed in every case, before the button is checked.
		dialog.dismiss();
		// Only button type 250 on a FORCE_STOP_QUIZ message whose extra is a DialogType becomes a
		// positive click on the common path above.
		if (250 == dialogButton.type
				&& DialogMessage.DialogType.FORCE_STOP_QUIZ == dialog.getMessage().type &&
				dialog.getMessage().getExtra() instanceof DialogType) {
			onButtonClick(((DialogType) dialog.getMessage().getExtra()), DialogInterface.BUTTON_POSITIVE, null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Applies the same spacer weight as onCreate once the configuration changes.
		DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutInflater().inflate(R.layout.mflashcard_exercise_activity, null));
		DeviceHelper.applySpacerWeight(this, R.dimen.left_right_spacer_weight_center);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(false);

		if (!Branding.getInstance().hasCustomIcon(this)) {
			getSupportActionBar().setLogo(R.drawable.icon);
		}
		getSupportActionBar().setTitle(R.string.flashcard_main_start);
		// Must exist in the layout, because the key and menu handlers read its state.
		quizFragment = (FCQuizFragment) getSupportFragmentManager().findFragmentById(R.id.quiz_fragment);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed;
		// Back during a running quiz is consumed and shows the confirmation. In any other state
		// the key is handled normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && quizFragment.getState().equals(FCQuizFragment.QuizState.IN_PROGRESS)) {
			dispatchEvent(DialogType.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_BACK_PRESSED);
			processed = true;
		} else {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		// When the trial check returns false, the item is reported as handled and no action is
		// taken.
		if (FCMainActivity.checkTrialAndRelaunch(this)) {

			if (android.R.id.home == item.getItemId()) {
				if (quizFragment.getState().equals(FCQuizFragment.QuizState.IN_PROGRESS)) {
					dispatchEvent(DialogType.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_BACK_PRESSED);
				} else {
					finish();
				}
			} else {
				processed = super.onOptionsItemSelected(item);
			}
		}
		return processed;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs the trial check every time the activity resumes.
		if (!FCMainActivity.checkTrialAndRelaunch(this)) {
			return;
		}
	}
}
