package com.ralratia.lib.async;

/**
 * Thrown by HttpRequester when a request fails at the network layer or its response can't be
 * decoded. The cause holds the original failure.
 */
public class HttpRequesterException extends Exception {

    public HttpRequesterException(Throwable cause) {
        super(cause);
    }
}
