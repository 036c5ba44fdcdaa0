/*
 * Supports small windows that close on a tap or after a time, passing their message through a
 * static registry instead of the Intent. createIntent stores the message and display time under a
 * new id and puts only that id into the Intent. onCreate looks the id up and finishes at once when
 * no entry is found. onDestroy removes the entry only when the activity is really finishing, so a
 * recreated activity still finds it. DismissTask is a Runnable that finishes the activity, for
 * posting once displayTime has passed.
 */
package com.torvibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A small window that goes away when tapped or after its display time. What it shows is kept
 * here under an id, since a styled text does not fit into an Intent.
 */
public abstract class DismissibleActivityBase extends Activity implements View.OnClickListener {

    private static final String EXTRA_TOAST_ID = "EXTRA_TOAST_ID";

    /**
     * Static, so every subclass shares it and it lasts only as long as the process.
     */
    protected static final Map<Integer, Entry> toastRegistry = new HashMap<Integer, Entry>();
    /**
     * Incremented before use, so ids start at 1 and 0 never names an entry.
     */
    private static int lastToastId;

    protected int toastId;
    protected CharSequence message;
    /**
     * In milliseconds.
     */
    protected long displayTime;

    /**
     * Keeps the message and gives the Intent that shows it in the activity.
     */
    public static Intent createIntent(Context context, Class<? extends DismissibleActivityBase> activity,
                                      CharSequence message, long displayTime) {
        int id = ++lastToastId;
        toastRegistry.put(id, new Entry(message, displayTime));
        return new Intent(context, activity).putExtra(EXTRA_TOAST_ID, id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An Intent without the extra gives 0, which no entry has, so the activity finishes below.
        toastId = getIntent().getIntExtra(EXTRA_TOAST_ID, 0);
        Entry entry = toastRegistry.get(toastId);
        if (entry != null) {
            message = entry.message;
            displayTime = entry.displayTime;
        } else {
            // Its message is gone, e.g. with the process: there is nothing to show.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is only being recreated, for example on rotation,
        // so the entry is kept for the new instance.
        if (isFinishing()) {
            toastRegistry.remove(toastId);
        }
    }

    protected static class Entry {
        final CharSequence message;
        final long displayTime;

        Entry(CharSequence message, long displayTime) {
            this.message = message;
            this.displayTime = displayTime;
        }
    }

    /**
     * Closes the activity when its display time is over.
     */
    protected static class DismissTask implements Runnable {
        /**
         * Holds the activity until the task runs.
         */
        private final Activity activity;

        public DismissTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.finish();
        }
    }
}
