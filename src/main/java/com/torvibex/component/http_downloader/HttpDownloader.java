package com.torvibex.component.http_downloader;

/**
 * Runs download jobs over HTTP and reports their events.
 */
public class HttpDownloader {
    /**
     * STATE: a job's status changed; PROGRESS: more bytes arrived.
     */
    public enum EventType {
        STATE, PROGRESS
    }
}
