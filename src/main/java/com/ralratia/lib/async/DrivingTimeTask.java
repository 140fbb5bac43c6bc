package com.ralratia.lib.async;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.ralratia.lib.core.directions.DirectionsInterface;
import com.ralratia.lib.location.DriveTime;
import com.ralratia.lib.location.Eta;

/**
 * Asks for the driving time between two points off the main thread and gives the result to the
 * listener on the main thread. No result means an error.
 */
public class DrivingTimeTask extends AsyncTask<Void, Void, Eta> {

    private final LatLng from;
    private final LatLng to;
    private final DriveTime driveTime;
    private final DirectionsInterface.DriveTimeListener listener;

    public DrivingTimeTask(LatLng from, LatLng to, DriveTime driveTime, DirectionsInterface.DriveTimeListener listener) {
        this.from = from;
        this.to = to;
        this.driveTime = driveTime;
        this.listener = listener;
    }

    @Override
    protected Eta doInBackground(Void... params) {
        return driveTime.getDrivingTime(from, to);
    }

    @Override
    protected void onPostExecute(Eta eta) {
        if (eta == null) {
            listener.onError();
        } else {
            listener.driveTimeReceived(eta);
        }
    }
}
