/*
 * Builds the list of map points for a route between two coordinates by querying a directions
 * endpoint and parsing its JSON reply. getPoints sends the request through doRequest and hands the
 * parsed object to parseRoute. parseRoute picks parseGoogleRoute when the reply has a "routes"
 * array and parseCustomRoute otherwise. Both parsers emit points as "lat"/"lng" string maps, which
 * getPoints turns back into LatLng values, and encoded polylines in either format are expanded by
 * decodePoly. When the request yields nothing, or an IOException, JSONException or
 * RalraTiaException is raised, the caller gets the straight line [origin, end].
 */
package com.ralratia.lib.location;

import com.google.android.gms.maps.model.LatLng;
import com.ralratia.lib.RalraTiaException;
import com.ralratia.lib.async.HttpRequester;
import com.ralratia.lib.async.HttpRequesterBuilderException;
import com.ralratia.lib.async.HttpRequesterException;
import com.ralratia.lib.async.NetworkLayerAbstract;
import com.ralratia.lib.core.directions.DirectionsInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Directions  {

    private final String url;
    private NetworkLayerAbstract network;
    private final String token;

    public Directions(String url, String token, NetworkLayerAbstract network) {
        this.url = url;
        this.token = token;
        this.network = network;
    }

    /**
     * The result always starts with origin. On a usable reply it is followed by every parsed point
     * of every route in order, and end is not added separately. A reply with no routes, or with an
     * empty custom path, therefore yields just [origin].
     */
    public List<LatLng> getPoints(LatLng origin, LatLng end, DirectionsInterface.Resolution resolution) {
        List<LatLng> result = new ArrayList<>();
        result.add(origin);

        try {
            String response = doRequest(origin, end);

            // doRequest returns null when the request could not be built or performed, so null and
            // empty replies share the fallback to end.
            if (response != null && !response.isEmpty()) {
                JSONObject jObject = new JSONObject(response);
                List<List<HashMap<String, String>>> routes = parseRoute(jObject, resolution);
                // The paths of all routes are appended one after another into a single flat list.
                for (int i = 0; i < routes.size(); i++) {
                    List<HashMap<String, String>> path = routes.get(i);
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);
                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        result.add(new LatLng(lat, lng));
                    }
                }
            } else {
                Timber.w("Error fetching route points");
                result.add(end);
            }
        } catch (IOException | JSONException | RalraTiaException e) {
            Timber.w("Error fetching route");
            result.add(end);
        }
        return result;
    }

    /**
     * Each coordinate is sent under two parameter names (start/from and end/to) with identical
     * values. Builder and requester failures are logged and become null. An IOException propagates
     * to getPoints, which falls back to the straight line.
     */
    private String doRequest(LatLng origin, LatLng end) throws IOException {
        try {
            HttpRequester requester = new HttpRequester.Builder(url)
                    .addParameter("token", token)
                    .addParameter("startLat", Double.toString(origin.latitude))
                    .addParameter("fromLat", Double.toString(origin.latitude))
                    .addParameter("startLon", Double.toString(origin.longitude))
                    .addParameter("fromLon", Double.toString(origin.longitude))
                    .addParameter("endLat", Double.toString(end.latitude))
                    .addParameter("toLat", Double.toString(end.latitude))
                    .addParameter("endLon", Double.toString(end.longitude))
                    .addParameter("toLon", Double.toString(end.longitude))
                    .build(network);
            return requester.getStringResponse();
        } catch (HttpRequesterException | HttpRequesterBuilderException e) {
            Timber.e(e, "Error performing directions request");
            return null;
        }
    }

    /**
     * Walks routes, then legs, then steps, and builds one path per route by concatenating the
     * points of all its steps. FINE decodes each step's encoded polyline. COARSE keeps two points
     * per step, its start_location and end_location. Any other resolution raises
     * RalraTiaException, and missing keys raise JSONException; getPoints catches both.
     */
    private static List<List<HashMap<String, String>>> parseGoogleRoute(JSONObject jObject, DirectionsInterface.Resolution resolution) throws JSONException, RalraTiaException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>() ;
        JSONArray jRoutes = jObject.getJSONArray("routes");
        for(int i=0;i<jRoutes.length();i++) {
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
            List<HashMap<String, String>> path = new ArrayList<>();
            for(int j=0;j<jLegs.length();j++) {
                JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
                for(int k=0;k<jSteps.length();k++) {
                    JSONObject step = jSteps.getJSONObject(k);
                    List<LatLng> points = new ArrayList<>();
                    switch(resolution) {
                        case FINE:
                            String polyline = (String)((JSONObject)step.get("polyline")).get("points");
                            points = decodePoly(polyline);
                            break;
                        case COARSE:
                            JSONObject start = step.getJSONObject("start_location");
                            JSONObject end = step.getJSONObject("end_location");
                            LatLng firstPoint = new LatLng(start.getDouble("lat"), start.getDouble("lng"));
                            LatLng secondPoint = new LatLng(end.getDouble("lat"), end.getDouble("lng"));
                            points = new ArrayList<>();
                            points.add(firstPoint);
                            points.add(secondPoint);
                            break;
                        default:
                            throw new RalraTiaException("Invalid resolution");
                    }

                    // Points are stored as decimal strings, which getPoints parses back with
                    // Double.parseDouble.
                    for(int l=0;l<points.size();l++){
                        HashMap<String, String> point = new HashMap<>();
                        point.put("lat", Double.toString(points.get(l).latitude));
                        point.put("lng", Double.toString(points.get(l).longitude));
                        path.add(point);
                    }
                }
            }
            routes.add(path);
        }

        return routes;
    }

    /**
     * Reads an optional "map" object holding "encodedPath". The resolution argument is not used,
     * so the full decoded path is returned. Without "map", or with an empty or absent encodedPath,
     * the single returned path is empty.
     */
    private static List<List<HashMap<String, String>>> parseCustomRoute(JSONObject jObject, DirectionsInterface.Resolution resolution) throws JSONException, RalraTiaException {
        List<HashMap<String, String>> points = new ArrayList<>();
        if(jObject.has("map")){
            List<LatLng> list = decodePoly(jObject.getJSONObject("map").optString("encodedPath", ""));
            for(int i=0;i<list.size();i++) {
                HashMap<String, String> point = new HashMap<>();
                point.put("lat", Double.toString(list.get(i).latitude));
                point.put("lng", Double.toString(list.get(i).longitude));
                points.add(point);
            }
        }
        // Wrapped as a one-element list so both formats have the same shape. The list is
        // immutable, so callers cannot add paths to it.
        return Collections.singletonList(points);
    }

    /**
     * Chooses the parser by whether a top-level "routes" key is present; anything else, including
     * an empty object, goes to parseCustomRoute.
     */
    public static List<List<HashMap<String, String>>> parseRoute(JSONObject jObject, DirectionsInterface.Resolution resolution) throws JSONException, RalraTiaException {
        return jObject.has("routes") ? parseGoogleRoute(jObject, resolution) : parseCustomRoute(jObject, resolution);
    }


    // Decodes an encoded polyline string into a list of points
    private static List<LatLng> decodePoly(String encoded) {

        List<LatLng> poly = new ArrayList<>();
        // Follows the encoded polyline format. Each value is a run of characters offset by 63,
        // each carrying 5 data bits with the lowest chunk first, and every chunk except the last
        // has 0x20 set. lat and lng accumulate deltas, so each point is relative to the one before
        // it.
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit holds the sign, and odd values are negated by inverting the shifted
            // value. Example: 'A' is 65, so b = 2, result = 2 and dlat = 1; '@' gives b = 1,
            // result = 1 and dlat = ~0 = -1.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Values are in units of 1e-5 degrees, so "A?" decodes to the single point (0.00001,
            // 0.0).
            LatLng p = new LatLng(((double) lat / 1E5),
                    ((double) lng / 1E5));
            poly.add(p);
        }

        return poly;
    }


}
