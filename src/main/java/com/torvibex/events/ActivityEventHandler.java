/*
 * Handles events that carry no permission by reporting them as granted at once, without asking the
 * user.
 */
package com.torvibex.events;

/**
 * An event that needs no permission runs on its activity at once.
 */
public class ActivityEventHandler implements EventHandler {
    @Override
    public boolean accepts(Event event) {
        return event.getPermission() == null;
    }

    @Override
    public void handle(Event event) {
        event.onPermissionResult(Event.Result.GRANTED);
    }

    @Override
    public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // It never starts a permission request, so no answer can belong to it.
        return false;
    }
}
