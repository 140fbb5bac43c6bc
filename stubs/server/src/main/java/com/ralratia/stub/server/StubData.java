/*
 * Part of the stand-in booking server (see StubServer): the fleets, attributes, vehicles and
 * addresses it serves, read from the data file it ships (data.json beside this class), and the
 * distances, fares, routes and plain images it computes from coordinates.
 */
package com.ralratia.stub.server;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PGPSCoordinates;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressReference;
import com.braromex.smartMove.common.ralratia.json.addresses.PGoogleAddressReference;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.braromex.smartMove.common.ralratia.json.addresses.PSmartMoveDBAddressReference;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StubData {
    /** Average city driving speed, metres per second. */
    static final double SPEED = 8.0;

    final String currentVersion;
    final int minimumProtocolVersion;
    final int serverId;
    final List<PAttribute> attributes = new ArrayList<>();
    final List<PFleet> fleets = new ArrayList<>();
    /** Per fleet id: its service area (latitude, longitude, areaKm), tariff and payment support. */
    final Map<Integer, JSONObject> fleetExtras = new HashMap<>();
    final List<PVehicleLocation> vehicles = new ArrayList<>();
    /** Per vehicle id: seats and attribute ids. */
    final Map<Integer, JSONObject> vehicleExtras = new HashMap<>();
    final List<PPhoneAddress> addresses = new ArrayList<>();

    StubData() throws IOException, JSONException {
        JSONObject json;
        try (InputStream in = StubData.class.getResourceAsStream("data.json")) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        currentVersion = json.getString("currentVersion");
        minimumProtocolVersion = json.getInt("minimumProtocolVersion");
        serverId = json.getInt("serverId");
        JSONArray array = json.getJSONArray("attributes");
        for (int i = 0; i < array.length(); i++) {
            PAttribute attribute = new PAttribute();
            attribute.readObject(array.getJSONObject(i));
            attributes.add(attribute);
        }
        array = json.getJSONArray("fleets");
        for (int i = 0; i < array.length(); i++) {
            PFleet fleet = new PFleet();
            fleet.readObject(array.getJSONObject(i));
            fleets.add(fleet);
            fleetExtras.put(fleet.getFleetId(), array.getJSONObject(i));
        }
        array = json.getJSONArray("vehicles");
        for (int i = 0; i < array.length(); i++) {
            PVehicleLocation vehicle = new PVehicleLocation();
            vehicle.readObject(array.getJSONObject(i));
            vehicle.setServerId(serverId);
            vehicles.add(vehicle);
            vehicleExtras.put(vehicle.getVehicleId(), array.getJSONObject(i));
        }
        array = json.getJSONArray("addresses");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            PPhoneAddress address = new PPhoneAddress();
            address.setText(item.getString("text"));
            address.setGpsCoordinates(new PGPSCoordinates(item.getDouble("latitude"), item.getDouble("longitude")));
            address.setAddressReference(new PAddressReference(
                    new PSmartMoveDBAddressReference(true, "", item.getInt("placeId"), -1, serverId)));
            addresses.add(address);
        }
    }

    PFleet fleet(int fleetId) {
        for (PFleet fleet : fleets) {
            if (fleet.getFleetId() == fleetId) {
                return fleet;
            }
        }
        return null;
    }

    /** The fleets whose service area holds the point. */
    List<PFleet> fleetsAt(double lat, double lon) {
        List<PFleet> found = new ArrayList<>();
        for (PFleet fleet : fleets) {
            JSONObject area = fleetExtras.get(fleet.getFleetId());
            if (metres(lat, lon, area.optDouble("latitude"), area.optDouble("longitude")) <= area.optDouble("areaKm") * 1000) {
                found.add(fleet);
            }
        }
        return found;
    }

    PPhoneAddress address(int placeId) {
        for (PPhoneAddress address : addresses) {
            PSmartMoveDBAddressReference reference = address.getAddressReference().getSmartmoveDBAddressReference();
            if (reference.getGeoPlaceId() == placeId) {
                return address;
            }
        }
        return null;
    }

    /**
     * Whether the fleet has a vehicle of each vehicle type among the attribute ids; "Any" (0) and
     * attributes that are no vehicle type always pass.
     */
    boolean hasVehicleTypes(int fleetId, List<Integer> attributeIds) {
        for (PAttribute attribute : attributes) {
            if (attribute.isVehicleType() && attribute.getId() != 0 && attributeIds.contains(attribute.getId())
                    && !fleetHas(fleetId, attribute.getId())) {
                return false;
            }
        }
        return true;
    }

    /** Whether a vehicle of the fleet has the attribute. */
    private boolean fleetHas(int fleetId, int attributeId) {
        for (PVehicleLocation vehicle : vehicles) {
            JSONArray ids = vehicleExtras.get(vehicle.getVehicleId()).optJSONArray("attributes");
            for (int i = 0; vehicle.getFleetId() == fleetId && ids != null && i < ids.length(); i++) {
                if (ids.optInt(i) == attributeId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The street address of a known address as Google gives it: its text after the place name, with
     * the house number given in place of its own (none for null), at its coordinates. The reference
     * is the known address's place id, with the street and area but no street prefix.
     */
    static PPhoneAddress googleStreet(PPhoneAddress known, String number) {
        String street = known.getText().substring(known.getText().indexOf(", ") + 2).replaceFirst("^\\d+\\S* ", "");
        int comma = street.indexOf(", ");
        PPhoneAddress address = new PPhoneAddress();
        address.setText(number == null ? street : number + " " + street);
        address.setGpsCoordinates(known.getGpsCoordinates());
        address.setAddressReference(new PAddressReference(new PGoogleAddressReference(
                Integer.toString(known.getAddressReference().getSmartmoveDBAddressReference().getGeoPlaceId()),
                false, null, null, street.substring(0, comma), street.substring(comma + 2), null)));
        return address;
    }

    /** Addresses within radius metres of the point, nearest first; all of them for a NaN point. */
    List<PPhoneAddress> addressesNear(double lat, double lon, double radius) {
        List<PPhoneAddress> found = new ArrayList<>();
        for (PPhoneAddress address : addresses) {
            if (Double.isNaN(lat) || metres(lat, lon, address) <= radius) {
                found.add(address);
            }
        }
        if (!Double.isNaN(lat)) {
            found.sort(Comparator.comparingDouble(address -> metres(lat, lon, address)));
        }
        return found;
    }

    /** Fare in cents: the fleet's flag fall plus its rate per km along the route to the first destination. */
    int fare(int fleetId, PBooking booking) {
        JSONObject tariff = fleetExtras.get(fleetId);
        double km = 0;
        if (!booking.getDestinations().isEmpty()) {
            PGPSCoordinates from = booking.getPickup().getGpsCoordinates();
            PGPSCoordinates to = booking.getDestinations().get(0).getGpsCoordinates();
            km = road(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude()) / 1000;
        }
        return (int) Math.round(tariff.optInt("flagfall") + tariff.optInt("perKm") * km);
    }

    static double metres(double lat, double lon, PPhoneAddress address) {
        return metres(lat, lon, address.getGpsCoordinates().getLatitude(), address.getGpsCoordinates().getLongitude());
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Along the streets: the route first runs north or south, then east or west. */
    static double road(double lat1, double lon1, double lat2, double lon2) {
        return metres(lat1, lon1, lat2, lon1) + metres(lat2, lon1, lat2, lon2);
    }

    static JSONObject distance(double lat1, double lon1, double lat2, double lon2) throws JSONException {
        double metres = road(lat1, lon1, lat2, lon2);
        return new JSONObject().put("distanceMetres", (int) Math.round(metres))
                .put("durationSeconds", (int) Math.round(metres / SPEED));
    }

    /** A route in the Google directions form: one leg of two steps, through the corner. */
    static JSONObject directions(double lat1, double lon1, double lat2, double lon2) throws JSONException {
        double[][] points = {{lat1, lon1}, {lat2, lon1}, {lat2, lon2}};
        JSONArray steps = new JSONArray();
        for (int i = 0; i < 2; i++) {
            double[] from = points[i];
            double[] to = points[i + 1];
            steps.put(new JSONObject()
                    .put("start_location", new JSONObject().put("lat", from[0]).put("lng", from[1]))
                    .put("end_location", new JSONObject().put("lat", to[0]).put("lng", to[1]))
                    .put("polyline", new JSONObject().put("points", polyline(from, to)))
                    .put("distance", new JSONObject().put("value", Math.round(metres(from[0], from[1], to[0], to[1])))));
        }
        JSONObject leg = distance(lat1, lon1, lat2, lon2).put("steps", steps);
        return new JSONObject().put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
    }

    /** Google's encoded polyline format. */
    static String polyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lon = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lon - lastLon}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }

    /** The address in the form the app reads with readRawObject. */
    static JSONObject raw(PPhoneAddress address) throws JSONException {
        JSONObject reference = new JSONObject();
        address.getAddressReference().writeObject(reference);
        JSONObject gps = new JSONObject();
        address.getGpsCoordinates().writeObject(gps);
        return new JSONObject().put("addressReference", reference).put("text", address.getText()).put("gpsCoordinates", gps);
    }

    /** The booking in the form the app reads with readObject(json, true). */
    static JSONObject raw(PBooking booking) throws JSONException {
        JSONObject json = new JSONObject();
        booking.writeObject(json);
        json.put("pickup", raw(booking.getPickup()));
        JSONArray destinations = new JSONArray();
        for (PPhoneAddress destination : booking.getDestinations()) {
            destinations.put(raw(destination));
        }
        return json.put("destinations", destinations);
    }

    /**
     * A plain 300 x 300 PNG in the given colour; with a path (latitude, longitude pairs), a light
     * map with the path drawn across it in the colour.
     */
    static byte[] image(int rgb, double[][] path) {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(path == null ? new Color(rgb) : new Color(0xeeeeee));
        g.fillRect(0, 0, 300, 300);
        if (path != null) {
            double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
            for (double[] p : path) {
                minLat = Math.min(minLat, p[0]);
                maxLat = Math.max(maxLat, p[0]);
                minLon = Math.min(minLon, p[1]);
                maxLon = Math.max(maxLon, p[1]);
            }
            double scale = 260 / Math.max(1e-6, Math.max(maxLat - minLat, maxLon - minLon));
            g.setColor(new Color(rgb));
            g.setStroke(new BasicStroke(6));
            for (int i = 1; i < path.length; i++) {
                g.drawLine((int) (20 + (path[i - 1][1] - minLon) * scale), (int) (280 - (path[i - 1][0] - minLat) * scale),
                        (int) (20 + (path[i][1] - minLon) * scale), (int) (280 - (path[i][0] - minLat) * scale));
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
