/*
 * Callbacks for a booking check: completed reports whether the ETA met the threshold, error a
 * failure, cancelled a terminal status.
 */
package com.ralratia.lib.provider;

public interface VehicleLocationMonitorInterface {
    void checkVehicleLocation(String externalId, long cdId, int fleetId, String token, double lat, double lng,
                              Listener listener);

    interface Listener {
        void completed(boolean passed);

        void error();

        void cancelled();
    }
}
