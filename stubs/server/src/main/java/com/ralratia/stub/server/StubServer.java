/*
 * Stand-in for the booking server the app talks to. The maker's server is a dispatch server (it
 * commands the fleets' vehicles) and can't be had, so this small HTTPS server on loopback answers
 * every endpoint the app calls, with the project's own protocol classes, keeping its state in
 * memory (see Bookings) and its fleets, vehicles and addresses in a data file (see StubData).
 * Run it with main(port), or start(port)/stop() in-process from tests.
 */
package com.ralratia.stub.server;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PResponse;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.braromex.smartMove.common.ralratia.json.RAppSettings;
import com.braromex.smartMove.common.ralratia.json.RAppSettingsRequest;
import com.braromex.smartMove.common.ralratia.json.RAppSettingsResponse;
import com.braromex.smartMove.common.ralratia.json.RServerData;
import com.braromex.smartMove.common.ralratia.json.addresses.PGoogleAddressReference;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.braromex.smartMove.common.ralratia.json.addresses.PSmartMoveDBAddressReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    /** The port that R.string.app_settings_request_url names. */
    public static final int DEFAULT_PORT = 8443;
    /** Must equal R.string.server_request_token. */
    public static final String TOKEN = "stand-in-token";
    /** The key store (also the trust store of the JVMs that call this server). */
    public static final String KEY_STORE = "/stub-server.p12";
    public static final String KEY_STORE_PASSWORD = "stubserver";
    static final String REST_PATH = "/rest";

    private final StubData data;
    private final Bookings bookings;
    private HttpsServer server;
    private ExecutorService executor;
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private volatile Integer minimumProtocolVersion;
    private volatile String currentVersion;
    private volatile boolean appSettingsFailing;
    private volatile boolean cancelRefused;
    private volatile boolean chargePending;

    public StubServer() throws IOException, JSONException {
        data = new StubData();
        bookings = new Bookings(data);
    }

    /** Runs the server on the port given as the first argument (default 8443) until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StubServer().start(port);
        System.out.println("Stand-in booking server listening on https://localhost:" + port + REST_PATH);
    }

    /** Starts listening on the loopback interface; port 0 picks a free port. Returns the port. */
    public int start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Queues a message for the phone as the dispatch side sends it (a driver's booking message, a
     * fleet's notification, a cancel from the fleet), to be fetched from the unread messages.
     */
    public void queue(String phoneId, PResponse message) throws JSONException {
        bookings.queue(phoneId, message);
    }

    /** The server message ids of the phone's messages not yet acknowledged. */
    public List<Long> unacknowledged(String phoneId) {
        return bookings.unacknowledged(phoneId);
    }

    /** App settings hand out these versions instead of the data file's; null keeps the file's. */
    public void setVersions(Integer minimumProtocolVersion, String currentVersion) {
        this.minimumProtocolVersion = minimumProtocolVersion;
        this.currentVersion = currentVersion;
    }

    /** While failing, app settings are answered with a server error. */
    public void setAppSettingsFailing(boolean failing) {
        appSettingsFailing = failing;
    }

    /** While refused, a cancel is answered as the fleet keeping the booking: not cancelled. */
    public void setCancelRefused(boolean refused) {
        cancelRefused = refused;
    }

    /** While pending, the payment provider gives no answer: an authorised payment is not charged yet. */
    public void setChargePending(boolean pending) {
        chargePending = pending;
    }

    /** How many requests came in for a path (without the REST path). */
    public int requests(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    /** The bodies of the log uploads received, oldest first. */
    public List<String> logs() {
        return bookings.logs();
    }

    /** Moves a vehicle to a new position, as its fleet would report it; later requests see it there. */
    public void moveVehicle(int vehicleId, float latitude, float longitude) {
        synchronized (bookings) {
            for (PVehicleLocation vehicle : data.vehicles) {
                if (vehicle.getVehicleId() == vehicleId) {
                    vehicle.setVehicleLatitude(latitude);
                    vehicle.setVehicleLongitude(longitude);
                }
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServer.class.getResourceAsStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** What one exchange carries: its query parameters, body and host. */
    static class Call {
        final Map<String, String> params = new HashMap<>();
        String body;
        String host;

        String param(String name, String fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        int intParam(String name, int fallback) {
            return Integer.parseInt(param(name, Integer.toString(fallback)));
        }

        double doubleParam(String name, double fallback) {
            return Double.parseDouble(param(name, Double.toString(fallback)));
        }

        JSONObject json() throws JSONException {
            return new JSONObject(body);
        }
    }

    /** A reply with an HTTP status other than 200. */
    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        String type = "application/json; charset=utf-8";
        try {
            Call call = read(exchange);
            reply = route(exchange.getRequestURI().getPath(), call);
            if (reply instanceof byte[]) {
                type = "image/png";
            } else if (!(reply instanceof JSONObject || reply instanceof JSONArray)) {
                type = "text/plain; charset=utf-8";
            }
        } catch (Failure e) {
            status = e.status;
            reply = e.getMessage();
            type = "text/plain; charset=utf-8";
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = "Bad request: " + e;
            type = "text/plain; charset=utf-8";
        }
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Call read(HttpExchange exchange) throws IOException {
        Call call = new Call();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                call.params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        call.body = body.toString("UTF-8");
        call.host = exchange.getRequestHeaders().getFirst("Host");
        return call;
    }

    /** The booking-related paths drop the REST path; every path is taken with or without it. */
    private Object route(String path, Call call) throws Failure, JSONException {
        if (path.startsWith(REST_PATH + "/")) {
            path = path.substring(REST_PATH.length());
        }
        String token = call.params.get("token");
        if (token == null && call.body.startsWith("{")) {
            token = call.json().optString("token", null);
        }
        if (token != null && !TOKEN.equals(token)) {
            throw new Failure(403, "Unknown token");
        }
        requests.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
        switch (path) {
            case "/appSettings":
                if (appSettingsFailing) {
                    throw new Failure(500, "App settings unavailable");
                }
                return appSettings(call);
            case "/userSettings":
                return bookings.userSettings(call.json());
            case "/attributes":
                return attributes(call);
            case "/fleets/all":
                return fleets(data.fleets);
            case "/fleets/location":
                return fleets(data.fleetsAt(call.doubleParam("lat", 0), call.doubleParam("lon", 0)));
            case "/fleets/serviceable":
                return bookings.candidates(call.json());
            case "/fleetLogo":
                return StubData.image(call.intParam("id", 0) * 0x3a5f17, null);
            case "/vehicles":
                return bookings.vehicles(call);
            case "/address/complete":
                return addressCompletion(call);
            case "/address/lookup":
                return addressLookup(call);
            case "/address/resolve":
                return addressResolve(call);
            case "/address/resolve/google":
                return addressResolveGoogle(call);
            case "/booking/new":
                return bookings.create(call.json());
            case "/booking/cancel":
                return bookings.cancel(call.json(), cancelRefused);
            case "/booking/status":
                return bookings.status(call.intParam("bookingId", 0));
            case "/booking/details":
                return StubData.raw(bookings.trip(call.intParam("bookingId", 0)).booking);
            case "/booking/shareCode":
                return bookings.shareCode(call.intParam("bookingId", 0));
            case "/booking/link":
                return bookings.link(call.param("code", ""), call.param("phoneId", ""));
            case "/messages/unread":
                return bookings.unread(call.param("phoneId", ""));
            case "/messages/ack":
                return bookings.ack(call.param("phoneId", ""), Long.parseLong(call.param("serverMessageId", "0")));
            case "/rating":
                return bookings.rate(call);
            case "/card/register":
                return bookings.registerCard(call.json());
            case "/payment/authorise":
                return bookings.authorise(call.json(), chargePending);
            case "/directions":
                return StubData.directions(call.doubleParam("fromLat", 0), call.doubleParam("fromLon", 0),
                        call.doubleParam("toLat", 0), call.doubleParam("toLon", 0));
            case "/distance":
                return StubData.distance(call.doubleParam("fromLat", 0), call.doubleParam("fromLon", 0),
                        call.doubleParam("toLat", 0), call.doubleParam("toLon", 0));
            case "/staticMap":
                return bookings.staticMap(call.intParam("bookingId", 0), call.param("pathColour", "#3366cc"));
            case "/logs":
                return bookings.log(call.body);
            default:
                if (path.startsWith("/track/")) {
                    return bookings.track(path.substring("/track/".length()));
                }
                throw new Failure(404, "No such endpoint: " + path);
        }
    }

    /**
     * Every URL handed out is built from the host the request came in on. Branded apps (non-empty
     * appId) are given the fleet ids.
     */
    private JSONObject appSettings(Call call) throws JSONException {
        RAppSettingsRequest request = new RAppSettingsRequest();
        request.readObject(call.json());

        RServerData serverData = new RServerData();
        serverData.setServerUrl(call.host);
        serverData.setRestPath(REST_PATH);
        serverData.setServerId(data.serverId);

        RAppSettings settings = new RAppSettings();
        settings.setCurrentVersion(currentVersion != null ? currentVersion : data.currentVersion);
        settings.setAppstoreURL("https://" + call.host + "/store");
        settings.setLoggingServletURL("https://" + call.host + REST_PATH + "/logs");
        settings.setPaymentServletURL(call.host + REST_PATH);
        settings.setMinimumProtocolVersion(minimumProtocolVersion != null ? minimumProtocolVersion : data.minimumProtocolVersion);
        settings.setServerData(new ArrayList<>(Collections.singletonList(serverData)));
        settings.setEnvironment(request.getEnvironment());
        settings.setPhoneType(request.getPhoneType());
        if (!request.getAppId().isEmpty()) {
            for (PFleet fleet : data.fleets) {
                settings.getFleetIds().add(fleet.getFleetId());
            }
        }

        RAppSettingsResponse response = new RAppSettingsResponse();
        response.setMessageCode(0);
        response.setAppSettings(settings);
        JSONObject json = new JSONObject();
        response.writeObject(json);
        return json;
    }

    /** A fleet's own attributes when it has any, otherwise the global ones. */
    private JSONArray attributes(Call call) throws JSONException {
        List<PAttribute> attributes = data.attributes;
        PFleet fleet = data.fleet(call.intParam("fleetId", 0));
        if (fleet != null && !fleet.getVehicleAttributesCustomApp().isEmpty()) {
            attributes = fleet.getVehicleAttributesCustomApp();
        }
        JSONArray array = new JSONArray();
        for (PAttribute attribute : attributes) {
            JSONObject json = new JSONObject();
            attribute.writeObject(json);
            array.put(json);
        }
        return array;
    }

    private static JSONArray fleets(List<PFleet> fleets) throws JSONException {
        JSONArray array = new JSONArray();
        for (PFleet fleet : fleets) {
            JSONObject json = new JSONObject();
            fleet.writeObject(json);
            array.put(json);
        }
        return array;
    }

    /**
     * Addresses whose text holds the search text (ignoring case), nearest to the given point first
     * if one is given (the app's radius is a bias, as it names it, not a bound), at most maxCount.
     * A search text of a house number and the start of a known address's street address is also
     * offered as Google's street address with that number ("20 George Street, Sydney").
     */
    private JSONArray addressCompletion(Call call) throws JSONException {
        String text = call.param("searchText", "").toLowerCase();
        double lat = call.doubleParam("latitude", Double.NaN);
        double lon = call.doubleParam("longitude", Double.NaN);
        Matcher numbered = Pattern.compile("(\\d+\\S*)\\s+(\\S.*)").matcher(text);
        List<PPhoneAddress> found = new ArrayList<>();
        List<PPhoneAddress> streets = new ArrayList<>();
        for (PPhoneAddress address : data.addressesNear(lat, lon, Double.MAX_VALUE)) {
            if (address.getText().toLowerCase().contains(text)) {
                found.add(address);
            }
            if (numbered.matches() && StubData.googleStreet(address, null).getText().toLowerCase().startsWith(numbered.group(2))) {
                streets.add(StubData.googleStreet(address, numbered.group(1)));
            }
        }
        found.addAll(streets);
        JSONArray array = new JSONArray();
        for (PPhoneAddress address : found.subList(0, Math.min(found.size(), call.intParam("maxCount", 10)))) {
            JSONObject reference = new JSONObject();
            address.getAddressReference().writeObject(reference);
            array.put(new JSONObject().put("text", address.getText()).put("addressReference", reference));
        }
        return array;
    }

    /** The addresses within the radius in metres of the point, nearest first, at most max. */
    private JSONArray addressLookup(Call call) throws JSONException {
        List<PPhoneAddress> found = data.addressesNear(call.doubleParam("lat", 0), call.doubleParam("lon", 0),
                call.doubleParam("radius", 100));
        JSONArray array = new JSONArray();
        for (PPhoneAddress address : found.subList(0, Math.min(found.size(), call.intParam("max", 5)))) {
            array.put(StubData.raw(address));
        }
        return array;
    }

    /** Resolves an address reference (sent as the body) by its place id. */
    private JSONObject addressResolve(Call call) throws JSONException, Failure {
        PSmartMoveDBAddressReference reference = new PSmartMoveDBAddressReference();
        reference.readObject(call.json());
        PPhoneAddress address = data.address(reference.getGeoPlaceId());
        if (address == null) {
            throw new Failure(404, "Unknown address");
        }
        return StubData.raw(address);
    }

    /** Resolves a Google street address reference (sent as the body): the street address, without a number. */
    private JSONObject addressResolveGoogle(Call call) throws JSONException, Failure {
        PGoogleAddressReference reference = new PGoogleAddressReference();
        reference.readObject(call.json());
        PPhoneAddress address = data.address(Integer.parseInt(reference.getReference()));
        if (address == null) {
            throw new Failure(404, "Unknown address");
        }
        return StubData.raw(StubData.googleStreet(address, null));
    }
}
