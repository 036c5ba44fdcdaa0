// Stand-in for Google Play services App Indexing (not served here): records each action it is handed and indexes nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class AppIndexApi {

    /** Every action started, in order. */
    public final List<Action> started = new ArrayList<Action>();

    /** Every action ended, in order. */
    public final List<Action> ended = new ArrayList<Action>();

    AppIndexApi() {
    }

    /**
     * App Indexing returns a PendingResult here; this stub only records the action.
     */
    public void start(GoogleApiClient client, Action action) {
        started.add(action);
    }

    public void end(GoogleApiClient client, Action action) {
        ended.add(action);
    }
}
