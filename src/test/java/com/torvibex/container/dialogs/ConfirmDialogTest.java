package com.torvibex.container.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {
    private CommonDialogFragmentTest.HostActivity activity;
    private int runs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(CommonDialogFragmentTest.HostActivity.class).setup().get();
    }

    private ConfirmDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return (ConfirmDialog) fragments.get(fragments.size() - 1);
    }

    private void press(ConfirmDialog dialog, int button) {
        dialog.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs++;
        }
    };

    @Test
    public void confirmRunsItsActionOnYesOnly() {
        ConfirmDialog.confirm(activity, "Delete all dictionaries?", action);
        ConfirmDialog dialog = shown();
        assertEquals("Delete all dictionaries?",
                ((TextView) dialog.getDialog().findViewById(R.id.common_dialog_message)).getText().toString());
        press(dialog, R.id.common_dialog_btn_negative);
        assertEquals(0, runs);

        ConfirmDialog.confirm(activity, "Delete all dictionaries?", action);
        press(shown(), R.id.common_dialog_btn_positive);
        assertEquals(1, runs);
    }

    @Test
    public void aTypedDialogTellsTheHost() {
        ConfirmDialog.show(activity, "What to do", "Tap a card to turn it.", DialogType.FLASHCARD_SETTINGS_INFO_DIALOG);
        ConfirmDialog dialog = shown();
        assertEquals("What to do",
                ((TextView) dialog.getDialog().findViewById(R.id.common_dialog_title)).getText().toString());
        press(dialog, R.id.common_dialog_btn_positive);
        assertEquals(Arrays.asList("FLASHCARD_SETTINGS_INFO_DIALOG " + DialogInterface.BUTTON_POSITIVE), activity.clicks);
    }
}
