// Stand-in for Firebase Auth's AuthCredential (com.google.firebase.auth): Firebase Auth is a
// sign-in service that is not served as a library here; the stand-in keeps accounts on the
// device (see FirebaseAuth).
// An email credential holds email and password; PhoneAuthCredential holds a verification id and code.
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getProvider() {
        return "password";
    }

    @Override
    public String toString() {
        return getProvider() + " credential";
    }
}
