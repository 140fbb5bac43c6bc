package com.ralratia.lib.ui.mapfragment;

/**
 * Thrown when a phone booking cannot be built because its pickup time is not valid.
 */
public class InvalidTimeException extends Exception {
}
