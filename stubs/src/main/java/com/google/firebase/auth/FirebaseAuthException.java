// Stand-in for Firebase Auth's FirebaseAuthException (com.google.firebase.auth): Firebase Auth is a
// sign-in service that is not served as a library here; the stand-in keeps accounts on the
// device (see FirebaseAuth).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
