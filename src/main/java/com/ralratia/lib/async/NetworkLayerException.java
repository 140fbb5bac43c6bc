package com.ralratia.lib.async;

/**
 * Thrown by a NetworkLayerAbstract on a connection error, a status other than 200, 201 or 202, or
 * a missing or unreadable response body.
 */
public class NetworkLayerException extends Exception {

    public NetworkLayerException(String message) {
        super(message);
    }

    public NetworkLayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
