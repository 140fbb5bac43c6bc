/*
 * Part of the stand-in booking server (see StubServer): its bookkeeping, in memory. Bookings get
 * ids and a vehicle of their fleet, and run through Created, Booked (the vehicle drives to the
 * pickup), Engaged and Complete, one stage per step of the clock (system property
 * stubserver.stepMillis, default 15 s); every change is queued in the inbox of each phone that
 * watches the booking, and so are payment requests and results. The payment provider behind it
 * is a plain stand-in: an authorised payment is simply marked paid.
 */
package com.ralratia.stub.server;

import com.braromex.smartMove.common.ralratia.json.PAvailableVehiclesResponse;
import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PBookingStatus;
import com.braromex.smartMove.common.ralratia.json.PBookingStatusResponse;
import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.braromex.smartMove.common.ralratia.json.PFareEstimate;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.braromex.smartMove.common.ralratia.json.PFleetPaymentSupport;
import com.braromex.smartMove.common.ralratia.json.PGPSCoordinates;
import com.braromex.smartMove.common.ralratia.json.PPaymentAuthorisationResponse;
import com.braromex.smartMove.common.ralratia.json.PPaymentChargeStatusResponse;
import com.braromex.smartMove.common.ralratia.json.PRatingResponse;
import com.braromex.smartMove.common.ralratia.json.PResponse;
import com.braromex.smartMove.common.ralratia.json.PVehicleLocation;
import com.braromex.smartMove.common.ralratia.json.RCancelBookingRequest;
import com.braromex.smartMove.common.ralratia.json.RCancelBookingResponse;
import com.braromex.smartMove.common.ralratia.json.RExternalBookingStatus;
import com.braromex.smartMove.common.ralratia.json.RLinkBookingResponse;
import com.braromex.smartMove.common.ralratia.json.RNewBookingRequest;
import com.braromex.smartMove.common.ralratia.json.RNewBookingResponse;
import com.braromex.smartMove.common.ralratia.json.RPaymentAuthorisedRequest;
import com.braromex.smartMove.common.ralratia.json.RPaymentAuthorisedResponse;
import com.braromex.smartMove.common.ralratia.json.RResponse;
import com.braromex.smartMove.common.ralratia.json.RSetCreditCardDetailsRequest;
import com.braromex.smartMove.common.ralratia.json.RSetCreditCardDetailsResponse;
import com.braromex.smartMove.common.ralratia.json.RSetUserSettingsRequest;
import com.braromex.smartMove.common.ralratia.json.RSetUserSettingsResponse;
import com.braromex.smartMove.common.ralratia.model.BookingEligibility;
import com.braromex.smartMove.common.ralratia.payments.AuthorisationType;
import com.braromex.smartMove.common.ralratia.payments.PaymentProviderName;
import com.braromex.smartMove.common.ralratia.payments.StripePaymentDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Bookings {
    private static final String[] STAGES = {"Created", "Booked", "Booked", "Booked", "Engaged", "Engaged", "Complete"};

    /** One booking as the server keeps it. */
    static class Trip {
        int id;
        PFleet fleet;
        PBooking booking;
        PVehicleLocation vehicle;
        int fare;
        long created;
        long start;
        boolean cancelled;
        String code;
        JSONObject payment;
        Map<String, String> rating;
        final Set<String> watchers = new LinkedHashSet<>();
        final Map<String, String> lastQueued = new HashMap<>();
    }

    private final StubData data;
    private final long step = Long.getLong("stubserver.stepMillis", 15000);
    private final Map<Integer, Trip> trips = new HashMap<>();
    private final Map<String, List<JSONObject>> inbox = new HashMap<>();
    private final Map<String, List<PCreditCardDetails>> cards = new HashMap<>();
    private final Map<String, JSONObject> userSettings = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private int nextBookingId = 1000;
    private long nextMessageId = 1;

    Bookings(StubData data) {
        this.data = data;
    }

    synchronized Trip trip(int bookingId) throws StubServer.Failure {
        Trip trip = trips.get(bookingId);
        if (trip == null) {
            throw new StubServer.Failure(404, "Unknown booking " + bookingId);
        }
        return trip;
    }

    /** Keeps the user's settings and answers with the cards registered for the phone. */
    synchronized JSONObject userSettings(JSONObject json) throws JSONException {
        RSetUserSettingsRequest request = new RSetUserSettingsRequest();
        request.readObject(json);
        userSettings.put(request.getPhoneId(), json);
        RSetUserSettingsResponse response = new RSetUserSettingsResponse();
        response.setMessageCode(0);
        response.setPhoneNumberVerified(true);
        response.setCreditCardDetailsArray(new ArrayList<>(cardsOf(request.getPhoneId())));
        return write(response);
    }

    /**
     * The server's fleets (or the one asked for), each with its fare estimate, payment support and
     * whether it can take the booking's pickup, passengers and time.
     */
    synchronized JSONArray candidates(JSONObject json) throws JSONException {
        PBooking booking = new PBooking();
        booking.readObject(json.getJSONObject("booking"));
        int fleetId = json.optInt("fleetId");
        PGPSCoordinates pickup = booking.getPickup().getGpsCoordinates();
        JSONArray array = new JSONArray();
        List<PFleet> serving = data.fleetsAt(pickup.getLatitude(), pickup.getLongitude());
        for (PFleet fleet : data.fleets) {
            if (fleetId > 0 && fleet.getFleetId() != fleetId) {
                continue;
            }
            BookingEligibility eligibility = BookingEligibility.ValidBooking;
            if (!serving.contains(fleet)) {
                eligibility = BookingEligibility.PickupLocationNotServicedByFleet;
            } else if (booking.getPassengerCount() > fleet.getPassengerLimit()) {
                eligibility = BookingEligibility.PassengerNumberExceedsSupportedPassengers;
            } else if (!data.hasVehicleTypes(fleet.getFleetId(), booking.getAttributes())) {
                eligibility = BookingEligibility.VehicleTypeNotSupported;
            } else if (booking.getPickupTime() != 0 && booking.getPickupTime() < System.currentTimeMillis() - 5 * 60000) {
                eligibility = BookingEligibility.BookingTimeNotSupported;
            }
            PFareEstimate fare = new PFareEstimate();
            fare.setFareEstimate(data.fare(fleet.getFleetId(), booking));
            PFleetCandidate candidate = new PFleetCandidate();
            candidate.setFleet(fleet);
            candidate.setFareEstimate(fare);
            if (data.fleetExtras.get(fleet.getFleetId()).optBoolean("payments")) {
                PFleetPaymentSupport payment = new PFleetPaymentSupport();
                payment.setPaymentProvider(PaymentProviderName.Stripe);
                payment.setTest(true);
                payment.setProcessingFeePercent("0");
                payment.setPaymentProviderPlatformCode("AU");
                payment.setRequiresValidCustomerEmail(false);
                candidate.setPaymentSupport(payment);
            }
            candidate.setBookingEligibilityCode(eligibility.getCode());
            JSONObject item = new JSONObject();
            candidate.writeObject(item);
            array.put(item);
        }
        return array;
    }

    /**
     * Takes a booking for a fleet: gives it an id and the fleet's nearest free vehicle; a booking
     * with the update id of a known one replaces that one.
     */
    synchronized JSONObject create(JSONObject json) throws JSONException {
        RNewBookingRequest request = new RNewBookingRequest();
        request.readObject(json);
        RNewBookingResponse response = new RNewBookingResponse();
        PFleet fleet = data.fleet(request.getFleetId());
        PBooking booking = request.getBooking();
        if (fleet == null || booking.getPickup() == null) {
            response.setMessageCode(1);
            response.setErrorMessage(fleet == null ? "Unknown fleet" : "No pickup");
            return write(response);
        }
        Trip updated = trips.get(booking.getBookingUpdateId());
        if (updated != null) {
            // An update (as a phone linking the booking sends) keeps the booking's id and vehicle.
            updated.booking = booking;
            updated.watchers.add(request.getPhoneId());
            response.setMessageCode(0);
            response.setBookingId(updated.id);
            return write(response);
        }
        PGPSCoordinates pickup = booking.getPickup().getGpsCoordinates();
        Trip trip = new Trip();
        trip.id = nextBookingId++;
        trip.fleet = fleet;
        trip.booking = booking;
        trip.fare = data.fare(fleet.getFleetId(), booking);
        trip.created = System.currentTimeMillis();
        trip.start = Math.max(trip.created, booking.getPickupTime() - 3 * step);
        trip.watchers.add(request.getPhoneId());
        double best = Double.MAX_VALUE;
        for (PVehicleLocation vehicle : data.vehicles) {
            double metres = StubData.metres(pickup.getLatitude(), pickup.getLongitude(),
                    vehicle.getVehicleLatitude(), vehicle.getVehicleLongitude());
            if (vehicle.getFleetId() == fleet.getFleetId() && metres < best && !busy(vehicle)) {
                best = metres;
                trip.vehicle = vehicle;
            }
        }
        trips.put(trip.id, trip);
        response.setMessageCode(0);
        response.setBookingId(trip.id);
        return write(response);
    }

    synchronized JSONObject cancel(JSONObject json, boolean refused) throws JSONException, StubServer.Failure {
        RCancelBookingRequest request = new RCancelBookingRequest();
        request.readObject(json);
        Trip trip = trip(request.getBookingId());
        String stage = stage(trip);
        RCancelBookingResponse response = new RCancelBookingResponse();
        response.setMessageCode(0);
        if (refused || stage.equals("Engaged") || stage.equals("Complete")) {
            response.setErrorMessage(refused ? "The fleet keeps the booking" : "The booking is " + stage);
        } else {
            trip.cancelled = true;
            response.setCancelled(true);
        }
        return write(response);
    }

    synchronized JSONObject status(int bookingId) throws JSONException, StubServer.Failure {
        Trip trip = trip(bookingId);
        RExternalBookingStatus status = new RExternalBookingStatus();
        status.setBookingStatus(bookingStatus(trip));
        String stage = stage(trip);
        if (trip.vehicle != null && (stage.equals("Booked") || stage.equals("Engaged"))) {
            status.setVehicleLocation(position(trip));
        }
        JSONObject json = new JSONObject();
        status.writeObject(json);
        return json;
    }

    /** Vehicles within the radius (metres) with seats for the passengers, of the fleet if given. */
    synchronized JSONObject vehicles(StubServer.Call call) throws JSONException {
        double lat = call.doubleParam("lat", 0);
        double lon = call.doubleParam("lon", 0);
        int fleetId = call.intParam("requestedFleetId", 0);
        PAvailableVehiclesResponse response = new PAvailableVehiclesResponse();
        response.getHeader().setReturnValue("OK");
        for (PVehicleLocation vehicle : data.vehicles) {
            PVehicleLocation now = vehicle;
            for (Trip trip : trips.values()) {
                if (trip.vehicle == vehicle && busy(vehicle)) {
                    now = position(trip);
                }
            }
            if ((fleetId == 0 || vehicle.getFleetId() == fleetId)
                    && data.vehicleExtras.get(vehicle.getVehicleId()).optInt("seats") >= call.intParam("pass", 1)
                    && StubData.metres(lat, lon, now.getVehicleLatitude(), now.getVehicleLongitude()) <= call.doubleParam("radius", 5000)) {
                response.getAvailableVehicles().getVehicleLocations().add(now);
            }
        }
        JSONObject json = new JSONObject();
        response.writeObject(json);
        return json;
    }

    /** A share code: the server id, then the booking id in base 36. */
    synchronized String shareCode(int bookingId) throws StubServer.Failure {
        Trip trip = trip(bookingId);
        trip.code = data.serverId + Integer.toString(trip.id, 36).toUpperCase();
        return trip.code;
    }

    /**
     * Links the phone to the booking with the code, so it gets that booking's messages too; an
     * unknown code is not found.
     */
    synchronized JSONObject link(String code, String phoneId) throws JSONException, StubServer.Failure {
        RLinkBookingResponse response = new RLinkBookingResponse();
        Trip trip = byCode(code);
        if (trip == null) {
            throw new StubServer.Failure(404, "Unknown code");
        }
        trip.watchers.add(phoneId);
        response.setMessageCode(0);
        response.setBookingId(trip.id);
        response.setFleetId(trip.fleet.getFleetId());
        response.setServerId(data.serverId);
        response.setFleetName(trip.fleet.getName());
        response.setFleetPhoneNumber(trip.fleet.getPhoneNumber());
        response.setFleetTimezone(trip.fleet.getTimeZone());
        response.setBooking(trip.booking);
        JSONObject json = write(response);
        return json.put("booking", StubData.raw(trip.booking));
    }

    synchronized String track(String code) throws StubServer.Failure {
        Trip trip = byCode(code);
        if (trip == null) {
            throw new StubServer.Failure(404, "Unknown code");
        }
        return trip.fleet.getName() + " booking " + trip.id + ": " + stage(trip);
    }

    /**
     * Queues what changed since the last call, then answers with every message not yet acknowledged.
     * The driver asks for payment once the phone has been told that the trip is complete.
     */
    synchronized JSONArray unread(String phoneId) throws JSONException {
        for (Trip trip : trips.values()) {
            if (!trip.watchers.contains(phoneId)) {
                continue;
            }
            String stage = stage(trip);
            String told = trip.lastQueued.get(phoneId);
            if (!stage.equals(trip.lastQueued.put(phoneId, stage))) {
                PBookingStatusResponse message = new PBookingStatusResponse();
                message.setBookingStatus(bookingStatus(trip));
                queue(phoneId, message);
            }
            if ("Complete".equals(told) && trip.payment == null && !cardsOf(phoneId).isEmpty()
                    && data.fleetExtras.get(trip.fleet.getFleetId()).optBoolean("payments")) {
                requestPayment(trip, phoneId);
            }
        }
        JSONArray array = new JSONArray();
        for (JSONObject message : inbox.getOrDefault(phoneId, new ArrayList<>())) {
            array.put(message);
        }
        return array;
    }

    synchronized String ack(String phoneId, long serverMessageId) {
        return Boolean.toString(inbox.getOrDefault(phoneId, new ArrayList<>())
                .removeIf(message -> message.optLong("serverMessageId") == serverMessageId));
    }

    /** Verified when the booking is known and complete; the rating is kept with it. */
    synchronized JSONObject rate(StubServer.Call call) throws JSONException {
        Trip trip = trips.get(call.intParam("bookingId", 0));
        PRatingResponse response = new PRatingResponse();
        response.getHeader().setReturnValue("OK");
        response.setVerified(trip != null && stage(trip).equals("Complete"));
        if (trip == null) {
            response.setErrorMessage("Unknown booking");
        } else {
            trip.rating = new HashMap<>(call.params);
        }
        JSONObject json = new JSONObject();
        response.writeObject(json);
        return json;
    }

    /** Keeps the card for the phone, giving it an id, fingerprint and customer id. */
    synchronized JSONObject registerCard(JSONObject json) throws JSONException {
        RSetCreditCardDetailsRequest request = new RSetCreditCardDetailsRequest();
        request.readObject(json);
        PCreditCardDetails card = request.getCreditCardDetails();
        RSetCreditCardDetailsResponse response = new RSetCreditCardDetailsResponse();
        response.setMessageCode(0);
        response.setPhoneNumberVerified(true);
        response.setCardUpdated(card != null);
        if (card != null) {
            if (card.getFingerprint() == null || card.getFingerprint().isEmpty()) {
                // When the request carries no fingerprint, one is made here from a hash of the
                // brand and last four digits. Stripe derives a card's fingerprint from the full
                // card number, so here two cards of one brand with the same last four digits get
                // one fingerprint, and the later one replaces the earlier.
                card.setFingerprint(Integer.toHexString((card.getBrand() + card.getLast4()).hashCode()));
            }
            // The card id is built from the fingerprint and the customer id from the phone id, so
            // both repeat for the same card and phone. Stripe gives card and customer objects ids
            // of its own making.
            card.setId("card_" + card.getFingerprint());
            card.setPaymentProviderCustomerId("cus_" + request.getPhoneId());
            List<PCreditCardDetails> list = cardsOf(request.getPhoneId());
            list.removeIf(old -> old.getFingerprint().equals(card.getFingerprint()));
            list.add(card);
            response.setCreditCardDetails(card);
        } else {
            response.setCardUpdatedErrorMessage("No card details");
        }
        return write(response);
    }

    /** Takes the user's answer to a payment request; an authorised payment is charged at once unless pending. */
    synchronized JSONObject authorise(JSONObject json, boolean chargePending) throws JSONException {
        RPaymentAuthorisedRequest request = new RPaymentAuthorisedRequest();
        request.readObject(json);
        Trip trip = trips.get(request.getPaymentDetails().getBookingId());
        RPaymentAuthorisedResponse response = new RPaymentAuthorisedResponse();
        if (trip == null || trip.payment == null) {
            response.setMessageCode(1);
            response.setErrorMessage("No payment is waiting for this booking");
            return write(response);
        }
        boolean authorised = Boolean.TRUE.equals(request.getAuthorised());
        int tip = request.getTip() == null ? 0 : request.getTip().intValue();
        trip.payment.put("authorisation", (authorised ? AuthorisationType.InApp : AuthorisationType.Unchecked).name())
                .put("amountTip", tip);
        if (authorised && !chargePending) {
            // The charge id is made from the booking id and the charge always succeeds, whereas a
            // Stripe charge gets a generated id and can be declined.
            trip.payment.put("paid", true).put("amountTotal", trip.fare + tip).put("processingStatus", "Paid")
                    .put("chargeId", "ch_" + trip.id);
            queuePayment(trip, request.getPhoneId(), new PPaymentChargeStatusResponse());
        }
        response.setMessageCode(0);
        response.setPaymentDetails(payment(trip));
        return write(response);
    }

    /** The route from the pickup through the destinations, drawn in the path colour. */
    synchronized byte[] staticMap(int bookingId, String pathColour) throws StubServer.Failure {
        Trip trip = trip(bookingId);
        List<double[]> path = new ArrayList<>();
        path.add(point(trip.booking.getPickup().getGpsCoordinates()));
        trip.booking.getDestinations().forEach(destination -> path.add(point(destination.getGpsCoordinates())));
        // "#RRGGBB", or Google's "0xRRGGBB[AA]"; the app sends "0x" + AARRGGBB + "ff".
        String hex = pathColour.replace("#", "").replace("0x", "");
        int start = Math.max(0, hex.length() - 8);
        return StubData.image(Integer.parseInt(hex.substring(start, start + 6), 16), path.toArray(new double[0][]));
    }

    /** The server message ids of the phone's messages not yet acknowledged. */
    synchronized List<Long> unacknowledged(String phoneId) {
        List<Long> ids = new ArrayList<>();
        inbox.getOrDefault(phoneId, new ArrayList<>()).forEach(message -> ids.add(message.optLong("serverMessageId")));
        return ids;
    }

    synchronized String log(String body) {
        logs.add(body);
        return "OK";
    }

    synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    private List<PCreditCardDetails> cardsOf(String phoneId) {
        return cards.computeIfAbsent(phoneId, key -> new ArrayList<>());
    }

    private Trip byCode(String code) {
        for (Trip trip : trips.values()) {
            if (code.equalsIgnoreCase(trip.code)) {
                return trip;
            }
        }
        return null;
    }

    private boolean busy(PVehicleLocation vehicle) {
        for (Trip trip : trips.values()) {
            String stage = stage(trip);
            if (trip.vehicle == vehicle && (stage.equals("Booked") || stage.equals("Engaged"))) {
                return true;
            }
        }
        return false;
    }

    /** The stage the clock has reached: one stage of STAGES per step from the start. */
    private String stage(Trip trip) {
        if (trip.cancelled) {
            return "Cancelled";
        }
        long steps = (System.currentTimeMillis() - trip.start) / step;
        return STAGES[(int) Math.max(0, Math.min(STAGES.length - 1, steps))];
    }

    private PBookingStatus bookingStatus(Trip trip) {
        PBookingStatus status = new PBookingStatus();
        status.setBookingId(trip.id);
        status.setFleetId(trip.fleet.getFleetId());
        status.setServerId(data.serverId);
        status.setStatus(stage(trip));
        return status;
    }

    /**
     * Where the trip's vehicle is: driving to the pickup while Booked, to the first destination
     * while Engaged, moving a straight line at an even pace.
     */
    private PVehicleLocation position(Trip trip) {
        double progress = (System.currentTimeMillis() - trip.start) / (double) step;
        double[] from = {trip.vehicle.getVehicleLatitude(), trip.vehicle.getVehicleLongitude()};
        double[] to = point(trip.booking.getPickup().getGpsCoordinates());
        double fraction = (progress - 1) / 2.5;
        if (progress >= 4) {
            from = to;
            to = trip.booking.getDestinations().isEmpty() ? to : point(trip.booking.getDestinations().get(0).getGpsCoordinates());
            fraction = (progress - 4) / 2;
        }
        fraction = Math.max(0, Math.min(1, fraction));
        PVehicleLocation location = new PVehicleLocation();
        location.setFleetId(trip.fleet.getFleetId());
        location.setServerId(data.serverId);
        location.setBookingId(trip.id);
        location.setVehicleId(trip.vehicle.getVehicleId());
        location.setVehicleDescription(trip.vehicle.getVehicleDescription());
        location.setVehicleIdentifier(trip.vehicle.getVehicleIdentifier());
        location.setVehicleLatitude((float) (from[0] + (to[0] - from[0]) * fraction));
        location.setVehicleLongitude((float) (from[1] + (to[1] - from[1]) * fraction));
        location.setVehicleSpeedKph(fraction > 0 && fraction < 1 ? (float) (StubData.SPEED * 3.6) : 0);
        return location;
    }

    private static double[] point(PGPSCoordinates coordinates) {
        return new double[]{coordinates.getLatitude(), coordinates.getLongitude()};
    }

    /** Asks the phone to authorise the fare of a completed trip, with the phone's last card. */
    private void requestPayment(Trip trip, String phoneId) throws JSONException {
        PCreditCardDetails card = cardsOf(phoneId).get(cardsOf(phoneId).size() - 1);
        trip.payment = new JSONObject()
                .put("paymentProvider", PaymentProviderName.Stripe.name())
                .put("paymentProviderPlatformCode", "AU")
                .put("productionServerId", data.serverId)
                .put("fleetId", trip.fleet.getFleetId())
                .put("bookingId", trip.id)
                .put("vehicleId", trip.vehicle == null ? 0 : trip.vehicle.getVehicleId())
                .put("requestedFeePercent", "0")
                .put("maxFeePercent", "0")
                .put("taxRate", "0.1")
                .put("stripeRates", new JSONObject().put("r", new JSONArray()))
                .put("amountFare", trip.fare)
                .put("currency", "AUD")
                .put("description", trip.fleet.getName() + " booking " + trip.id)
                .put("statementDescriptor", trip.fleet.getName())
                .put("test", true)
                .put("last4", card.getLast4())
                .put("brand", card.getBrand())
                .put("customerId", card.getPaymentProviderCustomerId())
                .put("authorisation", AuthorisationType.Unchecked.name())
                .put("dateCreated", System.currentTimeMillis());
        queuePayment(trip, phoneId, new PPaymentAuthorisationResponse());
    }

    /** Fills a payment request or charge status message from the trip's payment and queues it. */
    private void queuePayment(Trip trip, String phoneId, PResponse message) throws JSONException {
        JSONObject details = new JSONObject();
        payment(trip).writeObject(details);
        long now = System.currentTimeMillis();
        message.readObject(new JSONObject()
                .put("responseType", message.getHeader().getResponseType())
                .put("returnValue", "OK")
                .put("message", "")
                .put("requestTime", now)
                .put("expiryTime", now + 30 * 60000)
                .put("paymentDetails", details)
                .put("fleetName", trip.fleet.getName())
                .put("fleetCompanyNumber", trip.fleet.getPhoneNumber())
                .put("bookingRequestedTime", trip.created)
                .put("pickupStreet", trip.booking.getPickup().getText())
                .put("pickupSuburb", "")
                .put("vehicleRego", trip.vehicle == null ? "" : trip.vehicle.getVehicleIdentifier())
                .put("driverName", trip.vehicle == null ? "" : "Driver " + trip.vehicle.getVehicleId()));
        queue(phoneId, message);
    }

    private static StripePaymentDetails payment(Trip trip) throws JSONException {
        StripePaymentDetails details = new StripePaymentDetails();
        details.readObject(trip.payment);
        return details;
    }

    synchronized void queue(String phoneId, PResponse message) throws JSONException {
        message.getHeader().setReturnValue("OK");
        message.getHeader().setMessageTime(System.currentTimeMillis());
        message.getHeader().setMessageId(nextMessageId);
        message.getHeader().setServerMessageId(nextMessageId++);
        message.getHeader().setServerID(data.serverId);
        message.getHeader().setAcknowledgementRequired(true);
        JSONObject json = new JSONObject();
        message.writeObject(json);
        inbox.computeIfAbsent(phoneId, key -> new ArrayList<>()).add(json);
    }

    private static JSONObject write(RResponse response) throws JSONException {
        JSONObject json = new JSONObject();
        response.writeObject(json);
        return json;
    }
}
