/*
 * Builds text dialogs in a few fixed shapes (OK alone, a named positive button with Cancel, or Yes
 * and No) and shows them through the base class. Every public variant ends in open, which puts the
 * optional action on a new instance and passes the args and DialogType on to the base show.
 * onButtonPressed later runs that action only for the positive button.
 */
package com.torvibex.container.dialogs;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

/**
 * A text dialog that asks the user or tells him something. The dialogs given an action run it when
 * the positive button is pressed; those given a DialogType report their buttons to the host.
 */
public class ConfirmDialog extends CommonDialogCharSequence {

    /**
     * Not kept in the Serializable args: a dialog re-created by the system has no action.
     */
    private Runnable action;

    /**
     * Same as showMessage: OK only, no title and no action.
     */
    public static void show(FragmentActivity activity, String message) {
        showMessage(activity, message);
    }

    public static void show(FragmentActivity activity, String title, String message) {
        show(activity, title, message, DialogType.UNKNOWN);
    }

    /**
     * OK only and a null action, so onButtonPressed runs nothing; the type is handed to the base
     * class with the args.
     */
    public static void show(FragmentActivity activity, String title, String message, DialogType type) {
        open(activity, new CharSequenceArgs().setText(message).<CharSequenceArgs>setTitle(title)
                .setButtons(DialogButton.OK), type, null);
    }

    /**
     * The only variant that sets cancelable; the others keep the args' default.
     */
    public static void show(FragmentActivity activity, boolean cancelable, String title, String message,
                            String positive, DialogType type, Runnable action) {
        open(activity, new CharSequenceArgs().setText(message).<CharSequenceArgs>setTitle(title).setCancelable(cancelable)
                .setButtons(DialogButton.positive(positive), DialogButton.CANCEL), type, action);
    }

    public static void show(FragmentActivity activity, CharSequence message, String positive, Runnable action) {
        open(activity, new CharSequenceArgs().setText(message)
                .setButtons(DialogButton.positive(positive), DialogButton.CANCEL), DialogType.UNKNOWN, action);
    }

    /**
     * Like confirm, plus a title; the message is a CharSequence, so it may carry spans.
     */
    public static void show(FragmentActivity activity, String title, CharSequence message, Runnable action) {
        open(activity, new CharSequenceArgs().setText(message).<CharSequenceArgs>setTitle(title)
                .setButtons(DialogButton.YES, DialogButton.NO), DialogType.UNKNOWN, action);
    }

    public static void confirm(FragmentActivity activity, String message, Runnable action) {
        open(activity, new CharSequenceArgs().setText(message)
                .setButtons(DialogButton.YES, DialogButton.NO), DialogType.UNKNOWN, action);
    }

    public static void showMessage(FragmentActivity activity, CharSequence message) {
        open(activity, new CharSequenceArgs().setText(message).setButtons(DialogButton.OK), DialogType.UNKNOWN, null);
    }

    /**
     * Yes or no; the host's ButtonListener gets the answer under the type.
     */
    public static void showConfirmation(FragmentActivity activity, String message, DialogType type) {
        open(activity, new CharSequenceArgs().setText(message).setButtons(DialogButton.YES, DialogButton.NO), type, null);
    }

    /**
     * The action is a field of this instance, not part of args, so it exists only as long as this
     * object; the last null goes to the base show unchanged.
     */
    private static void open(FragmentActivity activity, Args args, DialogType type, Runnable action) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.action = action;
        dialog.show(activity, args, type, null);
    }

    @Override
    protected void onButtonPressed(int buttonId) {
        // Any other button, and any dialog without an action, including one the system re-created,
        // does nothing here.
        if (buttonId == DialogInterface.BUTTON_POSITIVE && action != null) {
            action.run();
        }
    }
}
