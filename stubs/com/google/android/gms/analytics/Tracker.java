// Stand-in for Google Play services Analytics (not served here): records each hit it is handed.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** The xml resource the tracker was made from. */
    public final int configResId;

    private final Map<String, String> params = new HashMap<String, String>();

    /** Every hit sent, with the tracker's own parameters (screen name, currency) merged in. */
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public void setScreenName(String name) {
        set("&cd", name);
    }

    /**
     * Only records the merged hit, where Google Analytics would queue it for dispatch.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(params);
        sent.putAll(hit);
        hits.add(sent);
    }
}
