package com.ralratia.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.braromex.smartMove.common.ralratia.json.PBooking;
import com.braromex.smartMove.common.ralratia.json.PBookingMessage;
import com.braromex.smartMove.common.ralratia.json.PBookingMessageResponse;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.google.firebase.auth.PhoneAuthProvider;
import com.ralratia.lib.bookingstore.BookingStore;
import com.ralratia.lib.core.auth.AuthenticationManagerInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.data.Booking;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.location.AddressClientInterface;
import com.ralratia.lib.ui.RalraTiaActivity;
import com.ralratia.lib.ui.login.LoginActivity;
import com.ralratia.lib.util.ScreenshotUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests' host does for the app, as a phone and its user would: waits for the app's
 * background requests, dismisses the missing-Play-services prompt, signs a user up, and starts
 * the app from its launcher.
 */
public final class TestHost {
    private TestHost() {
    }

    public static RalraTiaApp app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Lets the app's background requests finish (in real time) and runs what they post back. */
    public static void settle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dismissPlayServicesPrompt();
    }

    /** Runs a data store request and waits for its result; a data store error fails the test. */
    public static <T> T await(Consumer<DataStoreInterface.RequestListener<T>> request) {
        List<T> result = new ArrayList<>();
        request.accept(new DataStoreInterface.RequestListener<T>() {
            public void onComplete(T r) { result.add(r); }
            public void onException(DataStoreException e) { throw new AssertionError(e); }
        });
        settleUntil(() -> !result.isEmpty());
        return result.get(0);
    }

    /** Settles until the condition holds, for ten seconds at most. */
    public static void settleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            settle();
        }
    }

    /** The host has no Play services: the user dismisses the prompt that says so, and the app goes on. */
    public static void dismissPlayServicesPrompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Robolectric runs each test in one process, where statics stay set from earlier tests; a new
     * app process would read the old file booking store afresh, with no static map download under way.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(BookingStore.class, "singleton", null);
        ReflectionHelpers.setStaticField(ScreenshotUtil.class, "inProgressSet", new HashSet<String>());
        ReflectionHelpers.setStaticField(ScreenshotUtil.class, "waitingListeners", new HashMap<String, List<ScreenshotUtil.Listener>>());
    }

    /** Signs a user up as the sign-up screens do: email and password, then the phone by its SMS code. */
    public static void signUp() {
        AuthenticationManagerInterface auth = app().getAuthenticationManager();
        AuthenticationManagerInterface.AuthListener failOnError = new AuthenticationManagerInterface.AuthListener() {
            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onFailure(String message) {
                throw new AssertionError(message);
            }
        };
        auth.createUserWithEmailAndPassword("ann@example.com", "secret123", "Ann Lee", failOnError);
        settle();
        auth.verifyPhoneNumber("+61400000001", null, failOnError, new AuthenticationManagerInterface.VerificationListener() {
            @Override
            public void onTimeOut() {
            }

            @Override
            public void onCodeSent() {
            }
        });
        settle();
        auth.signupVerificationCodeEntered(PhoneAuthProvider.getLastSmsCode(), failOnError);
        settle();
    }

    /** Starts the app from its launcher with a signed-up user; returns the main screen it opens. */
    public static RalraTiaActivity startSignedIn() {
        signUp();
        return launch();
    }

    /** The main screen's lifecycle, as the last launch() left it. */
    public static ActivityController<RalraTiaActivity> main;

    /** Starts the app from its launcher; returns the main screen it opens. */
    public static RalraTiaActivity launch() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RalraTiaActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(RalraTiaActivity.class, next).setup();
        settle();
        return main.get();
    }

    /** The phone's position, as its location provider reports it to an app allowed to ask. */
    public static void placeDevice(double latitude, double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(here);
    }

    /** The address the app looks up at a point, as the map does for the pickup. */
    public static PPhoneAddress address(double lat, double lon) {
        PPhoneAddress[] found = new PPhoneAddress[1];
        app().getAddressClient().requestAddressLookup(1, lat, lon, true, new AddressClientInterface.AddressLookupListener() {
            @Override
            public void addressesReceived(List<PPhoneAddress> addresses) {
                found[0] = addresses.get(0);
            }

            @Override
            public void error(String error) {
                throw new AssertionError(error);
            }
        });
        settleUntil(() -> found[0] != null);
        return found[0];
    }

    /** The driver's message about the booking, as the server hands it to the phone. */
    public static PBookingMessageResponse driverMessage(Booking booking, String text) {
        PBookingMessage message = new PBookingMessage();
        message.setServerId(booking.getServerId());
        message.setFleetId(booking.getFleetId());
        message.setBookingId((int) booking.getBookingId());
        message.setSender(PBookingMessage.Sender.Driver);
        message.setMessageText(text);
        PBookingMessageResponse response = new PBookingMessageResponse();
        response.setBookingMessage(message);
        return response;
    }

    /**
     * Books the trip with the fleet through the booking manager, as the confirm slide does (with the
     * user's cards when withCards); returns the confirmed booking.
     */
    public static Booking book(PBooking trip, int fleetId, boolean withCards) {
        PFleet fleet = app().getApplicationState().getFleetList().stream().filter(f -> f.getFleetId() == fleetId).findFirst().get();
        Booking[] made = new Booking[1];
        app().getBookingManager().createBooking(trip, fleet, fleet.getServerId(), withCards, null,
                new BookingManagerInterface.CreateBookingListener() {
                    @Override
                    public void bookingConfirmed(Booking confirmed) {
                        made[0] = confirmed;
                    }

                    @Override
                    public void onError(int title, int message, String details) {
                        throw new AssertionError(app().getString(title) + " " + details);
                    }
                });
        settleUntil(() -> made[0] != null);
        return made[0];
    }
}
