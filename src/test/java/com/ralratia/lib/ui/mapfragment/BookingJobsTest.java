package com.ralratia.lib.ui.mapfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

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

/** The booking jobs from the map screen, against the stand-in server (Sydney). */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {
    private StubServer server;
    private RalraTiaActivity main;
    private GoogleMap map;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        server.start(StubServer.DEFAULT_PORT);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        timber.log.Timber.plant(new timber.log.Timber.DebugTree());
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
        TestHost.settleUntil(() -> vehicles().size() == 2 && !text(R.id.pickup_search_view).isEmpty());
        assertEquals(-33.8833, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals("Central Station, Eddy Avenue, Haymarket", text(R.id.pickup_search_view));
        assertTrue(vehicleNear(-33.8830, 151.2060));

        // The fleet reports vehicle 11 some 250 m further north; the next poll moves its marker there.
        server.moveVehicle(11, -33.8808f, 151.2055f);
        for (int i = 0; i < 700 && vehicleNear(-33.8830, 151.2060); i++) {
            TestHost.settle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        System.out.println(vehicles().stream().map(Marker::getPosition).collect(Collectors.toList()));
        assertTrue(vehicleNear(-33.8808, 151.2055));
        assertEquals(2, vehicles().size());
    }
}
