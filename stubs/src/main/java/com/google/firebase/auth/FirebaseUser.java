// Stand-in for Firebase Auth's FirebaseUser (com.google.firebase.auth): Firebase Auth is a sign-in service
// that is not served as a library here. A user is a view onto one account of the device's store (see
// FirebaseAuth); its changes are checked the way the real service checks them.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    /**
     * Time after the last reauthenticate within which updateEmail is allowed, fixed here at five
     * minutes; the real service decides on its own side whether a sign-in is recent enough.
     */
    private static final long RECENT_SIGN_IN_MS = 5 * 60 * 1000;

    private final String uid;
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return auth.get(uid, FirebaseAuth.EMAIL);
    }

    public String getDisplayName() {
        return auth.get(uid, FirebaseAuth.NAME);
    }

    public String getPhoneNumber() {
        return auth.get(uid, FirebaseAuth.PHONE);
    }

    /**
     * Only phone credentials get their own branch; every other credential is read as an email and
     * password, whereas the real service also links other providers, such as federated sign-ins.
     */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        synchronized (auth) {
            return FirebaseAuth.task(() -> {
                if (credential instanceof PhoneAuthCredential) {
                    String phone = PhoneAuthProvider.verify((PhoneAuthCredential) credential);
                    checkPhone(phone, getPhoneNumber());
                    auth.put(uid, FirebaseAuth.PHONE, phone);
                } else {
                    auth.checkEmail(credential.email, uid);
                    FirebaseAuth.checkPassword(credential.password);
                    if (auth.get(uid, FirebaseAuth.PASSWORD) != null) {
                        throw alreadyLinked();
                    }
                    auth.put(uid, FirebaseAuth.EMAIL, credential.email);
                    auth.put(uid, FirebaseAuth.PASSWORD, credential.password);
                }
                return () -> this;
            });
        }
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        synchronized (auth) {
            return FirebaseAuth.task(() -> {
                if (credential instanceof PhoneAuthCredential) {
                    if (!PhoneAuthProvider.verify((PhoneAuthCredential) credential).equals(getPhoneNumber())) {
                        throw mismatch();
                    }
                } else if (getEmail() == null || !getEmail().equalsIgnoreCase(credential.email)) {
                    throw mismatch();
                } else if (!auth.get(uid, FirebaseAuth.PASSWORD).equals(credential.password)) {
                    throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                            "The password is invalid or the user does not have a password.");
                }
                auth.put(uid, FirebaseAuth.SIGNED_IN_AT, String.valueOf(System.currentTimeMillis()));
                return null;
            });
        }
    }

    public Task<Void> updateEmail(String email) {
        synchronized (auth) {
            return FirebaseAuth.task(() -> {
                String signedInAt = auth.get(uid, FirebaseAuth.SIGNED_IN_AT);
                if (signedInAt == null || System.currentTimeMillis() - Long.parseLong(signedInAt) > RECENT_SIGN_IN_MS) {
                    throw new FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN",
                            "This operation is sensitive and requires recent authentication. Log in again before retrying this request.");
                }
                auth.checkEmail(email, uid);
                auth.put(uid, FirebaseAuth.EMAIL, email);
                return null;
            });
        }
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        synchronized (auth) {
            return FirebaseAuth.task(() -> {
                String phone = PhoneAuthProvider.verify(credential);
                checkPhone(phone, null);
                auth.put(uid, FirebaseAuth.PHONE, phone);
                return null;
            });
        }
    }

    /**
     * The name is stored at once, before the returned task is even made, while the real service
     * changes the profile only when its request succeeds.
     */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (auth) {
            if (request.getDisplayName() != null) {
                auth.put(uid, FirebaseAuth.NAME, request.getDisplayName());
            }
            return FirebaseAuth.task(() -> null);
        }
    }

    private void checkPhone(String phone, String ownPhone) throws FirebaseAuthException {
        String owner = auth.findUid(FirebaseAuth.PHONE, phone);
        if (owner != null && !owner.equals(uid)) {
            throw new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                    "This credential is already associated with a different user account.");
        }
        if (ownPhone != null) {
            throw alreadyLinked();
        }
    }

    private static FirebaseAuthException alreadyLinked() {
        return new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider.");
    }

    private static FirebaseAuthInvalidUserException mismatch() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                "The supplied credentials do not correspond to the previously signed in user.");
    }
}
