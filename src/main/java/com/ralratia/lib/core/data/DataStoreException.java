package com.ralratia.lib.core.data;

/**
 * Reported to a {@link DataStoreInterface.RequestListener} when a data store request fails.
 */
public class DataStoreException extends Exception {

    public DataStoreException(String message) {
        super(message);
    }

    public DataStoreException(Throwable cause) {
        super(cause);
    }
}
