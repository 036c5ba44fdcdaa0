/*
 * Walks an inflated view tree and gives every TextView in it the typeface ActivityHelper returns
 * for the activity. When there is no typeface, the tree is left untouched.
 */
package com.torvibex.dictionary;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvibex.container.TextViewHelper;
import com.torvibex.container.util.ActivityHelper;

/**
 * Gives the texts of an inflated view the articles' font.
 */
public class ViewSetup {
    public static void apply(FragmentActivity activity, View root) {
        Typeface typeface = ActivityHelper.getTypeface(activity);
        if (typeface != null) {
            applyFont(root, typeface);
        }
    }

    private static void applyFont(View view, Typeface typeface) {
        // TextView is tested first, so a TextView subclass is styled directly; any other view that
        // is not a ViewGroup is skipped.
        if (view instanceof TextView) {
            TextViewHelper.Fonts.apply((TextView) view, typeface);
        } else if (view instanceof ViewGroup) {
            // Recurses depth-first through every child, so nested layouts are reached too.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                applyFont(((ViewGroup) view).getChildAt(i), typeface);
            }
        }
    }
}
