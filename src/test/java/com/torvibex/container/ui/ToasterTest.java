package com.torvibex.container.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.ClickableToast;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToasterTest {

    private ClickableToast toast(String message) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Toaster.show(activity, message);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClickableToast.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ClickableToast.class, intent).setup().get();
    }

    @Test
    public void theToastShowsItsMessageAndGoesOnATapOrAfterItsDisplayTime() {
        ClickableToast toast = toast("Press back again to leave");
        assertEquals("Press back again to leave", ((TextView) toast.findViewById(R.id.message)).getText().toString());
        shadowOf((View) toast.findViewById(R.id.toast_frame)).checkedPerformClick();
        assertTrue(toast.isFinishing());

        toast = toast("Saved");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(toast.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(toast.isFinishing());
    }
}
