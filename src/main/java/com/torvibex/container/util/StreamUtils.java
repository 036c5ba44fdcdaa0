/*
 * Closes a stream without throwing: null is skipped and an IOException on close is swallowed,
 * while runtime exceptions still propagate.
 */
package com.torvibex.container.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

    /**
     * Closes, ignoring null and a failing close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with the stream
            }
        }
    }
}
