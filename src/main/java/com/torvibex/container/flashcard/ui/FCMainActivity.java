/*
 * Hosts the flashcard screen inside a navigation drawer, in a one-pane or two-pane layout. In
 * two-pane mode, settings, the quiz and help dialogs are swapped into a right panel and found
 * again by fragment tag; in one-pane mode they open as separate activities or dialogs. Button
 * events from the main fragment, the common dialogs and the branded dialogs go through
 * onCardsUpdated and the two onButtonClick methods, which ask for confirmation before interrupting
 * a quiz in progress. It also checks the trial on resume and before each action, and runs a
 * vocabulary export in the background that is cancelled on stop.
 */
package com.torvibex.container.flashcard.ui;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogType;
import com.torvibex.container.drawer.NavigationTarget;
import com.torvibex.container.drawer.DrawerController;
import com.torvibex.container.flashcard.ExportTask;
import com.torvibex.container.flashcard.model.FlashCardBox;
import com.torvibex.container.config.IvsDialogs;
import com.torvibex.container.util.AppUtils;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.security.trial.TrialManager;
import com.evrivo.branding.Branding;
import com.evrivo.branding.dialog.cambridge.CambridgeFCDialog;
import com.evrivo.branding.dialog.cambridge.CambridgeFCIconsDialog;
import com.evrivo.branding.dialog.cambridge.DialogFactory;
import com.evrivo.branding.dialog.cambridge.DialogMessage;

