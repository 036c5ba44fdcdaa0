// Stand-in for Google Play services App Indexing (not served here): an action as its type, name and links.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    public final String type;
    public final String name;
    public final Uri webUrl;
    public final Uri appUri;

    private Action(String type, String name, Uri webUrl, Uri appUri) {
        this.type = type;
        this.name = name;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String name, Uri url) {
        return new Action(type, name, null, url);
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type, name, webUrl, appUri);
    }

    @Override
    public String toString() {
        return type + " " + name + " " + appUri;
    }
}
