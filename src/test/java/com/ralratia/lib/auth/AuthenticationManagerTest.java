/*
 * Checks that the AuthenticationManager refuses a second sign-up with an email already taken, and
 * refuses a sign-in with the wrong password. A single listener records only failure messages. The
 * main looper is idled after each call so that queued callbacks run before the next step. The
 * first sign-up must cause no failure. The duplicate sign-up's refusal must then be the first
 * recorded failure, and the wrong-password refusal the last.
 */
package com.ralratia.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralratia.lib.core.auth.AuthenticationManagerInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AuthenticationManagerTest {

    @Test
    public void takenEmailAndWrongPasswordAreRefused() {
        AuthenticationManager auth = new AuthenticationManager(null);
        List<String> failures = new ArrayList<>();
        AuthenticationManagerInterface.AuthListener listener = new AuthenticationManagerInterface.AuthListener() {
            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onFailure(String message) {
                failures.add(message);
            }
        };
        auth.createUserWithEmailAndPassword("ann@example.com", "secret12", "Ann", listener);
        shadowOf(Looper.getMainLooper()).idle();
        // The account still exists after sign-out, so the second sign-up with the same email
        // reaches the duplicate check.
        auth.signOut();
        assertEquals(0, failures.size());

        auth.createUserWithEmailAndPassword("ann@example.com", "other123", "Ann", listener);
        shadowOf(Looper.getMainLooper()).idle();
        auth.signInWithEmailAndPassword("ann@example.com", "wrong123", listener);
        shadowOf(Looper.getMainLooper()).idle();

        // Only a prefix is checked, so the message may carry more text after it.
        assertTrue(failures.get(0).startsWith("An account already exists with that email"));
        assertEquals("Incorrect email address or password", failures.get(failures.size() - 1));
    }
}