public class FCMainActivity extends ChildDrawerActivity implements DrawerController.DrawerHost, CommonDialogFragment.ButtonListener,
        FCMainFragment.CardsListener, FCSettingsFragment.CardSelectionListener, FCSettingsFragment.SettingsCallbacks,
        CambridgeFCDialog.OnDialogButtonListener {

    /**
     * Set only in two-pane mode with flashcards enabled (or later by updateSettingsFragment);
     * otherwise it stays null.
     */
    private FCSettingsFragment settingsFragment;
    private FCQuizFragment quizFragment;
    /**
     * Taken from the inflated layout in onCreate; it must exist before the import request and
     * refreshFragments use it.
     */
    public FCMainFragment mainFragment;
    /**
     * Non-null only while an export is running; cleared when the export ends or fails, and in
     * onStop.
     */
    private ExportTask exportTask;

    /**
     * In two-pane mode the dialog goes into the right panel under the dialog type's name as tag.
     * Otherwise it is shown as a dialog with the same tag.
     */
    public void showCambridgeDialog(final DialogMessage.DialogType dialogType) {
        // DialogFactory fills in the content for the requested type before the dialog is shown.
        final CambridgeFCDialog cambridgeFCDialog = new CambridgeFCDialog();
        DialogFactory.create(dialogType).applyTo(cambridgeFCDialog);

        if (DeviceHelper.isTwoPane()) {
            showFragment(cambridgeFCDialog, dialogType.toString());
        } else {
            cambridgeFCDialog.show(getSupportFragmentManager(), dialogType.toString());
        }
    }

    private void showIconsDialog() {
        CambridgeFCIconsDialog fcDialog = new CambridgeFCIconsDialog();
        if (DeviceHelper.isTwoPane()) {
            showFragment(fcDialog, fcDialog.getClass().getCanonicalName());
        } else {
            fcDialog.show(getSupportFragmentManager(), fcDialog.getClass().getCanonicalName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 42 refreshes the settings list. Codes 4242 and 1 rebuild the fragments only when
        // the deck has no cards left.
        if (requestCode == 42) {
            settingsFragment.refreshCards();
        } else if(requestCode == 4242
                || requestCode == 1) {
            // no cards -> reload menu and menu items
            if (LaunchApplication.getInstance().getServices().getFlashCardDeck().getCards().isEmpty()) {
                refreshFragments();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputed here because the activity handles the configuration change itself, so
        // onCreate does not run again to set the spacer.
        final int weightId = DeviceHelper.isTwoPane() ? R.dimen.left_right_spacer_weight_twopanes : R.dimen.left_right_spacer_weight_center;
        DeviceHelper.applySpacerWeight(this, weightId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("shdd", hashCode() + "|\tFCMainActivity.onCreate ; savedInstanceState : " + String.valueOf(savedInstanceState != null));
        // The drawer layout is the root, and the pane-specific content layout is inflated into its
        // content_frame.
        View parentContainer = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        final int resId = DeviceHelper.isTwoPane() ? R.layout.mflashcard_main_activity_twopanes : R.layout.mflashcard_main_activity;
        getLayoutInflater().inflate(resId, (ViewGroup) parentContainer.findViewById(R.id.content_frame), true);
        setContentView(parentContainer);

        if (!Branding.getInstance().isAdsDisabled(this)) {
            getBannerHelper().setBanner(LaunchApplication.getInstance().getAds().createBannerConfig(getResources(), getPackageName()));
        }

        final int weightId = DeviceHelper.isTwoPane() ? R.dimen.left_right_spacer_weight_twopanes : R.dimen.left_right_spacer_weight_center;
        DeviceHelper.applySpacerWeight(this, weightId);


        mainFragment = (FCMainFragment) getSupportFragmentManager().findFragmentById(R.id.flashcard_menu_fragment);

        configureDrawer(parentContainer);

        // Import runs whenever the launching intent carries this extra set to true.
        if (getIntent().hasExtra("import_Need_Launch") &&
                getIntent().getBooleanExtra("import_Need_Launch", false)) {
            mainFragment.importFlashCards();
        }

        if (DeviceHelper.isTwoPane() && Branding.getInstance().isFlashcardsEnabled()) {
            settingsFragment = getOrCreateSettingsFragment(savedInstanceState);
            quizFragment = restoreQuizFragment(savedInstanceState);
            // The startup dialog is shown only on a fresh start, not when state is being restored.
            if (savedInstanceState == null) {
                showCambridgeDialog(Branding.getInstance().getStartupDialog());
            }
        }
    }

    /**
     * Reuses the field if it is set. If a bundle is given, it looks up the fragment by its
     * class-name tag. It creates a new instance only when neither finds one.
     * updateSettingsFragment passes the intent extras as this bundle.
     */
    private FCSettingsFragment getOrCreateSettingsFragment(Bundle savedInstanceState) {
        if (settingsFragment == null) {
            if (savedInstanceState != null) settingsFragment = (FCSettingsFragment) getSupportFragmentManager().findFragmentByTag(FCSettingsFragment.class.getCanonicalName());

            if (settingsFragment == null) settingsFragment = FCSettingsFragment.newInstance(null);
        }
        return settingsFragment;
    }

    /**
     * Called by {@link #onCreate(Bundle)}
     */
    private FCQuizFragment restoreQuizFragment(Bundle savedInstanceState) {
        // After a restore, the lookup may return null if no quiz was in the panel. On a fresh
        // start the fragment is created but not shown.
        if (quizFragment == null) {
            if (savedInstanceState != null) {
                quizFragment = (FCQuizFragment) getSupportFragmentManager().findFragmentByTag(FCQuizFragment.class.getCanonicalName());
            } else quizFragment = getOrCreateQuizFragment();
        }
        return quizFragment;
    }

    private FCQuizFragment getOrCreateQuizFragment() {
        if (quizFragment == null) quizFragment = new FCQuizFragment();
        return quizFragment;
    }

    @Override
    protected void configureDrawer(View rootLayout) {
        super.configureDrawer(rootLayout);
        // The drawer is configured before onCreate makes settingsFragment, so the listener looks for
        // it when the drawer opens. Opening the drawer then persists the deck.
        if (isChildMode()) {
            if (!Branding.getInstance().isAdsDisabled(this)) {
                getBannerHelper().setBanner(LaunchApplication.getInstance().getAds().getBannerConfig());
            }
        } else {
            getDrawerController().setOpenStateListener(new DrawerController.OpenStateListener() {
                @Override
                public void onOpenStateChanged(boolean isOpen) {
                    if (isOpen && settingsFragment != null) {
                        settingsFragment.persistDeck();
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back during a quiz in progress is consumed and asks for confirmation; confirming
            // finishes the activity through onButtonClick.
            if (isQuizShown() && FCQuizFragment.QuizState.IN_PROGRESS == quizFragment.getState()) {
                showDialog(DialogType.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_BACK_PRESSED);
                result = true;
            }
        }
        if (!result) result = super.onKeyDown(keyCode, event);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The Up button gets the same confirmation, but only in child mode.
        if (android.R.id.home == item.getItemId() && isChildMode() && isQuizShown() &&
                FCQuizFragment.QuizState.IN_PROGRESS == quizFragment.getState()) {
            showDialog(DialogType.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_BACK_PRESSED);
            result = true;
        }

        if (!result) result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public NavigationTarget getCurrentItemType() {
        return NavigationTarget.FLASHCARD;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On an invalid trial build this relaunches the app in a new task.
        checkTrialAndRelaunch(this);
    }

    @Override
    public void onButtonClick(DialogType dialogType, int which, Bundle args) {
        // Only the positive and neutral buttons act; any other button falls through.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                switch (dialogType) {
                    case TAG_FLASHCARDS_DIALOG_DELETE_ALL:
                        deleteAllCards();
                        break;
                    case TAG_FLASHCARDS_DIALOG_STOP_QUIZ_SHOW_SETTINGS:
                        showInRightPanel(settingsFragment);
                        break;
                    case TAG_FLASHCARDS_DIALOG_STOP_QUIZ_BACK_PRESSED:
                        finish();
                        break;
                    case TAG_FLASHCARDS_DIALOG_STOP_QUIZ_FOR_RESTART:
                        // The new fragment is assigned inside the argument list, so the tag comes
                        // from the fresh instance and quizFragment points at it.
                        getSupportFragmentManager().beginTransaction().replace(R.id.right_panel, quizFragment = new FCQuizFragment(), quizFragment.getClass().getCanonicalName()).commit();
                        break;
                    case TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_SIGNIN:
                        new IvsDialogs.IvsLoginDialog(this).show();
                        break;
                    case TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_EXPORT:
                        exportVocabulary();
                        break;
                    case TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_OPEN:
                        openVocabularyTrainer();
                        break;
                    case TAG_FLASHCARDS_DIALOG_STOP_QUIZ_SHOW_HOW_MAKE_CARD:
                        showCambridgeDialog(DialogMessage.DialogType.HOW_MAKE_CARDS);
                        break;
                    case TAG_FLASHCARDS_DIALOG_STOP_QUIZ_SHOW_ICONS_HELP:
                        showIconsDialog();
                        break;
                    default:
                        break;
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // The neutral button acts only on the sign-in dialog, where it opens the user
                // guide.
                if (DialogType.TAG_FLASHCARDS_DIALOG_VOKABELTRAINER_SIGNIN == dialogType) {
                    FCMainFragment.openUserGuide(this);
                }
                break;
        }
    }

    @Override
    public void onButtonClick(CambridgeFCDialog dialog, DialogMessage.DialogButton button) {
        dialog.dismiss();
        // Only button type 250 triggers an action; any other button just dismisses.
        if (250 == button.type) {
            final DialogMessage.DialogType dialogType = dialog.getMessage().type;
            // HOW_MAKE_CARDS and NO_CARDS_ADDED close the activity. CANT_START_QUIZ opens settings
            // in the panel or as an activity. FORCE_STOP_QUIZ and DELETE_ALL_CARDS pass the
            // DialogType stored as the message extra to the other onButtonClick as a positive
            // click, so both confirmation paths end in the same handling.
            if (DialogMessage.DialogType.HOW_MAKE_CARDS == dialogType || DialogMessage.DialogType.NO_CARDS_ADDED == dialogType) {
                finish();
            } else if (DialogMessage.DialogType.CANT_START_QUIZ == dialogType) {
                if (DeviceHelper.isTwoPane()) {
                    showInRightPanel(settingsFragment);
                } else {
                    FCSettingsActivity.start(this);
                }
            } else if (DialogMessage.DialogType.FORCE_STOP_QUIZ == dialogType ||
                    DialogMessage.DialogType.DELETE_ALL_CARDS == dialogType) {
                if (dialog.getMessage().getExtra() instanceof DialogType) {
                    onButtonClick((DialogType) dialog.getMessage().getExtra(), DialogInterface.BUTTON_POSITIVE, null);
                }
            }
        }
    }

    @Override
    public void onCardSelected(FlashCardBox box) {
        FCDetailSettingsActivity.start(this, box.getId());
    }

    @Override
    public void onSelectionModeChanged(FCSettingsFragment.SelectionMode mode) {
        // Settings stay enabled only while selection mode is NORMAL.
        mainFragment.setSettingsEnabled(mode.equals(FCSettingsFragment.SelectionMode.NORMAL));
    }

    @Override
    public void onCardsUpdated(ButtonAction buttonAction) {
        // Nothing else happens when the trial check fails and the app is being relaunched.
        if (checkTrialAndRelaunch(this)) {
            switch (buttonAction) {
                case BUTTON_START_TEST:
                    // In two-pane mode, a quiz in progress first asks to restart. A quiz that is
                    // shown but not in progress is replaced by a fresh fragment, and if none is
                    // shown the cached one goes into the panel. One-pane mode starts the quiz
                    // activity.
                    if (Branding.getInstance().canStartQuiz(this)) {
                        if (DeviceHelper.isTwoPane()) {
                            if (isQuizShown()) {
                                if (FCQuizFragment.QuizState.IN_PROGRESS == quizFragment.getState()) {
                                    showDialog(DialogType.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_FOR_RESTART);
                                    // Leaves the switch without replacing the quiz; the
                                    // replacement happens in onButtonClick once the restart is
                                    // confirmed.
                                    break;
                                }
                                getSupportFragmentManager().beginTransaction().replace(R.id.right_panel, quizFragment = new FCQuizFragment(),
                                        quizFragment.getClass().getCanonicalName()).commit();
                            } else {
                                showInRightPanel(getOrCreateQuizFragment());
                            }
                        } else {
                            FCQuizActivity.startQuiz(this);
                        }
                    }
                    break;
                case BUTTON_DELETE_ALL:
                    Branding.getInstance().showConfirmDialog(this, DialogType.TAG_FLASHCARDS_DIALOG_DELETE_ALL);
                    break;
                case BUTTON_OPEN_SETTINGS:
                    if (Branding.getInstance().canOpenSettings(this)) {
                        if (DeviceHelper.isTwoPane()) {
                            if (isQuizShown() && quizFragment.getState() == FCQuizFragment.QuizState.IN_PROGRESS) {
                                showDialog(DialogType.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_SHOW_SETTINGS);
                            } else {
                                showInRightPanel(settingsFragment);
                            }
                        } else {
                            FCSettingsActivity.start(this);
                        }
                    }
                    break;
                case BUTTON_HOW_TO_MAKE_CARD:
                    // The help dialog opens directly unless a two-pane quiz in progress is on
                    // screen, in which case the user is asked to stop it first.
                    if (!DeviceHelper.isTwoPane() || !isQuizShown() || quizFragment.getState() != FCQuizFragment.QuizState.IN_PROGRESS) {
                        showCambridgeDialog(DialogMessage.DialogType.HOW_MAKE_CARDS);
                    } else {
                        showDialog(DialogType.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_SHOW_HOW_MAKE_CARD);
                    }
                    break;
                case BUTTON_ICONS_HELP:
                    if (!DeviceHelper.isTwoPane() || !isQuizShown() || quizFragment.getState() != FCQuizFragment.QuizState.IN_PROGRESS) {
                        showIconsDialog();
                    } else {
                        showDialog(DialogType.TAG_FLASHCARDS_DIALOG_STOP_QUIZ_SHOW_ICONS_HELP);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCardsEmpty() {
        refreshFragments();
    }

    @TargetApi(11)
    void reloadSettings() {
        if (settingsFragment != null) {
            settingsFragment.finishActionMode();
        }
    }

    /**
     * Only in two-pane mode: refreshes the settings fragment if it is in the manager, otherwise
     * gets or creates it and shows it in the right panel.
     */
    protected void updateSettingsFragment() {
        if (DeviceHelper.isTwoPane()) {
            if (settingsFragment != null && isFragmentAdded(settingsFragment)) {
                settingsFragment.refreshCards();
            } else {
                settingsFragment = getOrCreateSettingsFragment(getIntent().getExtras());
                showInRightPanel(settingsFragment);
            }
        }
    }

    protected void refreshFragments() {

        // In two-pane mode, the settings and quiz fragments found by tag are removed and the
        // drawer is set up again by branding. In one-pane mode only the main fragment is
        // refreshed.
        if (DeviceHelper.isTwoPane()) {
            if (getSupportFragmentManager().findFragmentByTag(FCSettingsFragment.class.getCanonicalName()) != null) {
                getSupportFragmentManager().beginTransaction().remove(settingsFragment).commit();
            }
            if (getSupportFragmentManager().findFragmentByTag(FCQuizFragment.class.getCanonicalName()) != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(quizFragment)
                        .commit();
            }

            Branding.getInstance().setupDrawer(this, this);

        } else {
            mainFragment.refreshCards();
        }
    }

    private boolean isQuizShown() {
        // The quiz counts as shown when a fragment tagged with the quiz class name is in the
        // manager.
        return quizFragment != null && getSupportFragmentManager().findFragmentByTag(quizFragment.getClass().getCanonicalName()) != null;
    }

    private void deleteAllCards() {
        LaunchApplication.getInstance().getServices().getFlashCardDeck().deleteAll();
        refreshFragments();
    }

    /**
     * Matching is by class-name tag, not by instance, so any fragment of the same class counts as
     * added.
     */
    private boolean isFragmentAdded(Fragment fragment) {
        return getSupportFragmentManager().findFragmentByTag(fragment.getClass().getCanonicalName()) != null;
    }

    /**
     * Replaces the right panel only when no fragment of the same class is present, so repeated
     * calls do not add it again.
     */
    private void showFragment(Fragment fragment, String tag) {
        if (!isFragmentAdded(fragment)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.right_panel, fragment, tag)
                    .commit();
        }
    }

    private void showInRightPanel(Fragment fragment) {
        showFragment(fragment, fragment.getClass().getCanonicalName());
    }

    private void showDialog(DialogType dialogType) {
        Branding.getInstance().showDialog(this, dialogType);
    }

    /**
     * Returns false only for a trial build whose trial is invalid, after restarting the launcher
     * activity in a cleared task. It returns true otherwise, including on non-trial builds.
     */
    static boolean checkTrialAndRelaunch(ActionBarActivity activity) {
        boolean result = true;
        if (LaunchApplication.isTrialBuild()) {
            if (!TrialManager.getInstance().isValid()) {
                Intent it = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(it);
                result = false;
            }
        }
        return result;
    }

    /**
     * When offline, only a toast is shown. Otherwise the result is cast to Exception and handed to
     * onError, so even a normal finish runs the superclass error handling and clears exportTask.
     */
    private void exportVocabulary() {
        if (!AppUtils.isOnline()) {
            Toast.makeText(LaunchApplication.getInstance(), R.string.ivs_check_connection, Toast.LENGTH_SHORT).show();
        } else {
            exportTask = new ExportTask(this) {
                @Override
                protected void onError(Exception e) {
                    super.onError(e);
                    exportTask = null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    onError((Exception) result);
                }
            };
            // Runs on the thread pool executor, so the export is not queued behind other
            // AsyncTasks on the default serial executor.
            exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the activity cancels a running export, so it never outlives the visible screen.
        if (exportTask != null) {
            exportTask.cancel();
            exportTask = null;
        }
    }

    private void openVocabularyTrainer() {
        // Opens the given package's launcher activity if it is installed; otherwise opens the
        // store page for the same package.
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.nomtek");
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            AppUtils.openStorePage(this, "com.nomtek");
        }
    }
}
