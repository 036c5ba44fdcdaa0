/*
 * Base of an action that waits on a permission. It holds the activity and the permission it needs,
 * and a subclass supplies a request type and receives GRANTED or DENIED in onPermissionResult.
 * PermissionEventHandler builds its request code from the type's ordinal.
 */
package com.torvibex.events;

import com.torvibex.ActionBarActivity;

/**
 * Something an activity does once a permission is settled: the activity's handlers ask for the
 * permission when needed and then hand the outcome to onPermissionResult.
 */
public abstract class Event {
    public enum Type {
        IVS
    }

    public enum Result {
        GRANTED, DENIED
    }

    private final ActionBarActivity activity;
    private final String permission;

    protected Event(ActionBarActivity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
    }

    public ActionBarActivity getActivity() {
        return activity;
    }

    /**
     * Null when the event needs no permission.
     */
    public String getPermission() {
        return permission;
    }

    public abstract Type getRequestType();

    public abstract void onPermissionResult(Result result);
}
