package com.ralratia.lib.ui.mapfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralratia.lib.R;
import com.ralratia.lib.TestHost;
import com.ralratia.lib.ui.RalraTiaActivity;
import com.ralratia.lib.ui.searchview.AddressSearchView;
import com.ralratia.stub.server.StubServer;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The booking jobs from the map screen, against the stand-in server (Sydney). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BookingJobsTest {
    private StubServer server;
    private RalraTiaActivity main;
    private GoogleMap map;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        server.start(StubServer.DEFAULT_PORT);
        Application app = TestHost.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.8833);
        here.setLongitude(151.2066);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        main = TestHost.startSignedIn();
        map = ((MapView) main.findViewById(R.id.map_view)).getMap();
    }

    @After
    public void stop() {
        server.stop();
    }

    private List<Marker> vehicles() {
        return map.getMarkers().stream().filter(m -> m.getOptions().getIcon().bitmap != null).collect(Collectors.toList());
    }

    private String text(int searchViewId) {
        return ((AddressSearchView) main.findViewById(searchViewId)).getQuery();
    }

    private boolean vehicleNear(double latitude, double longitude) {
        return vehicles().stream().anyMatch(m -> Math.abs(m.getPosition().latitude - latitude) < 1e-4
                && Math.abs(m.getPosition().longitude - longitude) < 1e-4);
    }

    @Test
    public void mapHomeCentresOnTheDeviceWithPickupAndNearbyVehicles() {
        TestHost.settleUntil(() -> vehicles().size() >= 2 && !text(R.id.pickup_search_view).isEmpty());
        int shown = vehicles().size();
        assertEquals(-33.8833, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals("Central Station, Eddy Avenue, Haymarket", text(R.id.pickup_search_view));
        assertTrue(vehicleNear(-33.8830, 151.2060));

        // The fleet reports vehicle 11 some 250 m further north; the next poll moves its marker there.
        server.moveVehicle(11, -33.8808f, 151.2055f);
        for (int i = 0; i < 700 && vehicleNear(-33.8830, 151.2060); i++) {
            TestHost.settle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(vehicleNear(-33.8808, 151.2055));
        assertEquals(shown, vehicles().size());
    }

    /** The user taps the search bar, clears it and types the text. */
    private void type(int searchViewId, String text) {
        AddressSearchView search = main.findViewById(searchViewId);
        search.setSearchFocused(true);
        EditText input = search.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        input.setText("");
        for (char c : text.toCharArray()) {
            input.append(String.valueOf(c));
        }
    }

    /** The suggestion of the bar that shows the text, once it shows. */
    private View suggestion(int searchViewId, String text) {
        RecyclerView list = main.findViewById(searchViewId).findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(com.arlib.floatingsearchview.R.id.body)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void choose(int searchViewId, String text) {
        TestHost.settleUntil(() -> suggestion(searchViewId, text) != null);
        suggestion(searchViewId, text).performClick();
        TestHost.settle();
    }

    /** Picks a point for the bar on the map: the pinned entry, a pan to the point, then Select. */
    private void pickOnMap(int searchViewId, double latitude, double longitude) {
        type(searchViewId, "x");
        type(searchViewId, "");
        choose(searchViewId, "Pick on the map");
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_crosshair_layout).getVisibility());
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        main.findViewById(R.id.button_primary).performClick();
        TestHost.settle();
    }

    @Test
    public void addressSearchCompletesResolvesAndPicksOnTheMap() {
        TestHost.settleUntil(() -> !text(R.id.pickup_search_view).isEmpty());
        pickOnMap(R.id.pickup_search_view, -33.8731, 151.2065);
        TestHost.settleUntil(() -> text(R.id.pickup_search_view).startsWith("Town"));
        assertEquals("Town Hall, 483 George Street, Sydney", text(R.id.pickup_search_view));

        // Out at sea there is no address: the user is told so.
        pickOnMap(R.id.dest_search_view, -33.85, 151.32);
        String notFound = main.getString(R.string.dialog_address_resolve_error);
        TestHost.settleUntil(() -> notFound.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(notFound, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("", text(R.id.dest_search_view));

        type(R.id.dest_search_view, "crown st");
        choose(R.id.dest_search_view, "Café Zürich, 12 Crown Street, Surry Hills");
        TestHost.settleUntil(() -> !map.getPolylines().isEmpty());
        assertEquals("Café Zürich, 12 Crown Street, Surry Hills", text(R.id.dest_search_view));
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(new LatLng(-33.8731, 151.2065), route.get(0));
        assertEquals(new LatLng(-33.8790, 151.2140), route.get(route.size() - 1));
    }
}
