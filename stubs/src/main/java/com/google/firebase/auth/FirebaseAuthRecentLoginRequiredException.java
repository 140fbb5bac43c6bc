// Stand-in for Firebase Auth's FirebaseAuthRecentLoginRequiredException (com.google.firebase.auth): Firebase Auth is a
// sign-in service that is not served as a library here; the stand-in keeps accounts on the
// device (see FirebaseAuth).
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthInvalidUserException {

    public FirebaseAuthRecentLoginRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
