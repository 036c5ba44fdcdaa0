/*
 * Builds a ready-to-show DialogMessage for each DialogType by choosing primary and secondary
 * strings, an optional three-line numbered list and a button set. Strings come either by resource
 * name through ResourceUtils.getStringByName or by id through R.string. After the switch, only
 * non-empty or non-null parts are copied onto the message. Absent parts stay null, and
 * CambridgeFCDialog hides the matching views. The result is then attached to a dialog with
 * DialogMessage.applyTo.
 */
package com.evrivo.branding.dialog.cambridge;

import android.text.TextUtils;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.container.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DialogFactory {
    
    /**
     * Same as create(type, null), so no extra payload is attached.
     */
    public static DialogMessage create(final DialogMessage.DialogType type) {
        return create(type, null);
    }
    
    public static DialogMessage create(final DialogMessage.DialogType type, final Object extra) {
        String primary = null;
        String secondary = null;
        CharSequence[] numerations = null;
        // Starts as an empty list so the isEmpty check below cannot fail; every case in the switch
        // replaces it.
        Collection<DialogMessage.DialogButton> buttons = new ArrayList<DialogMessage.DialogButton>();
        switch (type) {
            case HOW_MAKE_CARDS:
                primary = ResourceUtils.getStringByName("dlg_fc_msg_primary_how_make_cards");
                secondary = ResourceUtils.getStringByName("dlg_fc_msg_secondary_how_make_cards");
                numerations = numerationTexts();
                // In single-button mode this guide dialog offers only OK (type 250); otherwise it
                // offers OK plus No (types 250 and 251).
                buttons = DeviceHelper.isSingleButtonMode() ? okButton() : okNoButtons();
                break;

            case NO_CARDS_ADDED:
                primary = ResourceUtils.getStringByName("dlg_fc_msg_primary_no_cards_added");
                secondary = ResourceUtils.getStringByName("dlg_fc_msg_secondary_no_cards_added");
                numerations = numerationTexts();
                buttons = DeviceHelper.isSingleButtonMode() ? okButton() : okNoButtons();
                break;

            case CANT_START_QUIZ:
                primary = ResourceUtils.getStringByName("dlg_fc_msg_primary_cant_start_quiz");
                secondary = ResourceUtils.getStringByName("dlg_fc_msg_secondary_cant_start_quiz");
                buttons = okButton();
                break;

            case EMPTY_FAVOURITES:
                primary = ResourceUtils.getStringByName("dlg_fav_msg_primary_empty");
                // Favourites uses its own three numbered lines instead of numerationTexts; exactly
                // three are needed because setNumerations rejects any other count.
                numerations = new CharSequence[] {
                        ResourceUtils.getStringByName("dlg_fav_msg_num_0"),
                        ResourceUtils.getStringByName("dlg_fav_msg_num_1"),
                        ResourceUtils.getStringByName("dlg_fav_msg_num_2")};
                buttons = okButton();
                break;

            case FORCE_STOP_QUIZ:
                primary = ResourceUtils.getString(R.string.flashcard_main_quit_test_dialog);
                buttons = yesNoButtons();
                break;

            case DELETE_ALL_CARDS:
                primary = ResourceUtils.getString(R.string.flashcard_main_delete_all_dialog);
                buttons = yesNoButtons();
                break;
        }
        final DialogMessage message = new DialogMessage(type, primary);
        // An empty or missing secondary string leaves secondaryText null. For example,
        // CANT_START_QUIZ with a blank resource shows only the primary line.
        if (!TextUtils.isEmpty(secondary)) {
            message.setSecondaryText(secondary);
        }
        if (numerations != null) {
            message.setNumerations(numerations);
        }
        // setButtons accepts at most two non-null buttons, and every helper below returns one or
        // two.
        if (!buttons.isEmpty()) {
            message.setButtons(buttons);
        }
        if (extra != null) {
            message.setExtra(extra);
        }
        return message;
    }

    private static CharSequence[] numerationTexts() {
        return new CharSequence[] {
                ResourceUtils.getStringByName("dlg_fc_msg_num_0"),
                ResourceUtils.getStringByName("dlg_fc_msg_num_1"),
                ResourceUtils.getStringByName("dlg_fc_msg_num_2")};
    }

    /**
     * singletonList and unmodifiableCollection both give serializable, read-only collections. This
     * matters because the message is serialized into the fragment arguments.
     */
    private static Collection<DialogMessage.DialogButton> okButton() {
        return Collections.singletonList(
                new DialogMessage.DialogButton(250, ResourceUtils.getStringByName("dlg_fc_msg_ok")));
    }

    private static Collection<DialogMessage.DialogButton> yesNoButtons() {
        final List<DialogMessage.DialogButton> buttons = new ArrayList<DialogMessage.DialogButton>();
        buttons.add(new DialogMessage.DialogButton(250, ResourceUtils.getString(R.string.yes)));
        buttons.add(new DialogMessage.DialogButton(251, ResourceUtils.getString(R.string.no)));
        return Collections.unmodifiableCollection(buttons);
    }
    
    private static Collection<DialogMessage.DialogButton> okNoButtons() {
        final List<DialogMessage.DialogButton> buttons = new ArrayList<DialogMessage.DialogButton>();
        buttons.add(new DialogMessage.DialogButton(250, ResourceUtils.getStringByName("dlg_fc_msg_ok")));
        buttons.add(new DialogMessage.DialogButton(251, ResourceUtils.getStringByName("dlg_fc_msg_no")));
        return Collections.unmodifiableCollection(buttons);
    }
}
