/*
 * Decides from the licence whether the current screen must show the trial-over dialog. check
 * either asks TrialManager at once or, when threaded, asks in a background AsyncTask and reports
 * in onPostExecute on the main thread. Both paths end in report.
 */
package com.torvibex.security;

import android.os.AsyncTask;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.AppTasks;
import com.torvibex.security.trial.TrialManager;

/**
 * Holds the screen in front to the licence: when the trial is over and nothing is bought, it is
 * locked behind the trial-over dialog.
 */
public class SecurityChecker {

    public static void check(ActionBarActivity activity) {
        check(activity, false);
    }

    /**
     * threaded: the check itself runs off the main thread (first start), the outcome on it.
     */
    public static void check(final ActionBarActivity activity, boolean threaded) {
        if (!threaded) {
            report(activity, TrialManager.getInstance().checkTrial(false));
            return;
        }
        AppTasks.execute(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return TrialManager.getInstance().checkTrial(false);
            }

            @Override
            protected void onPostExecute(Boolean valid) {
                report(activity, valid);
            }
        });
    }

    private static void report(ActionBarActivity activity, boolean valid) {
        // The dialog appears only on an activity that is current and not finishing, so a task that
        // returns after the screen has gone shows nothing.
        if (!valid && !activity.isFinishing() && activity.isCurrent()) {
            activity.showTrialOverDialog();
        }
    }
}
