// Stand-in for Google Play services App Indexing (not served here): an action to index.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    /** The schema.org type of the action, e.g. "http://schema.org/ViewAction". */
    public final String type;

    public final String name;

    /** The URL the action was made with; the web URL when an app URI is given too. */
    public final Uri url;

    private Action(String type, String name, Uri url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    public static Action newAction(String type, String name, Uri url) {
        return new Action(type, name, url);
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        // App Indexing keeps appUri with the action; this stub discards it.
        return new Action(type, name, webUrl);
    }
}
