/*
 * Reports word views, word lists, bookmarks and searches to the App Indexing API as actions with
 * android-app deep-link URIs. The constructor builds one GoogleApiClient; connect should come
 * before any action is reported, and disconnect when done. startAction keeps one action open in
 * currentAction and ends the previous one first, while recordAction starts and ends an action at
 * once. Both public entry points print and swallow any exception.
 */
package com.evrivo.analytics;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torvibex.container.util.ResourceUtils;
import com.torvibex.dictionary.LaunchApplication;

public class AppIndexing {
    
    /**
     * Maps each action kind to a schema.org action type; several kinds share one type.
     */
    public enum ActionType {
        VIEW_ARTICLE("http://schema.org/ViewAction"),
        VIEW_DICTIONARY ("http://schema.org/ViewAction"),
        FAVOURITES ("http://schema.org/BookmarkAction"),
        FLASHCARD ("http://schema.org/BookmarkAction"),
        SHARE ("http://schema.org/SearchAction"),
        API ("http://schema.org/SearchAction");

        private String schemaUrl;

        private ActionType(String schemaUrl) {
            this.schemaUrl = schemaUrl;
        }
    }

    /**
     * Resolved once, when the class loads, from the string resource of that name.
     */
    public static final String deepLinkScheme = ResourceUtils.getStringByName("deep_link_scheme");

    private GoogleApiClient client;
    
    /**
     * The open action, if any; ended before a new one starts and on disconnect.
     */
    private Action currentAction;
    
    public AppIndexing(Context context) {
        client = new GoogleApiClient.Builder(context).addApi(AppIndex.API).build();
    }
    
    public void connect() {
        client.connect();
    }

    /**
     * If ending the open action throws, it stays set, but the client is still disconnected.
     */
    public void disconnect() {
        if (currentAction != null) {
            try {
                endAction(currentAction);
                currentAction = null;
            } catch (Exception e) {
                e.printStackTrace();  
            }
        }
        client.disconnect();
    }
    
    private Action buildAction(String schemaUrl, String name, Uri actionUri, Uri appUri) {
        Action action;
        // Both public entry points pass a null appUri, so only the two-argument form is reached
        // from them.
        if (appUri == null) {
            action = Action.newAction(schemaUrl, name, actionUri);
        } else {
            action = Action.newAction(schemaUrl, name, appUri, actionUri);
        }
        return action;
    }

    private void endAction(Action action) {
        AppIndex.AppIndexApi.end(client, action);
    }
    
    private void startAction(ActionType actionType, String name, Uri actionUri, Uri appUri) {
        // If ending the previous action throws, the new one is not started and the exception
        // reaches the public wrapper.
        if (currentAction != null) {
            endAction(currentAction);
            currentAction = null;
        }
        currentAction = buildAction(actionType.schemaUrl, name, actionUri, appUri);
        AppIndex.AppIndexApi.start(client, currentAction);
    }
    
    private void recordAction(ActionType actionType, String name, Uri actionUri, Uri appUri) {
        Action action = buildAction(actionType.schemaUrl, name, actionUri, appUri);
        AppIndex.AppIndexApi.start(client, action);
        AppIndex.AppIndexApi.end(client, action);
    }

    private Uri buildActionUri(ActionType actionType, String base, String word) {
        String uri;
        switch (actionType) {
            case VIEW_ARTICLE:
            case FAVOURITES:
            case FLASHCARD:
                uri = String.format("android-app://%s/%s/%s?%s=%s&%s=%s",
                        LaunchApplication.getInstance().getPackageName(),
                        deepLinkScheme, "open", "base", base,
                        "word", Uri.encode(word));
                break;
            case VIEW_DICTIONARY:
                uri = String.format("android-app://%s/%s/%s?%s=%s",
                        LaunchApplication.getInstance().getPackageName(),
                        deepLinkScheme, "wordlist", "base", base);
                break;
            case SHARE:
            case API:
                uri = String.format("android-app://%s/%s/%s?%s=%s",
                        LaunchApplication.getInstance().getPackageName(),
                        deepLinkScheme, "search", "query", Uri.encode(word));
                break;
            default:
                throw new IllegalStateException("Unsupported ActionType");
        }
        return Uri.parse(uri);
    }
    
    /**
     * The word doubles as the action name; failures are printed and not rethrown.
     */
    public void startAction(ActionType actionType, String base, String word) {
        try {
            startAction(actionType, word, buildActionUri(actionType, base, word), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts and ends a separate action at once, leaving any action opened by startAction
     * untouched.
     */
    public void recordAction(ActionType actionType, String base, String word) {
        try {
            recordAction(actionType, word, buildActionUri(actionType, base, word), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
