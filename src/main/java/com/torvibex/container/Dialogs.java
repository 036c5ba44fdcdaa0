/*
 * Small dialog helpers: a one-call message dialog, and two indeterminate progress dialogs, one the
 * user can cancel and one they cannot.
 */
package com.torvibex.container;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.torvibex.container.dialogs.ConfirmDialog;

/**
 * The app's simple dialogs.
 */
public class Dialogs {

    /**
     * A message with a title and an OK button.
     */
    public static void showMessage(FragmentActivity activity, String title, String message) {
        ConfirmDialog.show(activity, title, message);
    }

    /**
     * A spinning wheel with a message while a task runs.
     */
    public static class ProgressDialog extends android.app.ProgressDialog {
        public ProgressDialog(Activity activity, String message) {
            super(activity);
            // Left cancelable, unlike WaitDialog, so the user can dismiss it with back.
            setIndeterminate(true);
            setMessage(message);
        }
    }

    /**
     * A spinning wheel the user can't close: it goes when the task it waits for ends.
     */
    public static class WaitDialog extends android.app.ProgressDialog {
        public WaitDialog(Activity activity) {
            super(activity);
            setIndeterminate(true);
            // With setCancelable(false), back and outside taps do nothing, so the code that runs
            // the task must dismiss the dialog when the task ends.
            setCancelable(false);
        }
    }
}
