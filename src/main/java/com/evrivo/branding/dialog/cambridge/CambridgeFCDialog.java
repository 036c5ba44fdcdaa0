/*
 * Shows a serialized DialogMessage as a title-less dialog fragment with HTML text, an optional
 * three-line numbered block and up to two buttons, and reports button taps to the host activity.
 * The caller first packs the message into the arguments with DialogMessage.applyTo. onAttach casts
 * the activity to the click listener, and onCreate reads the message back and derives
 * cancelability. onCreateView then inflates the layout and fills it through bindMessages and
 * bindButtons. Every text view looked up is styled with the activity's current theme before use.
 */
package com.evrivo.branding.dialog.cambridge;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.ActionHelper;
import com.torvibex.container.util.ActivityHelper;
import com.torvibex.container.util.HtmlUtils;
import com.torvibex.dictionary.LaunchApplication;

import java.util.Collection;

public class CambridgeFCDialog extends DialogFragment {

    /**
     * Set to the host activity in onAttach; each click passes this fragment and the tapped button,
     * so one activity can serve several dialogs.
     */
    OnDialogButtonListener listener;

    private View rootView;
    private DialogMessage message;

    public interface OnDialogButtonListener {
        void onButtonClick(CambridgeFCDialog cambridgeDialog, DialogMessage.DialogButton button);
    }

    /** Parse message and put text on screen */
    private void bindMessages() {
        setMessageText(findTextView(R.id.msg_primary), message.getPrimaryText());
        CharSequence[] nums = message.getNumerations();
        View numsGroup = rootView.findViewById(R.id.layout_numerations);
        // The block is shown only for exactly three entries, the count setNumerations enforces; a
        // null array hides it. replaceIcons turns icon placeholders into drawables.
        if (nums == null || 3 != nums.length) {
            numsGroup.setVisibility(View.GONE);
        } else {
            numsGroup.setVisibility(View.VISIBLE);
            findTextView(R.id.msg_num_0).setText(replaceIcons(nums[0]));
            findTextView(R.id.msg_num_1).setText(replaceIcons(nums[1]));
            findTextView(R.id.msg_num_2).setText(replaceIcons(nums[2]));

        }
        setMessageText(findTextView(R.id.msg_secondary), message.getSecondaryText());
    }

    /** Parse buttons and put them on screen */
    private void bindButtons() {
        final Collection<DialogMessage.DialogButton> buttons = message.getButtons();
        // Each button fills one of two fixed views by type, and any other type throws with the
        // button in the message. The message must carry a button collection, which every
        // DialogFactory type provides.
        for (final DialogMessage.DialogButton button : buttons) {
            TextView buttonView = null;
            // type 250 is the positive button, 251 the negative one
            if (250 == button.type) {
                buttonView = findTextView(R.id.btn_ok);
            } else if (251 == button.type) {
                buttonView = findTextView(R.id.btn_no);
            }
            if (buttonView == null) {
                throw new IllegalStateException("Cant find dialog button for [" + button + "]");
            }
            buttonView.setTypeface(buttonView.getTypeface(), Typeface.BOLD);
            buttonView.setVisibility(View.VISIBLE);
            buttonView.setText(button.text);
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time; a missing one throws rather than
                    // ignoring the tap.
                    if (listener == null) {
                        throw new IllegalStateException("Dialog buttons click listener is null");
                    }
                    listener.onButtonClick(CambridgeFCDialog.this, button);
                }
            });
        }

    }

    private void setMessageText(TextView textView, CharSequence text) {
        // Null or empty text hides the view, so a message with no secondary text shows no blank
        // line; other text is rendered as HTML.
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(Html.fromHtml(text.toString()));
        }
    }

    private TextView findTextView(int resId) {
        final TextView textView = ((TextView) rootView.findViewById(resId));
        ActionHelper.ThemeStyler.applyStyle(textView, ActivityHelper.getStyle(getActivity()));
        return textView;
    }

    public DialogMessage getMessage() {
        return message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the main view for the dialog.
        rootView = inflater.inflate(R.layout.cambridge_fc_dialog, null);
        bindMessages();
        bindButtons();
        return rootView;
    }

    CharSequence replaceIcons(CharSequence cs) {
        return HtmlUtils.insertDrawables(LaunchApplication.getContext(), cs.toString(), 0,
            new Pair<String, Integer>("%icon_add_fc%", R.drawable.empty_flashcards_add_icn),
            new Pair<String, Integer>("%icon_add_fav%", R.drawable.icn_toolbar_add_favorites));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast when the host activity doesn't implement OnDialogButtonListener.
            listener = (OnDialogButtonListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDlgClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        message = (DialogMessage) args.getSerializable(DialogMessage.DIALOG_MESSAGES);
        // With no message, or with cancelable false, back-press dismissal is turned off.
        setCancelable(null != message && message.cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside touches never dismiss this dialog, even when setCancelable allowed back-press.
        dialog.setCanceledOnTouchOutside(false);
        // Request a window without a title bar.
        if (dialog.getWindow() != null) {
            // Window features must be requested before the window gets its content, which the
            // fragment sets after this method returns.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }


}
