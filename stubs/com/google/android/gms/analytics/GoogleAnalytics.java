// Stand-in for Google Play services Analytics (not served here): keeps the trackers it made, sends nothing.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public final List<Tracker> trackers = new ArrayList<Tracker>();

    private final Context application;

    private GoogleAnalytics(Context application) {
        this.application = application;
    }

    /**
     * One per application (a new one for each test's application).
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        // Swaps in a new instance when the application context changes; Google Analytics keeps one
        // per process.
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker(configResId);
        trackers.add(tracker);
        return tracker;
    }

    /**
     * Empty here, whereas Google Analytics reports activity screens automatically.
     */
    public void enableAutoActivityReports(Application application) {
    }
}
