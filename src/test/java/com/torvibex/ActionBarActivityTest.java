package com.torvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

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
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the first start opened on its own
        }
        return activity;
    }

    @Test
    public void backOnTheLauncherWarnsFirstAndLeavesOnTheSecondPressWithinFiveSeconds() {
        WordsActivity activity = launcher();

        activity.onBackPressed();
        Intent toast = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClickableToast.class.getName(), toast.getComponent().getClassName());
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(ClickableToast.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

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
