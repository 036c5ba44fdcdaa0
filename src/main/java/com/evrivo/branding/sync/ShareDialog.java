/*
 * Asks for a yes-or-no confirmation before a favorite is shared. The Callback gives the message
 * text and is told only on OK; Cancel just closes the dialog.
 */
package com.evrivo.branding.sync;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.dictionary.LaunchApplication;

/**
 * Asks the user to confirm that a favorite is shared with their account.
 */
public class ShareDialog {
    public interface Callback {
        void onConfirm();

        String getMessage();
    }

    private final FragmentActivity activity;
    private final Callback callback;

    public ShareDialog(FragmentActivity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Reads the app's share message string through the application instance; a Callback can return
     * it from getMessage.
     */
    public static String getDefaultMessage() {
        return LaunchApplication.getInstance().getString(R.string.favorites_share_message);
    }

    public void show() {
        // The message is read from the callback each time show is called, not when the dialog is
        // built.
        new AlertDialog.Builder(activity).setMessage(callback.getMessage())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
