package com.ralratia.lib;

/**
 * A failure in the app's own logic, as opposed to one from the network or the data store.
 */
public class RalraTiaException extends Exception {

    public RalraTiaException(String message) {
        super(message);
    }
}
