package com.ralratia.lib;

/**
 * Thrown when the application state cannot be built from the package and its resources.
 */
public class AppStateException extends Exception {

    public AppStateException(Throwable cause) {
        super(cause);
    }

    public AppStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
