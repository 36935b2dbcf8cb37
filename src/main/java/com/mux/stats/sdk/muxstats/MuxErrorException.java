/*
 * Exception that carries an integer code and an optional context string alongside its message,
 * both fixed at construction.
 */
package com.mux.stats.sdk.muxstats;

public class MuxErrorException extends Exception {
    private final int code;
    private final String context;

    public MuxErrorException(int code, String message) {
        // Leaves context null, so getContext returns null.
        this(code, message, null);
    }

    public int getCode() {
        return this.code;
    }

    public String getContext() {
        return this.context;
    }

    public MuxErrorException(int code, String message, String context) {
        super(message);
        this.code = code;
        this.context = context;
    }
}
