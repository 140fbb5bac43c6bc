package com.ralratia.lib.ui.mapfragment;

/**
 * Thrown when a phone booking cannot be built from the map model's current choices.
 */
public class InvalidEndpointsException extends Exception {
    public InvalidEndpointsException(String message) {
        super(message);
    }
}
