package com.ralratia.lib.core.location;

import android.location.Location;

/**
 * Receives the device's location.
 */
public interface LocationListener {
    void locationReceived(Location location);
}
