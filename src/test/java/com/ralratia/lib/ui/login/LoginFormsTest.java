package com.ralratia.lib.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.ralratia.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.ralratia.lib.RalraTiaApp.class)
public class LoginFormsTest {
    private LoginActivity activity;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    private EditText field(int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        return field;
    }

    @Test
    public void signupRejectsEachBadField() {
        activity.showSignupFragment(null);
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = field(R.id.edittext_signup_name, "");
        EditText email = field(R.id.edittext_signup_email, "rider@");
        EditText pass = field(R.id.edittext_signup_pass, "short");
        EditText confirm = field(R.id.edittext_signup_pass_confirm, "different1");
        activity.findViewById(R.id.button_create).performClick();

        assertNotNull(name.getError());
        assertEquals("Invalid email", email.getError().toString());
        assertEquals("Must be at least 8 characters", pass.getError().toString());
        assertEquals("Passwords must match", confirm.getError().toString());
    }

    @Test
    public void verifyNeedsSixDigitCode() {
        activity.showVerifyFragment(null);
        shadowOf(Looper.getMainLooper()).idle();
        field(R.id.edittext_login_code, "12345");
        assertFalse(activity.findViewById(R.id.button_verify).isEnabled());
        field(R.id.edittext_login_code, "123456");
        assertTrue(activity.findViewById(R.id.button_verify).isEnabled());
        field(R.id.edittext_login_code, "1234567");
        assertFalse(activity.findViewById(R.id.button_verify).isEnabled());
    }
}
