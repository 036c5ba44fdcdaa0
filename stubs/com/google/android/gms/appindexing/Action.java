// Stand-in for Google Play services App Indexing (not served here): an action to index.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    public static Action newAction(String type, String name, Uri url) {
        return new Action();
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
