package com.ralnevan.android.utils;

/**
 * Error codes of the SDK, carried by {@link com.ralnevan.android.Error}.
 */
public final class ErrorCode {
    public static final int BAD_REQUEST = 400;
    /**
     * This has the same value as BAD_REQUEST, so the code alone cannot tell the two apart.
     */
    public static final int COMMON_APIMETHOD_INVALID_ARGUMENT = 400;
    public static final int RALNEVAN_NOT_INITIALIZED = 412;
    public static final int SERVER_UNEXPECTED_RESPONSE = 502;
    public static final int NETWORK_UNAVAILABLE = 503;

    private ErrorCode() {
    }
}
