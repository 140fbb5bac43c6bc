/*
 * A job service that checks whether the vehicle for one booking is near the pickup point and, if
 * it is, posts a notification. It reads the booking details and coordinates from the job extras
 * and passes them to a VehicleLocationMonitor. The monitor is created once per service instance
 * and reused on later runs. cancel() stops the monitor's pending tasks at the start of each run
 * and when the system stops the job. The listener callbacks decide, through jobFinished, whether
 * the dispatcher runs the job again.
 */
package com.ralratia.lib.jobdispatcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.ralratia.lib.R;
import com.ralratia.lib.async.NetworkLayerOkHttp;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.location.DriveTime;
import com.ralratia.lib.provider.VehicleLocationMonitor;
import com.ralratia.lib.provider.VehicleLocationMonitorInterface;
import com.ralratia.lib.ui.RalraTiaActivity;

import timber.log.Timber;

public class BookingMonitorService extends JobService {
  /**
   * These keys name the extras that JobDispatcher writes into the job bundle. onStartJob reads the
   * same keys as string literals, so a renamed key must be changed in both places.
   */
  public static final String KEY_URL = "url";
  public static final String KEY_TOKEN = "token";
  public static final String KEY_MATRIX_URL = "matrix_url";
  public static final String KEY_BOOKING_ID = "booking_id";
  public static final String KEY_SERVER_ID = "server_id";
  public static final String KEY_FLEET_ID = "fleet_id";
  public static final String KEY_LAT = "lat";
  public static final String KEY_LON = "lon";
  public static final String KEY_NOTIFY_THRESHOLD = "threshold";

  /**
   * onStartJob sets both fields and notifyVehicleApproaching reads them later from the monitor
   * callback; bookingId stays -1 until a job with extras has started.
   */
  private String bookingIdentifier = null;
  private long bookingId = -1;

  private VehicleLocationMonitor vehicleLocationMonitor;

  @Override
  public boolean onStartJob(final JobParameters job) {
    Timber.i("BOOKING MONITOR STARTED");
    // Stops any check left over from an earlier run before a new one starts on the shared monitor.
    cancel();
    Bundle extras = job.getExtras();
    if (extras != null) {
      try {
        String url = extras.getString("url");
        String tokenId = extras.getString("token");
        String matrixUrl = extras.getString("matrix_url");

        // Bundle getters return 0 for absent numeric keys, so a bundle missing these keys still
        // goes ahead with zero values.
        bookingId = extras.getLong("booking_id");
        int fleetId = extras.getInt("fleet_id");
        int serverId = extras.getInt("server_id");
        double lat = extras.getDouble("lat");
        double lon = extras.getDouble("lon");
        int notifyThreshold = extras.getInt("threshold");

        bookingIdentifier = Booking.getIdentifier(bookingId,fleetId,serverId);

        // matrixUrl, tokenId and notifyThreshold only take effect when the monitor is built. Later
        // runs on the same service instance reuse it with the values from the first run, while
        // url, bookingId, fleetId and the coordinates are passed fresh on each check.
        if (vehicleLocationMonitor == null) {
          NetworkLayerOkHttp networkLayerOkHttp =  new NetworkLayerOkHttp();
          DriveTime driveTime = new DriveTime(matrixUrl, tokenId, networkLayerOkHttp);
          vehicleLocationMonitor = new VehicleLocationMonitor(notifyThreshold, driveTime, networkLayerOkHttp);
        }
        // The listener gets exactly one of three outcomes. The second argument of jobFinished asks
        // the dispatcher to reschedule the job.
        vehicleLocationMonitor.checkVehicleLocation(url, bookingId, fleetId, tokenId, lat, lon, new VehicleLocationMonitorInterface.Listener() {
          @Override
          public void completed(boolean notify) {
            if (notify) {
              notifyVehicleApproaching();
              stopSelf();
            }
            // If the vehicle is not yet close (notify false), jobFinished(job, true) asks for a
            // retry so the location is checked again. After a notification (notify true), the job
            // ends without a retry.
            jobFinished(job, !notify);
          }

          @Override
          public void cancelled() {
            // A cancelled check ends without a retry and stops the service.
            jobFinished(job, false);
            stopSelf();
          }

          @Override
          public void error() {
            Timber.e( "Failed to monitor booking");
            // An error ends the job without a retry but leaves the service running.
            jobFinished(job, false);
          }
        });
      } catch (final Exception e) {
        // Any exception while reading extras or starting the check ends the job without a retry.
        Timber.e(e, "Failed to monitor booking");
        jobFinished(job, false);
      }
    }
    // Returning true keeps the job open as asynchronous work until a callback above or the catch
    // block calls jobFinished.
    return true;
  }



  /**
   * Builds a maximum-priority notification that opens RalraTiaActivity with the booking
   * identifier, and posts it under the booking id.
   */
  private void notifyVehicleApproaching() {
    final NotificationManager
            nm =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    Uri
            defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    final Intent intent = new Intent(this, RalraTiaActivity.class);
    // Brings an existing RalraTiaActivity to the front rather than stacking a new one.
    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // The activity receives the identifier built in onStartJob under the extra "notified_booking".
    intent.putExtra("notified_booking", bookingIdentifier);
    // The int-cast bookingId is both the request code here and the notification id below. A later
    // alert for the same booking therefore replaces the earlier one, and FLAG_UPDATE_CURRENT
    // refreshes the extras of an existing PendingIntent with that code.
    PendingIntent
            pendingIntent =
            PendingIntent.getActivity(this, (int) bookingId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    // The vibration pattern alternates off and on times in milliseconds: no delay, 5000 on, 1000
    // off, 5000 on, 1000 off.
    final Notification
            bookingNotification =
            new NotificationCompat.Builder(this).setSmallIcon(R.drawable.tray_icon).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon)).setContentTitle(
                    getString(R.string.app_name)).setContentText(
                    getString(R.string.vehicle_arriving_notification)).setLights(Color.BLUE, 500, 500).setVibrate(new long[]{0, 5 * 1000, 1000, 5 * 1000, 1000}).setAutoCancel(true).setContentIntent(
                    pendingIntent).setPriority(NotificationCompat.PRIORITY_MAX).setSound(defaultSoundUri).setGroup("1")
                    .setGroupSummary(true)
                    .setOnlyAlertOnce(false)
                    .build();

    // Adds the default-lights flag on top of the blue light set on the builder.
    bookingNotification.defaults |= Notification.DEFAULT_LIGHTS;
    nm.notify((int) bookingId, bookingNotification);
  }


  @Override
  public boolean onStopJob(final JobParameters job) {
    // Returning false tells the dispatcher not to retry a job that the system stopped.
    cancel();
    return false;
  }

  private void cancel() {
    if (vehicleLocationMonitor != null) {
      vehicleLocationMonitor.cancelTasks();
    }

  }
}
