package com.ralratia.lib.core.jobdispatcher;

/**
 * Schedules the background job that watches one booking until its vehicle arrives.
 */
public interface JobDispatcherInterface {

    /**
     * lat and lon are the booking's pickup point.
     */
    void startBookingMonitor(int bookingServerId, long bookingId, int bookingFleetId, double lat, double lon);

    void stopBookingMonitor();
}
