/*
 * Shows a title-less dialog of themed icon rows from a layout looked up by name, with no message
 * or buttons bound; touching outside dismisses it.
 */
package com.evrivo.branding.dialog.cambridge;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torvibex.container.ActionHelper;
import com.torvibex.container.util.ActivityHelper;
import com.torvibex.container.util.ResourceUtils;

public class CambridgeFCIconsDialog extends DialogFragment {


    /**
     * Resolves the id from its resource name and casts the view, so every listed name must refer
     * to a TextView.
     */
    private TextView findIconView(View rootView, String resName) {
        return (TextView) rootView.findViewById(ResourceUtils.getIdByName(resName));
    }

    private void bindIcons(View rootView) {
        // These ids are resolved by name at run time, and each view is restyled with the current
        // activity's theme.
        String[] iconIds = new String[]{"title_icons", "msg_num_0", "msg_num_1", "msg_num_2"};
        for (String id : iconIds) {
            final TextView iconView = findIconView(rootView, id);
            ActionHelper.ThemeStyler.applyStyle(iconView, ActivityHelper.getStyle(getActivity()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the main view for the dialog.
        final View rootView = inflater.inflate(ResourceUtils.getLayoutId("cambridge_fc_icons_dialog"), null);
        bindIcons(rootView);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Unlike CambridgeFCDialog, a touch outside closes this dialog.
        dialog.setCanceledOnTouchOutside(true);
        // Request a window without a title bar.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;

    }

}
