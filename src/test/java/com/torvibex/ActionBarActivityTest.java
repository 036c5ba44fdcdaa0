/*
 * Robolectric tests of two behaviours of the app's activities, run on WordsActivity. The first is
 * the double back press, which leaves only within five seconds of a warning toast. The second is
 * dispatchEvent, which asks for a missing permission and hands the answer to the event, or answers
 * at once when the permission is held. launcher first brings the activity to a quiet state.
 */
package com.torvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class ActionBarActivityTest {

    private static WordsActivity launcher() {
        WordsActivity activity = Robolectric.buildActivity(WordsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes one started intent off the queue, so the empty loop drains it and later
        // getNextStartedActivity calls see only intents the test caused.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the first start opened on its own
        }
        return activity;
    }

    private static ClickableToast toastStartedBy(WordsActivity activity) {
        // Takes the next started intent, which must be the ClickableToast, and builds the toast
        // from it to check its message and icon.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClickableToast.class.getName(), intent.getComponent().getClassName());
        ClickableToast toast = Robolectric.buildActivity(ClickableToast.class, intent).setup().get();
        assertEquals(activity.getString(R.string.leave_warning),
                ((TextView) toast.findViewById(R.id.message)).getText().toString());
        ImageView icon = toast.findViewById(R.id.BilderToast);
        assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        return toast;
    }

    @Test
    public void backOnTheLauncherWarnsWithTheToastAndLeavesOnTheSecondPressWithinFiveSeconds() {
        WordsActivity activity = launcher();

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ClickableToast toast = toastStartedBy(activity);
        // A tap on the toast frame closes the toast.
        shadowOf((View) toast.findViewById(R.id.toast_frame)).checkedPerformClick();
        assertTrue(toast.isFinishing());

        // after five seconds the next press warns anew; left alone, the toast goes after two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Like the first press, this one only warns, and the activity keeps running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        toast = toastStartedBy(activity);
        // 1.5 s and 2.1 s bracket the toast's closing on either side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(toast.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(toast.isFinishing());

        // the press within five seconds of the warning leaves
        activity.onBackPressed();
        // The leaving press starts no new toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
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
        // No result arrives before the user answers; the request is read back so the reply can use
        // its own code.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        // Replying with the request's own code lets the waiting event be found, and the denial is
        // delivered exactly once.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, results.size());
        assertEquals(Event.Result.DENIED, results.get(0));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission granted, the second event gets GRANTED at once, without a new
        // request and answer.
        activity.dispatchEvent(phoneState(activity, results));
        assertEquals(Event.Result.GRANTED, results.get(1));
    }
}
