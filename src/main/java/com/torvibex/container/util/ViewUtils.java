/*
 * Hides the view with the given id under the root, doing nothing when the root holds no such view;
 * GONE also frees the space the view took in the layout.
 */
package com.torvibex.container.util;

import android.view.View;

/**
 * Helpers for the views of a layout.
 */
public class ViewUtils {
    /** Hides the root's view of that id, where it has one. */
    public static void hide(int id, View root) {
        View view = root.findViewById(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
