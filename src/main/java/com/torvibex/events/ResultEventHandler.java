package com.torvibex.events;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * An event whose permission is already granted gets its result at once.
 */
public class ResultEventHandler implements EventHandler {
    @Override
    public boolean accepts(Event event) {
        return event.getPermission() != null && ContextCompat.checkSelfPermission(event.getActivity(),
                event.getPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void handle(Event event) {
        event.onPermissionResult(Event.Result.GRANTED);
    }

    @Override
    public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }
}
