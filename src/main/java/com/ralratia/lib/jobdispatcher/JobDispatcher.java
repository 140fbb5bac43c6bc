/*
 * Schedules and cancels the single booking-monitor job that runs BookingMonitorService.
 * startBookingMonitor builds the booking-status URL from the server data in the app state. It
 * packs the request token, booking ids, coordinates and distance-matrix URL into extras under the
 * service's keys, then schedules one job that replaces any earlier one. The constructor,
 * startBookingMonitor and stopBookingMonitor each call cancelAll on the dispatcher, so at most one
 * monitor job exists at a time.
 */
package com.ralratia.lib.jobdispatcher;

import android.os.Bundle;

import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.jobdispatcher.JobDispatcherInterface;

import timber.log.Timber;

public class JobDispatcher implements JobDispatcherInterface {

  private final static String BOOKING_MONITOR_TAG = "booking_monitor";
  /**
   * Lets the job start any time from 0 to 30 seconds after scheduling or rescheduling. One static
   * instance is shared by every job.
   */
  private static final JobTrigger.ExecutionWindowTrigger trigger = Trigger.executionWindow(0, 30);
  private FirebaseJobDispatcher dispatcher;

  private final AppStateInterface appState;

  public JobDispatcher(final RalraTiaApp application) {
    GooglePlayDriver googlePlayDriver = new GooglePlayDriver(application);
    dispatcher = new FirebaseJobDispatcher(googlePlayDriver);
    // Clears jobs still held from an earlier process, since the jobs are kept until the next boot.
    dispatcher.cancelAll();
    appState = application.getApplicationState();
  }

  @Override
  public void startBookingMonitor(int bookingServerId, long bookingId, int bookingFleetId, double lat, double lon) {
    Timber.e("BOOKING MONITOR SCHEDULED");
    // cancelAll removes every job of this dispatcher, not only the booking-monitor tag, so
    // starting a monitor for a new booking ends the old one.
    dispatcher.cancelAll();
    try {
      RServerData serverData = appState.getServerData(bookingServerId);
      // For an unknown server id, nothing is scheduled and no error is logged or returned.
      if (serverData != null) {

        // The four parts are joined with no separators added, so each part must carry its own
        // slashes.
        String url = appState.getHttpPrefix() + serverData.getServerUrl() + serverData.getRestPath() + appState.getExternalBookingStatusEndpoint();

        Bundle extras = new Bundle();
        extras.putString(BookingMonitorService.KEY_URL, url);
        extras.putString(BookingMonitorService.KEY_TOKEN, appState.getServerRequestToken());
        extras.putLong(BookingMonitorService.KEY_BOOKING_ID, bookingId);
        extras.putInt(BookingMonitorService.KEY_SERVER_ID, bookingServerId);
        extras.putInt(BookingMonitorService.KEY_FLEET_ID, bookingFleetId);
        // Passes 2 * 60 = 120 as the notify threshold; VehicleLocationMonitor decides how it is
        // compared.
        extras.putInt(BookingMonitorService.KEY_NOTIFY_THRESHOLD, 2 * 60);
        // Read when scheduling: the dispatcher is made at sign-in, before the app settings arrive.
        extras.putString(BookingMonitorService.KEY_MATRIX_URL, appState.getDistanceMatrixUrl());
        extras.putDouble(BookingMonitorService.KEY_LAT,lat);
        extras.putDouble(BookingMonitorService.KEY_LON,lon);

        // The job lasts until reboot, runs only when some network is connected, and replaces any
        // job with the same tag.
        Job myJob = dispatcher.newJobBuilder()
                .setService(BookingMonitorService.class) // the JobService that will be called
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTag(BOOKING_MONITOR_TAG)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .setReplaceCurrent(true)
                .setExtras(extras)
                .setTrigger(trigger)
                .build();
        // mustSchedule throws ScheduleFailedException when scheduling fails; the catch below only
        // logs it.
        dispatcher.mustSchedule(myJob);
      }
    } catch (FirebaseJobDispatcher.ScheduleFailedException sfe) {
      Timber.e(sfe, "BOOKING MONITOR FAILED");
    }
  }

  @Override
  public void stopBookingMonitor() {
    dispatcher.cancelAll();
  }
}
