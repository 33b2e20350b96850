/*
 * Closes any Closeable while swallowing the IOException from close, so callers in cleanup paths
 * need no try block of their own.
 */
package com.velvera.ssm.common;

import java.io.Closeable;
import java.io.IOException;

public class Cleaner {
    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable aCloseable) {
        if (aCloseable == null) {
            return;
        }
        try {
            aCloseable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
