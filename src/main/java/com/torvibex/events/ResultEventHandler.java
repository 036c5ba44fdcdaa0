/*
 * Covers events whose permission is already held. It accepts them by checking the permission and
 * inherits the immediate GRANTED result of ActivityEventHandler.
 */
package com.torvibex.events;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * An event whose permission is already granted gets its result at once.
 */
public class ResultEventHandler extends ActivityEventHandler {
    @Override
    public boolean accepts(Event event) {
        return event.getPermission() != null && ContextCompat.checkSelfPermission(event.getActivity(),
                event.getPermission()) == PackageManager.PERMISSION_GRANTED;
    }
}
