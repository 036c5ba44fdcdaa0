/*
 * Asks for an event's missing permission and delivers the user's answer. handle stores the event
 * under a request code made from its type and starts the request. onPermissionResult later takes
 * the event back by that code and reports GRANTED or DENIED.
 */
package com.torvibex.events;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the user for an event's permission and hands the answer to the event.
 */
public class PermissionEventHandler implements EventHandler {
    private static final int REQUEST_CODE_BASE = 4100;

    /**
     * The key comes from the event type, so at most one event of each type waits at a time.
     */
    private final Map<Integer, Event> pending = new HashMap<>();

    @Override
    public boolean accepts(Event event) {
        return event.getPermission() != null && ContextCompat.checkSelfPermission(event.getActivity(),
                event.getPermission()) != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void handle(Event event) {
        // Example: Type IVS has ordinal 0, so its code is 4100.
        int requestCode = REQUEST_CODE_BASE + event.getRequestType().ordinal();
        pending.put(requestCode, event);
        ActivityCompat.requestPermissions(event.getActivity(), new String[]{event.getPermission()}, requestCode);
    }

    @Override
    public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // The event is removed, so a repeated answer with the same code finds nothing and returns
        // false.
        Event event = pending.remove(requestCode);
        if (event == null) {
            return false;
        }
        // An empty grantResults, as when the request is cancelled, counts as DENIED.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        event.onPermissionResult(granted ? Event.Result.GRANTED : Event.Result.DENIED);
        return true;
    }
}
