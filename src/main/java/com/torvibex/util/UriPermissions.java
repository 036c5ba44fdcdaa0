/*
 * Lends read access on an app file Uri to the apps that can handle an intent, then takes it back.
 * grant gives the access and records the uri in the caller's queue. revoke empties that queue and
 * withdraws the access for each uri in it.
 */
package com.torvibex.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Queue;

/**
 * Read access to a file Uri of the app for the apps an intent goes to, while they need it.
 */
public class UriPermissions {

    /**
     * Grants read access on the uri to every app that resolves the intent, and queues the uri for
     * revoke.
     */
    public static void grant(Activity activity, Intent intent, Uri uri, Queue<Uri> pending) {
        // Only activities matching MATCH_DEFAULT_ONLY are granted; that is the set an implicit
        // start of the intent chooses from.
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            activity.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        pending.add(uri);
    }

    /**
     * Takes back the access granted on every queued uri.
     */
    public static void revoke(Activity activity, Queue<Uri> pending) {
        Uri uri;
        // Each uri is polled off, so the queue is empty afterwards and a second revoke does
        // nothing.
        while ((uri = pending.poll()) != null) {
            activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
