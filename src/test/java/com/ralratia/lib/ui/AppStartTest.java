/*
 * Checks which screen the app first lands on, with a StubServer on its default port started before
 * and stopped after each test. A new LoginActivity lands on the login options fragment, and
 * TestHost.startSignedIn lands on the map fragment.
 */
package com.ralratia.lib.ui;

import static org.junit.Assert.assertEquals;

import com.ralratia.lib.R;
import com.ralratia.lib.TestHost;
import com.ralratia.lib.ui.login.LoginActivity;
import com.ralratia.lib.ui.login.LoginOptionsFragment;
import com.ralratia.lib.ui.mapfragment.MapFragment;
import com.ralratia.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts from its launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        server.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newUserReachesLoginOptions() {
        // setup() runs the activity through create, start and resume; the settle lets the first
        // fragment be added.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestHost.settle();
        // Compares the exact class, so a subclass in the container would not match.
        assertEquals(LoginOptionsFragment.class,
                login.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container).getClass());
    }

    @Test
    public void signedInUserReachesTheMap() {
        RalraTiaActivity main = TestHost.startSignedIn();
        assertEquals(MapFragment.class,
                main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
    }
}
