/*
 * Shows a message with an optional action button over the bottom of a FrameLayout and removes it
 * after a delay. make inflates the view without attaching it. setAction and setActionColor set up
 * the button and return the same object, so calls can be chained. show adds the view and schedules
 * dismiss after the given milliseconds, and dismiss can also be called earlier.
 */
package com.evrivo.widget;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;

/**
 * A message at the bottom of the screen with one action; it goes after its time.
 */
public class SnackBar {
    private final ViewGroup parent;
    private final View view;
    private final int duration;

    private SnackBar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        // Inflated with attachToRoot false, so the view joins the parent only in show, with the
        // layout params set there.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.msnackbar, parent, false);
        ((TextView) view.findViewById(R.id.snackbar_text)).setText(text);
    }

    /** @param parent a FrameLayout, e.g. the screen's content view */
    public static SnackBar make(View parent, CharSequence text, int durationMs) {
        return new SnackBar((ViewGroup) parent, text, durationMs);
    }

    public SnackBar setAction(CharSequence text, View.OnClickListener listener) {
        Button action = (Button) view.findViewById(R.id.snackbar_action);
        action.setText(text);
        action.setOnClickListener(listener);
        action.setVisibility(View.VISIBLE);
        return this;
    }

    public SnackBar setActionColor(int color) {
        ((Button) view.findViewById(R.id.snackbar_action)).setTextColor(color);
        return this;
    }

    public void show() {
        // The params are FrameLayout params with BOTTOM gravity, which is why make expects its
        // parent to be a FrameLayout.
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The timer is posted on the snackbar's own view, so the delay is counted from the moment
        // show is called.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, duration);
    }

    public void dismiss() {
        parent.removeView(view);
    }
}
