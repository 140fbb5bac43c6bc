/*
 * Drives the app's account screens end to end under Robolectric, from LoginActivity through to
 * RalraTiaActivity, against a StubServer on its default port. The forced-update test expects the
 * store link on that same port. TestHost supplies the running app, the sign-up and signed-in start
 * helpers, and settle and settleUntil for waiting. The private helpers type into fields, click
 * views and dialog buttons, and read dialog messages through ShadowDialog. Each click idles the
 * main looper so the app reacts before the next step. A screen is recognised by the fragment class
 * shown in a container. A move to another activity is recognised by the next started Intent, which
 * the test then builds into that activity itself.
 */
package com.ralratia.lib.ui;

import static com.ralratia.lib.TestHost.app;
import static com.ralratia.lib.TestHost.settle;
import static com.ralratia.lib.TestHost.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.PhoneAuthProvider;
import com.ralratia.lib.R;
import com.ralratia.lib.TestHost;
import com.ralratia.lib.core.model.User;
import com.ralratia.lib.ui.login.LoginActivity;
import com.ralratia.lib.ui.login.LoginOptionsFragment;
import com.ralratia.lib.ui.mapfragment.MapFragment;
import com.ralratia.stub.server.StubServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The account jobs, each from the app's launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private StubServer server;
    /**
     * Held in a field so the listener stays strongly referenced, because SharedPreferences keeps
     * registered listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener stopBeforeExit;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // A fixed port, unlike the other tests, because the app's own settings lead to this
        // server, as the expected store link shows.
        server.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Presses a button on the newest dialog, whether it is a platform or an AppCompat AlertDialog;
     * any other dialog type fails the cast.
     */
    private static void clickDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The messages of every dialog shown so far, oldest first. */
    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Dialogs without the standard message view add null, so each entry still matches one
            // shown dialog.
            messages.add(message == null ? null : message.getText().toString());
        }
        return messages;
    }

    private static String lastMessage() {
        List<String> messages = messages();
        // Throws if no dialog has been shown yet.
        return messages.get(messages.size() - 1);
    }

    private static Fragment shown(FragmentActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    private static LoginActivity launch() {
        // setup() takes the activity through create, start and resume before the looper is
        // drained.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        return login;
    }

    /** Waits for the app to start one of its activities (passing over the host's permission prompts). */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent[] next = new Intent[1];
        settleUntil(() -> {
            // Skips started intents that have no component, such as the host's permission prompts,
            // until an explicit one turns up or none are left. settleUntil repeats this while the
            // app keeps working.
            do {
                next[0] = shadowOf(activity).getNextStartedActivity();
            } while (next[0] != null && next[0].getComponent() == null);
            return next[0] != null;
        });
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static RalraTiaActivity main(Activity login) {
        Intent next = next(login, RalraTiaActivity.class);
        // The started intent is not run by Robolectric, so the test builds the next activity from
        // it.
        RalraTiaActivity main = Robolectric.buildActivity(RalraTiaActivity.class, next).setup().get();
        settle();
        return main;
    }

    private static void menu(RalraTiaActivity main, int item) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        // Fires the drawer item's action directly, without opening the drawer.
        navigation.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void configurationScreenThenNewerVersionPromptsOnce() {
        // Advertises a version one above the app's version code, while the protocol value stays
        // null, so the test expects an optional update prompt.
        server.setVersions(null, Integer.toString(app().getApplicationState().getVersionCode() + 1));
        TestHost.signUp();
        LoginActivity login = launch();
        assertEquals(ConfigurationFragment.class, shown(login, R.id.login_fragment_container).getClass());

        String prompt = login.getString(R.string.ralratia_newer_version_available_dialog_message);
        settleUntil(() -> messages().contains(prompt));
        // Declining the prompt lets the start go on to RalraTiaActivity.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        next(login, RalraTiaActivity.class);

        // The next start (no settings held yet) goes on without asking again.
        app().getApplicationState().setAppSettings(null);
        next(launch(), RalraTiaActivity.class);
        // Counted over every dialog of both starts, the prompt text must appear exactly once.
        assertEquals(1, Collections.frequency(messages(), prompt));
    }

    @Test
    public void serverRequiringNewerProtocolForcesUpdate() {
        // A protocol version one above the app's own must force the update: login finishes and
        // hands over to ForceUpdateActivity.
        server.setVersions(app().getResources().getInteger(R.integer.ralratia_protocol_version) + 1, null);
        TestHost.signUp();
        LoginActivity login = launch();
        Intent next = next(login, ForceUpdateActivity.class);
        assertTrue(login.isFinishing());

        ForceUpdateActivity update = Robolectric.buildActivity(ForceUpdateActivity.class, next).setup().get();
        click(update, R.id.button_update);
        // The update button must open a VIEW intent for the store address given by the server.
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://localhost:" + StubServer.DEFAULT_PORT + "/store", store.getDataString());
    }

    @Test
    public void settingsFailingThreeTimesReachErrorDialog() {
        // With app settings requests failing, the app must try exactly three times, show the
        // configuration error and start no other activity.
        server.setAppSettingsFailing(true);
        TestHost.signUp();
        LoginActivity login = launch();
        String error = login.getString(R.string.dialog_config_request_error);
        settleUntil(() -> messages().contains(error));
        assertEquals(3, server.requests("/appSettings"));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void signUpThroughScreensThenVerifyPhoneOpensMap() {
        ActivityController<LoginActivity> started = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = started.get();
        idle();
        click(login, R.id.button_phone_signup);
        type(login, R.id.edittext_signup_name, "Ann Lee");
        type(login, R.id.edittext_signup_email, "ann@example.com");
        type(login, R.id.edittext_signup_phone, "400000001");
        type(login, R.id.edittext_signup_pass, "secret123");
        type(login, R.id.edittext_signup_pass_confirm, "secret123");
        click(login, R.id.button_create);
        // The confirmation dialog ends with the entered number, and its negative button leads on
        // to code entry.
        assertTrue(lastMessage().endsWith("400000001"));
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        // leaving the app and coming back keeps the one verification screen
        int screens = login.getSupportFragmentManager().getBackStackEntryCount();
        // Pausing and resuming must not push a second verification screen onto the back stack.
        started.pause().resume();
        idle();
        assertEquals(screens, login.getSupportFragmentManager().getBackStackEntryCount());

        String code = PhoneAuthProvider.getLastSmsCode();
        // Picks a wrong code that surely differs from the one sent. A sent code starting with 0
        // gets 111111, and any other code gets 000000.
        type(login, R.id.edittext_login_code, code.startsWith("0") ? "111111" : "000000");
        click(login, R.id.button_verify);
        assertEquals("Incorrect phone number or verification code", lastMessage());
        type(login, R.id.edittext_login_code, code);
        click(login, R.id.button_verify);

        RalraTiaActivity main = main(login);
        assertEquals(MapFragment.class, shown(main, R.id.fragment_container).getClass());
        User user = app().getAuthenticationManager().getUser();
        assertEquals("Ann Lee", user.getDisplayName());
        assertTrue(user.getPhoneNumber().endsWith("400000001"));
    }

    @Test
    public void signInRefusesWrongPasswordAndResetsPassword() {
        TestHost.signUp();
        // Signs out after signing up, so the launch offers sign-in for the account just created.
        app().getAuthenticationManager().signOut();
        LoginActivity login = launch();
        click(login, R.id.button_login);
        type(login, R.id.edittext_signin_email, "ann@example.com");
        type(login, R.id.edittext_signin_pass, "wrong-pass");
        click(login, R.id.button_signin);
        assertEquals("Incorrect email address or password", lastMessage());

        click(login, R.id.button_reset_password);
        // Confirming the reset dialog must show the password-reset notice next.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(login.getString(R.string.dialog_password_reset), lastMessage());

        type(login, R.id.edittext_signin_pass, "secret123");
        // A correct sign-in after the refusal must end on the map.
        click(login, R.id.button_signin);
        assertEquals(MapFragment.class, shown(main(login), R.id.fragment_container).getClass());
    }

    @Test
    public void userDetailsSavedNumberChangedThenLogout() {
        RalraTiaActivity main = TestHost.startSignedIn();
        menu(main, R.id.nav_user_details);
        type(main, R.id.edittext_user_name, "Ann Smith");
        type(main, R.id.edittext_user_email, "ann.smith@example.com");
        type(main, R.id.edittext_user_password, "secret123");
        click(main, R.id.button_save_user_details);
        // The positive button confirms the save; the neutral button then dismisses the success
        // message.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your details were saved successfully", lastMessage());
        clickDialog(AlertDialog.BUTTON_NEUTRAL);

        menu(main, R.id.nav_user_details);
        assertEquals("Ann Smith", text(main, R.id.edittext_user_name));
        assertEquals("ann.smith@example.com", text(main, R.id.edittext_user_email));
        // Changing the phone number sends the save through phone verification. The save is
        // confirmed, and the negative button on the next dialog leads to
        // ChangeNumberVerifyFragment.
        type(main, R.id.edittext_user_phone, "400000002");
        click(main, R.id.button_save_user_details);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(ChangeNumberVerifyFragment.class, shown(main, R.id.fragment_container).getClass());
        // Resend issues a new code, which is read back as the last SMS code.
        click(main, R.id.button_resend);
        type(main, R.id.edittext_login_code, PhoneAuthProvider.getLastSmsCode());
        click(main, R.id.button_verify);
        assertTrue(app().getAuthenticationManager().getUser().getPhoneNumber().endsWith("400000002"));

        assertEquals(UserDetailsFragment.class, shown(main, R.id.fragment_container).getClass());
        // Non-digits are stripped because the field may show the number formatted.
        assertEquals("400000002", text(main, R.id.edittext_user_phone).replaceAll("\\D", ""));
        click(main, R.id.button_logout);
        assertNull(app().getAuthenticationManager().getUser());
        // Logging out must clear the user and return to LoginActivity, which shows the login
        // options.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(main, LoginActivity.class)).setup().get();
        settle();
        assertEquals(LoginOptionsFragment.class, shown(login, R.id.login_fragment_container).getClass());
    }

    /** Choosing another environment stores it; the test ends at the store, before the app exits. */
    @Test
    public void debugUserSwitchesEnvironment() {
        RalraTiaActivity main = TestHost.startSignedIn();
        menu(main, R.id.nav_user_details);
        View selector = main.findViewById(R.id.user_details_selector_environment);
        assertEquals(View.INVISIBLE, selector.getVisibility());
        // Typing the debug user name must reveal the environment selector.
        type(main, R.id.edittext_user_name, main.getString(R.string.debug_mode_user));
        assertEquals(View.VISIBLE, selector.getVisibility());

        SharedPreferences settings = app().getSharedPreferences("com.ralratia.booking.settings", Context.MODE_PRIVATE);
        // Throwing from the listener on the environment key cuts the app off right after the value
        // is written. The check after it shows the value is still stored.
        stopBeforeExit = (prefs, key) -> {
            if (key.endsWith("ENVIRONMENT")) {
                throw new IllegalStateException("stored");
            }
        };
        settings.registerOnSharedPreferenceChangeListener(stopBeforeExit);
        // Selecting position 0 must store DEV; the listener's exception ends the selection call.
        assertThrows(IllegalStateException.class, () -> ((Spinner) selector).setSelection(0));
        assertEquals("DEV", settings.getString("com.ralratia.booking.ENVIRONMENT", null));
    }

    @Test
    public void feedbackReachesServer() {
        RalraTiaActivity main = TestHost.startSignedIn();
        menu(main, R.id.nav_feedback);
        type(main, R.id.edittext_feedback, "The driver was very kind");
        click(main, R.id.button_send_feedback);
        // Waits for a server log entry holding the feedback text. That entry must also carry
        // ServiceFeedback and the user's email, and the app must be back on the map.
        settleUntil(() -> server.logs().stream().anyMatch(log -> log.contains("The driver was very kind")));
        String report = server.logs().stream().filter(log -> log.contains("The driver was very kind")).findFirst().get();
        assertTrue(report.contains("ServiceFeedback"));
        assertTrue(report.contains("ann@example.com"));
        assertEquals(MapFragment.class, shown(main, R.id.fragment_container).getClass());
    }
}
