/*
 * Fetches driving duration and distance between two coordinates from an HTTP endpoint and caches
 * the last answer. getDrivingTime first checks both points with isValid. It returns the cached Eta
 * when unchanged reports the same pair as the last successful call. Otherwise it requests a new
 * Eta and stores it together with its start and end.
 */
package com.ralratia.lib.location;

import com.google.android.gms.maps.model.LatLng;
import com.ralratia.lib.async.HttpRequester;
import com.ralratia.lib.async.HttpRequesterBuilderException;
import com.ralratia.lib.async.HttpRequesterException;
import com.ralratia.lib.async.NetworkLayerAbstract;

import org.json.JSONObject;

import timber.log.Timber;

public class DriveTime {
    private String url;
    private NetworkLayerAbstract network;
    private Eta eta;
    private final String token;
    private LatLng start;
    private LatLng end;

    public DriveTime(String url, String token, NetworkLayerAbstract network) {
        this.url = url;
        this.token = token;
        this.network = network;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean unchanged(LatLng start, LatLng end) {
        // Uses exact LatLng equality, so a point moved by any amount triggers a new request.
        // Before the first success both cached points are null, so this returns false.
        return isValid(this.start) && isValid(this.end)  && this.start.equals(start) && this.end.equals(end);
    }

    /**
     * Synchronized because eta, start and end are read and written as one cache entry. A failure
     * returns null and leaves the previous entry intact.
     */
    public synchronized Eta getDrivingTime(LatLng start, LatLng end) {
        if(!(isValid(start) && isValid(end))) return null;

        if(unchanged(start, end) && this.eta != null){
            return this.eta;
        }

        HttpRequester requester;

        try {
            requester = new HttpRequester.Builder(url)
                    .addParameter("token", token)
                    .addParameter("fromLat", Double.toString(start.latitude))
                    .addParameter("fromLon", Double.toString(start.longitude))
                    .addParameter("toLat", Double.toString(end.latitude))
                    .addParameter("toLon", Double.toString(end.longitude))
                    .build(network);
            JSONObject response = requester.getObjectResponse();

            Integer durationSeconds;
            Integer distanceMetres;
            // A missing key becomes null in the Eta, while a present but non-numeric value becomes
            // 0 through optInt.
            if(response.has("durationSeconds")) {
                durationSeconds = response.optInt("durationSeconds");
            } else {
                durationSeconds = null;
            }
            if(response.has("distanceMetres")) {
                distanceMetres = response.optInt("distanceMetres");
            } else {
                distanceMetres = null;
            }

            this.eta = new Eta(durationSeconds, distanceMetres);
            this.start = start;
            this.end = end;
            return this.eta;
        } catch (HttpRequesterBuilderException | HttpRequesterException | IllegalArgumentException e) {
            Timber.e(e, "Error fetching driving time");
            return null;
        }
    }

    @SuppressWarnings("SimplifyBooleanReturn")
    private boolean isValid(LatLng location) {
        return !(location == null || Double.isNaN(location.longitude) || Double.isNaN(location.latitude));
    }
}
