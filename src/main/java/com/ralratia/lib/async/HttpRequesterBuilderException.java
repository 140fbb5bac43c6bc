package com.ralratia.lib.async;

/**
 * Thrown by HttpRequester.Builder when a parameter, multi-part entity or the URL is invalid.
 */
public class HttpRequesterBuilderException extends Exception {

    public HttpRequesterBuilderException(Throwable cause) {
        super(cause);
    }

    public HttpRequesterBuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
