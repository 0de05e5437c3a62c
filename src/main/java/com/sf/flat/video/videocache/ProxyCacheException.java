/*
 * Exception for the proxy cache that appends a fixed version suffix to every message; the
 * cause-only constructor uses a generic message.
 */
package com.sf.flat.video.videocache;

/**
 * Common {@link Exception} for proxy cache.
 */
public class ProxyCacheException extends Exception {

    private static final String LIBRARY_VERSION = ". Version: 1.2";

    public ProxyCacheException(String message) {
        super(message + LIBRARY_VERSION);
    }

    public ProxyCacheException(String message, Throwable cause) {
        super(message + LIBRARY_VERSION, cause);
    }

    public ProxyCacheException(Throwable cause) {
        super("No explanation error" + LIBRARY_VERSION, cause);
    }


}
