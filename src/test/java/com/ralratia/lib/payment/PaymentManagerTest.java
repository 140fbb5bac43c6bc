/*
 * Saves a card through PaymentManager against a StubServer and then removes it, checking the
 * events and the card list. The server runs on a free port. AsyncTask background work runs inline,
 * and await polls the main looper until a condition holds. A proxied AppStateInterface answers
 * with the registration URL, the token, the network layer and the other values the manager asks
 * for. A DataStore for one user is handed to the manager with it. The server is stopped in
 * finally, so a failed assertion still shuts it down.
 */
package com.ralratia.lib.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.braromex.smartMove.common.ralratia.model.Environment;
import com.ralratia.lib.async.NetworkLayerOkHttp;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.data.DataStore;
import com.ralratia.stub.server.StubServer;
import com.stripe.android.model.Card;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PaymentManagerTest {

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), and simply returns when time runs
     * out. The assertions that follow then catch a missing event.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cardIsSavedThroughTheServerAndRemoved() throws Exception {
        StubServer server = new StubServer();
        String host = "localhost:" + server.start(0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            AppStateInterface appState = (AppStateInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{AppStateInterface.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "isNetworkAvailable": return true;
                            case "getEnvironment": return Environment.TEST;
                            case "getDeviceId": return "phone-1";
                            case "getPackageName": return "com.ralratia.booking";
                            case "getServerRequestToken": return StubServer.TOKEN;
                            case "getCreditCardRegistrationUrl": return "https://" + host + "/rest/card/register";
                            case "getNetworkLayer": return new NetworkLayerOkHttp();
                            default: return null;
                        }
                    });
            PaymentManager paymentManager = new PaymentManager(appState,
                    new DataStore(RuntimeEnvironment.getApplication(), appState, "user-1", null, () -> { }));
            List<String> events = new ArrayList<>();
            // Each change to the card list logs its size, so adding shows as cards:1 and removing
            // as cards:0.
            paymentManager.addCardAddedListener(cards -> events.add("cards:" + cards.size()));

            paymentManager.saveCard(new Card("4242424242424242", 12, 2040, "123"), "Ann", "ann@example.com",
                    "+61400000000", PaymentManagerInterface.Country.AU, new PaymentManagerInterface.CardSaveListener() {
                        public void onSuccess() { events.add("saved"); }
                        public void onNetworkError() { events.add("network"); }
                        public void onStorageError() { events.add("storage"); }
                        public void onInternalError() { events.add("internal"); }
                        public void onDuplicate() { events.add("duplicate"); }
                        public void onStripeError(String errorMessage) { events.add("stripe " + errorMessage); }
                    });
            // Waits for two events, then reads back the saved card; its last four digits must
            // match the number passed in.
            await(() -> events.size() >= 2);
            assertEquals("4242", paymentManager.getCards().get(0).getLast4());

            // Removes the same card object that getCards returned.
            paymentManager.removeCard(paymentManager.getCards().get(0), new PaymentManagerInterface.CardRemoveListener() {
                public void onSuccess() { events.add("removed"); }
                public void onError() { events.add("remove error"); }
            });
            await(() -> events.size() >= 4);
            // The exact list fixes the order: each success callback comes before the matching list
            // change.
            assertEquals(List.of("saved", "cards:1", "removed", "cards:0"), events);
        } finally {
            server.stop();
        }
    }
}
