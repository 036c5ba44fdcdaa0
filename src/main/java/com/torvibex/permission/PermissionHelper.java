/*
 * Checks and requests the account and phone-state permissions as one group, and recognizes the
 * answer by its fixed request code. hasPermissions needs both permissions and hasAccountsAccess
 * only the first. areAllGranted judges any result arrays apart from this helper's list.
 */
package com.torvibex.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.torvibex.dictionary.LaunchApplication;

/**
 * The permissions the restore help needs to name the user's accounts and device ids.
 */
public class PermissionHelper {
    private static final int REQUEST_CODE = 4711;
    private static final String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};

    /**
     * The check runs against the application context, so no activity is needed to ask.
     */
    private static boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(LaunchApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** All the permissions are granted. */
    public boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (!isGranted(permission)) {
                return false;
            }
        }
        return true;
    }

    /** The user's accounts can be read. */
    public boolean hasAccountsAccess() {
        return isGranted(Manifest.permission.GET_ACCOUNTS);
    }

    /** The answer comes to the activity's onRequestPermissionsResult. */
    public void requestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
    }

    /** The result answers a request of this helper. */
    public boolean isOwnRequest(int requestCode, String[] permissions, int[] grantResults) {
        // Only the code is compared; the permission names and results are not looked at.
        return requestCode == REQUEST_CODE;
    }

    /**
     * True only when every result is granted and there is one result per permission. Example: two
     * permissions with results {GRANTED} give false because the lengths differ, and empty arrays
     * also give false.
     */
    public static boolean areAllGranted(String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return grantResults.length == permissions.length && permissions.length > 0;
    }
}
