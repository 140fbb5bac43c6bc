/*
 * Checks the login screens' form rules without a server. Each test opens LoginActivity, puts one
 * form in place of the options screen before resume, types into fields and then reads the EditText
 * errors or whether the verify button is enabled.
 */
package com.ralratia.lib.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.ralratia.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LoginFormsTest {
    private LoginActivity activity;

    /** Opens a form in place of the options screen, then shows it: the rules check shown fields only. */
    private void open(Consumer<LoginActivity> show) {
        // Only create and start run here, so the form can be put in place before resume.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create().start();
        show.accept(controller.get());
        // Idling the main looper runs the pending fragment transaction before resume and visible
        // attach the activity to a window.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.resume().visible().get();
    }

    /**
     * The text is set through setText, so any watchers on the field run as they would for typed
     * input.
     */
    private EditText field(int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        return field;
    }

    @Test
    public void signupRejectsEachBadField() {
        open(a -> a.showSignupFragment(null));
        EditText name = field(R.id.edittext_signup_name, "");
        EditText email = field(R.id.edittext_signup_email, "rider@");
        EditText pass = field(R.id.edittext_signup_pass, "short");
        EditText confirm = field(R.id.edittext_signup_pass_confirm, "different1");
        activity.findViewById(R.id.button_create).performClick();

        // The empty name only needs some error; the other three fields are compared with exact
        // messages.
        assertNotNull(name.getError());
        assertEquals("Invalid email", email.getError().toString());
        assertEquals("Must be at least 8 characters", pass.getError().toString());
        assertEquals("Passwords must match", confirm.getError().toString());
    }

    @Test
    public void verifyNeedsSixDigitCode() {
        open(a -> a.showVerifyFragment(null));
        // The button is enabled for exactly six characters: five and seven both leave it disabled.
        field(R.id.edittext_login_code, "12345");
        assertFalse(activity.findViewById(R.id.button_verify).isEnabled());
        field(R.id.edittext_login_code, "123456");
        assertTrue(activity.findViewById(R.id.button_verify).isEnabled());
        field(R.id.edittext_login_code, "1234567");
        assertFalse(activity.findViewById(R.id.button_verify).isEnabled());
    }
}
