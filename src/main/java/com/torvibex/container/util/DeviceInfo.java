/*
 * Gathers account names and device ids as comma-separated text. Each part that needs a permission
 * is caught and left out when the permission is missing, so both methods return text rather than
 * throw.
 */
package com.torvibex.container.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's accounts and ids, as support asks for them to find a user's purchases.
 */
public class DeviceInfo {

    /**
     * @param type the account type, null for all
     * @return the accounts' names, comma-separated; empty without the permission
     */
    public static String getAccounts(Context context, String type) {
        List<String> names = new ArrayList<String>();
        try {
            AccountManager manager = AccountManager.get(context);
            // A null type asks for every account; any other value asks only for that type.
            for (Account account : type == null ? manager.getAccounts() : manager.getAccountsByType(type)) {
                names.add(account.name);
            }
        } catch (SecurityException e) {
            // not permitted: none named
        }
        // With no accounts, the result is an empty string.
        return TextUtils.join(",", names);
    }

    /** The Android id, and the phone's device id where it may be read; comma-separated. */
    @SuppressWarnings("deprecation")
    public static String getDeviceIds(Context context) {
        List<String> ids = new ArrayList<String>();
        // The Android id is always first in the list.
        ids.add(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId is read twice: once to test for null, once to add.
            if (telephony != null && telephony.getDeviceId() != null) {
                ids.add(telephony.getDeviceId());
            }
        } catch (SecurityException e) {
            // not permitted: the Android id only
        }
        // For example, two ids a and b give "a,b".
        return TextUtils.join(",", ids);
    }
}
