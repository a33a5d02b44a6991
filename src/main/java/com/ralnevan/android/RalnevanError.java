package com.ralnevan.android;

/**
 * An error handed to a game callback: the service it came from, a status code and a message.
 */
public class RalnevanError {
    /**
     * A service value for the constructor. The statusCode value 403 below is the HTTP forbidden
     * status.
     */
    public static final int PAYMENTS_SERVICE = 1;

    public static final int STATUS_CODE_FORBIDDEN = 403;

    private final int service;
    private final int statusCode;
    private final String message;

    public RalnevanError(int service, int statusCode, String message) {
        this.service = service;
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "RalnevanError(" + service + ", " + statusCode + ", " + message + ")";
    }
}
