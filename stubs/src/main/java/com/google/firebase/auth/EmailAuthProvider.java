// Stand-in for Firebase Auth's EmailAuthProvider (com.google.firebase.auth): Firebase Auth is a
// sign-in service that is not served as a library here; the stand-in keeps accounts on the
// device (see FirebaseAuth).
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
