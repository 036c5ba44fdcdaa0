package com.torvibex.container.dialogs;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.berlitz.eglish.phrasebooks.R;

/**
 * Tells the user that something went wrong.
 */
public class ErrorDialog {

    public static void show(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
