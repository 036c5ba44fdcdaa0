/*
 * Contract for the handlers that bring an event to its result: accepts picks the handler, and
 * handle runs it.
 */
package com.torvibex.events;

/**
 * One way of bringing an event to its result; an activity asks each of its handlers in turn.
 */
public interface EventHandler {
    boolean accepts(Event event);

    void handle(Event event);

    /**
     * True when the answer was to this handler's own request, so no other handler sees it.
     */
    boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
