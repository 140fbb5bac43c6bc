// Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase.auth): Firebase Auth is a sign-in service
// that is not served as a library here. The stand-in keeps accounts (email, password, name, phone) in the
// application's SharedPreferences and raises the errors the real service raises for the same cases
// (unknown user, wrong password, taken email or number, bad format, too many failed sign-ins, stale
// sign-in for an email change). Tasks come back completed; their listeners run on the main looper.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    static final String EMAIL = "email";
    static final String PASSWORD = "password";
    static final String NAME = "name";
    static final String PHONE = "phone";
    static final String SIGNED_IN_AT = "signedInAt";
    private static final int MAX_FAILED_SIGN_INS = 5;
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /**
     * The failure counts live only in this instance's memory, so they reset when the process
     * restarts, whereas Firebase keeps its sign-in throttling on the server.
     */
    private final Map<String, Integer> failedSignIns = new HashMap<>();

    interface Op<T> {
        T run() throws FirebaseException;
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        String uid = prefs().getString("current", null);
        return uid != null && accounts().has(uid) ? new FirebaseUser(uid) : null;
    }

    public synchronized void signOut() {
        prefs().edit().remove("current").apply();
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return task(() -> {
            checkEmail(email, null);
            checkPassword(password);
            String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
            put(uid, EMAIL, email);
            put(uid, PASSWORD, password);
            return signIn(uid);
        });
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return task(() -> signIn(checkEmailPassword(email, password)));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return task(() -> {
            if (!(credential instanceof PhoneAuthCredential)) {
                return signIn(checkEmailPassword(credential.email, credential.password));
            }
            String phone = PhoneAuthProvider.verify((PhoneAuthCredential) credential);
            String uid = findUid(PHONE, phone);
            if (uid == null) {
                uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
                put(uid, PHONE, phone);
            }
            return signIn(uid);
        });
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        return task(() -> {
            if (findUid(EMAIL, email) == null) {
                throw userNotFound();
            }
            // Nothing is sent; the stub only logs the request and leaves the stored password as it
            // was, while Firebase emails the user a reset link.
            Log.i("FirebaseAuth", "Password reset email sent to " + email);
            return null;
        });
    }

    // ---- the device's account store, shared with FirebaseUser and PhoneAuthProvider ----

    static <T> Task<T> task(Op<T> op) {
        try {
            return Tasks.forResult(op.run());
        } catch (FirebaseException e) {
            return Tasks.forException(e);
        }
    }

    AuthResult signIn(String uid) {
        put(uid, SIGNED_IN_AT, String.valueOf(System.currentTimeMillis()));
        prefs().edit().putString("current", uid).apply();
        FirebaseUser user = new FirebaseUser(uid);
        return () -> user;
    }

    private String checkEmailPassword(String email, String password) throws FirebaseException {
        String uid = findUid(EMAIL, email);
        if (uid == null) {
            throw userNotFound();
        }
        int failures = failedSignIns.containsKey(uid) ? failedSignIns.get(uid) : 0;
        if (failures >= MAX_FAILED_SIGN_INS) {
            throw new FirebaseTooManyRequestsException(
                    "We have blocked all requests from this device due to unusual activity. Try again later.");
        }
        if (!get(uid, PASSWORD).equals(password)) {
            failedSignIns.put(uid, failures + 1);
            throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password.");
        }
        failedSignIns.remove(uid);
        return uid;
    }

    void checkEmail(String email, String ownUid) throws FirebaseAuthException {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        String uid = findUid(EMAIL, email);
        if (uid != null && !uid.equals(ownUid)) {
            throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account.");
        }
    }

    static void checkPassword(String password) throws FirebaseAuthException {
        if (password == null || password.length() < 6) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]");
        }
    }

    static FirebaseAuthInvalidUserException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    String findUid(String field, String value) {
        JSONObject accounts = accounts();
        for (Iterator<String> uids = accounts.keys(); uids.hasNext(); ) {
            String uid = uids.next();
            String stored = accounts.optJSONObject(uid).optString(field, null);
            if (stored != null && value != null && stored.equalsIgnoreCase(value.trim())) {
                return uid;
            }
        }
        return null;
    }

    String get(String uid, String field) {
        JSONObject account = accounts().optJSONObject(uid);
        return account == null ? null : account.optString(field, null);
    }

    void put(String uid, String field, String value) {
        try {
            JSONObject accounts = accounts();
            JSONObject account = accounts.optJSONObject(uid);
            if (account == null) {
                account = new JSONObject();
                accounts.put(uid, account);
            }
            account.put(field, value);
            prefs().edit().putString("accounts", accounts.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject accounts() {
        try {
            return new JSONObject(prefs().getString("accounts", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The store belongs to the running application, found without a Context being handed in. */
    private static SharedPreferences prefs() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return context.getSharedPreferences("firebase_auth_accounts", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to keep accounts in", e);
        }
    }
}
