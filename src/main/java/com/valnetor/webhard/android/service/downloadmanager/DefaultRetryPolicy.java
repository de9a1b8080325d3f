package com.valnetor.webhard.android.service.downloadmanager;

/**
 * Timing of one download attempt. A download is tried once: a failure goes to the listener, and
 * the caller decides whether to start it again (from the bytes already written).
 */
public class DefaultRetryPolicy {

    /** Connect and read timeout in milliseconds, the same as the app's API requests. */
    public static final int DEFAULT_TIMEOUT_MS = 20000;

    private final int mTimeoutMs;

    public DefaultRetryPolicy() {
        this(DEFAULT_TIMEOUT_MS);
    }

    public DefaultRetryPolicy(int timeoutMs) {
        mTimeoutMs = timeoutMs;
    }

    /**
     * Used both as the connect timeout and as the longest wait for the next bytes of the body.
     */
    public int getCurrentTimeout() {
        return mTimeoutMs;
    }
}
