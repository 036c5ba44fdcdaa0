package com.torvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.events.Event;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionBarActivityTest {

    private static WordsActivity launcher() {
        WordsActivity activity = Robolectric.buildActivity(WordsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the first start opened on its own
        }
        return activity;
    }

    @Test
    public void backOnTheLauncherWarnsFirstAndLeavesOnTheSecondPressWithinFiveSeconds() {
        WordsActivity activity = launcher();

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.leave_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // after five seconds the next press warns anew
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // the warning put no screen on top, so the press a second later reaches the word list and leaves
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static Event phoneState(WordsActivity activity, final List<Event.Result> results) {
        return new Event(activity, Manifest.permission.READ_PHONE_STATE) {
            @Override
            public Type getRequestType() {
                return Type.IVS;
            }

            @Override
            public void onPermissionResult(Result result) {
                results.add(result);
            }
        };
    }

    @Test
    public void aPermissionEventIsAskedForAndGetsTheUsersAnswer() {
        WordsActivity activity = launcher();
        final List<Event.Result> results = new ArrayList<>();
        activity.dispatchEvent(phoneState(activity, results));
        assertTrue(results.isEmpty());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, results.size());
        assertEquals(Event.Result.DENIED, results.get(0));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.dispatchEvent(phoneState(activity, results));
        assertEquals(Event.Result.GRANTED, results.get(1));
    }
}
