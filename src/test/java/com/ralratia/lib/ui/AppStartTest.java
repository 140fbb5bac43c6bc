package com.ralratia.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.PhoneAuthProvider;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.auth.AuthenticationManagerInterface;
import com.ralratia.lib.ui.login.LoginActivity;
import com.ralratia.lib.ui.mapfragment.MapFragment;
import com.ralratia.lib.ui.login.LoginOptionsFragment;
import com.ralratia.stub.server.StubServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

    /** Signs a user up as the sign-up screens do: email and password, then the phone by its SMS code. */
    static void signUp(RalraTiaApp app) {
        AuthenticationManagerInterface auth = app.getAuthenticationManager();
        AuthenticationManagerInterface.AuthListener ignore = new AuthenticationManagerInterface.AuthListener() {
            @Override public void onSuccess(String message) { }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        };
        auth.createUserWithEmailAndPassword("ann@example.com", "secret123", "Ann Lee", ignore);
        shadowOf(Looper.getMainLooper()).idle();
        auth.verifyPhoneNumber("+61400000001", null, ignore, new AuthenticationManagerInterface.VerificationListener() {
            @Override public void onTimeOut() { }
            @Override public void onCodeSent() { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        auth.signupVerificationCodeEntered(PhoneAuthProvider.getLastSmsCode(), ignore);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background requests finish (in real time) and runs what they post back. */
    static void settle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        dismissPlayServicesPrompt();
    }

    /** The host has no Play services: the user dismisses the prompt that says so, and start-up goes on. */
    static void dismissPlayServicesPrompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Test
    public void signedInUserReachesTheMap() {
        RalraTiaApp app = ApplicationProvider.getApplicationContext();
        signUp(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int i = 0; i < 100 && shadowOf(login).peekNextStartedActivity() == null; i++) {
            settle();
        }
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RalraTiaActivity.class.getName(), next.getComponent().getClassName());
        RalraTiaActivity main = Robolectric.buildActivity(RalraTiaActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MapFragment.class, main.getSupportFragmentManager()
                .findFragmentById(com.ralratia.lib.R.id.fragment_container).getClass());
    }

    @Test
    public void newUserReachesLoginOptions() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginOptionsFragment.class, controller.get().getSupportFragmentManager()
                .findFragmentById(com.ralratia.lib.R.id.login_fragment_container).getClass());
    }
}
