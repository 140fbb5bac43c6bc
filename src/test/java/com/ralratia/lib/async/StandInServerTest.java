/*
 * Runs three network calls against a StubServer started inside the test process and checks what
 * each listener receives. Before each test the server starts on port 0, so a free port is picked,
 * and the returned number goes into the host string that every request URL is built from. After
 * each test the server is stopped. The executor override makes AsyncTask background work run
 * inline on the calling thread. Idling the main looper then delivers the posted callbacks into the
 * shared results list, which each test checks with one assertion.
 */
package com.ralratia.lib.async;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.braromex.smartMove.common.ralratia.json.RAppSettings;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressCompletion;
import com.braromex.smartMove.common.ralratia.model.Environment;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.stub.server.StubServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The network layer and async tasks against the stand-in server, started in-process over HTTPS. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StandInServerTest {
    private StubServer server;
    private String host;
    /**
     * Holds, in call order, whatever the listeners hand back. Comparing the whole list also
     * catches a listener called twice, or success and error both firing.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = new StubServer();
        host = "localhost:" + server.start(0);
        // Leaves only the main-looper callbacks for idle() to drain, since the background step has
        // already run on the caller.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void appSettingsFetcherAcceptsTheServersSettings() {
        // The proxy answers by method name only the AppStateInterface calls listed here, and
        // returns null for any other method.
        AppStateInterface appState = (AppStateInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AppStateInterface.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isBrandedApp": return false;
                        case "getEnvironment": return Environment.PROD;
                        case "getDeviceId": return "phone-1";
                        case "getServerRequestToken": return StubServer.TOKEN;
                        case "getAppSettingsRequestUrl": return "https://" + host + "/rest/appSettings";
                        case "getNetworkLayer": return new NetworkLayerOkHttp();
                        default: return null;
                    }
                });
        new AppSettingsFetcher(appState).fetch(new AppSettingsFetcher.Listener() {
            @Override
            public void onAppSettingsReceived(RAppSettings appSettings, boolean valid) {
                results.add(valid);
                // The first server entry's URL is expected to be exactly host, so the port must be
                // included.
                results.add(appSettings.getServerData().get(0).getServerUrl());
            }

            @Override
            public void onError() {
                results.add("error");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The expected list is valid = true followed by the URL; a single "error" entry, or extra
        // entries, fails the test.
        assertEquals(List.of(true, host), results);
    }

    @Test
    public void errorStatusReachesTheErrorPath() {
        // Uses the right path and token, yet only the error() callback may run. This shows that
        // the server's error status is routed away from codeReceived.
        new BookingShareTask("https://" + host + "/rest/booking/shareCode", StubServer.TOKEN, 1, 101, 4711,
                new NetworkLayerOkHttp(), new BookingShareTask.Listener() {
            @Override
            public void codeReceived(String code) {
                results.add(code);
            }

            @Override
            public void error() {
                results.add("error");
            }
        }).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error"), results);
    }

    @Test
    public void searchTextWithSpacesAndAccentsArrivesIntact() {
        // The space and the accented letters must survive encoding into the request, or the server
        // would not return this one completion.
        new AddressCompletionRequestTask("café zür", 5, null, null, null, 0, StubServer.TOKEN,
                "https://" + host + "/rest/address/complete", new NetworkLayerOkHttp(),
                new AddressCompletionRequestTask.Listener() {
            @Override
            public void onSuccessResponse(List<PAddressCompletion> list) {
                for (PAddressCompletion completion : list) {
                    results.add(completion.getText());
                }
            }

            @Override
            public void error(String error) {
                results.add(error);
            }
        }).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Café Zürich, 12 Crown Street, Surry Hills"), results);
    }
}
