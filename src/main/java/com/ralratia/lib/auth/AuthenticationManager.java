/*
 * Wraps Firebase Authentication for an app whose accounts need both an email and password and a
 * verified phone number, and counts signup as complete only when both are present. Each public
 * method starts an asynchronous Firebase task and reports the outcome once through an
 * AuthListener, turning Firebase exception types into fixed user-facing messages. Phone flows keep
 * state: performPhoneVerification stores the verification id and resend token from Firebase
 * callbacks, and the three code-entry methods need that id, so a code must be requested first.
 * After each successful change, setFirebaseUser pushes the current User and signup state to every
 * registered IdentityListener, and unexpected failures go to the ProblemReportInterface through
 * the throttled reportProblem.
 */
package com.ralratia.lib.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.ralratia.lib.core.auth.AuthenticationManagerInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.core.model.User;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * The phone verification id, resend token and last number live in instance fields, so the instance
 * that requested a code must also be the one that receives it.
 */
public class AuthenticationManager implements AuthenticationManagerInterface {

    /**
     * Passed to verifyPhoneNumber as the SMS auto-retrieval timeout; when it elapses Firebase
     * calls onCodeAutoRetrievalTimeOut.
     */
    private static final long PHONE_VERIFICATION_TIMEOUT_SECONDS = 120;
    /**
     * These constants are the texts handed to AuthListener.onFailure, and most are also used as
     * the log message for the same failure.
     */
    private static final String MESSAGE_USER_COLLISION_NUMBER = "An account already exists with that phone number.";
    private static final String MESSAGE_USER_COLLISION = "An account already exists with that email address. If you have created an account previously, please use the \"Log In\" page.";
    private static final String MESSAGE_BAD_CODE = "Incorrect phone number or verification code";
    private static final String MESSAGE_BAD_EMAIL_PASS = "Incorrect email address or password";
    private static final String MESSAGE_GOOGLE_ERROR = "There was an error signing you in. Please ensure your device is configured with a Google account at that Google Play Services is up to date.";
    private static final String MESSAGE_NOT_LOGGED_IN = "Must log in with email and password first";
    private static final String MESSAGE_UNKNOWN_ERROR = "There was an unknown error. Please try again later";
    private static final String MESSAGE_USER_INVALID = "User credentials error";
    private static final String MESSAGE_VERIFY_CREDENTIALS_ERROR = "There was an error verifying your credentials. Please request a new code";
    private static final String MESSAGE_RE_LOG_IN = "Please log out, then back in to verify your credentials before changing your details.";
    private static final String MESSAGE_RESET_FAILED = "Failed to send password reset email. Please ensure you have entered the correct email address";
    /**
     * Set in onCodeSent and passed back to Firebase only when the same number is verified again,
     * which forces the SMS to be sent again.
     */
    private PhoneAuthProvider.ForceResendingToken phoneForceResendingToken;
    /**
     * Stays null until a code has been requested; while it is null every code-entry method fails
     * with MESSAGE_VERIFY_CREDENTIALS_ERROR.
     */
    private String phoneVerificationId;
    /**
     * A set, so a listener added twice is registered once; setFirebaseUser notifies them in no
     * fixed order.
     */
    private Set<IdentityListener> identityListeners = new HashSet<>();
    private ProblemReportInterface problemReporter;
    /**
     * Holds the number from the last verification request that started without throwing; it
     * decides whether the resend token applies.
     */
    private String lastSentNumber;
    /**
     * Together with lastReportedTime, this lets reportProblem skip repeated reports of the same
     * exception class.
     */
    private Exception lastReported;
    private long lastReportedTime = 0;

    public AuthenticationManager(ProblemReportInterface problemReporter) {
        this.problemReporter = problemReporter;
    }

    @Override
    public void addIdentityListener(IdentityListener identityListener) {
        identityListeners.add(identityListener);
    }

    @Override
    public void removeIdentityListener(IdentityListener identityListener) {
        identityListeners.remove(identityListener);
    }

    @Override
    public User getUser() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // A new User snapshot is built on every call from the current Firebase user, so callers
        // see profile changes only by calling again; null means nobody is signed in.
        return firebaseUser != null ? new User(firebaseUser.getDisplayName(), firebaseUser.getPhoneNumber(), firebaseUser.getEmail(), firebaseUser.getUid()) : null;
    }

    @Override
    public void signOut() {
        Timber.i("User signed out");
        FirebaseAuth.getInstance().signOut();
        // Listeners are told after the sign-out, so they receive a null user and false for signup
        // completion.
        setFirebaseUser();
    }

    @Override
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isUserSignupCompleted() {
        // True only when a user is signed in and both the phone number and the email are non-null
        // and non-empty; for example, a user who has signed in by phone but has no email yet gives
        // false.
        return (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber() != null && !FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber().isEmpty() && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null && !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty());
    }

    @Override
    public void createUserWithEmailAndPassword(final String emailAddress, final String password,
                                               final String name, final AuthListener authListener) {
        Timber.i("createUserWithEmailAndPassword: %s", emailAddress);
        // A signed-in user who already has a phone number gets the email and password linked to
        // that same account instead of a second account being created.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber() != null && !FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber().isEmpty()) {
            AuthCredential credential = EmailAuthProvider.getCredential(emailAddress.trim(), password);
            linkUserWithCredential(credential, new AuthListener() {
                @Override
                public void onSuccess(String smsCode) {
                    // Linking succeeded, so only the display name is set next; a null email keeps
                    // updateUserDetails on its profile-only path.
                    updateUserDetails(name, null, null, authListener);
                }

                @Override
                public void onFailure(String message) {
                    // Listeners get the current state before the caller sees the failure, so any
                    // UI bound to them stays consistent.
                    setFirebaseUser();
                    authListener.onFailure(message);
                    Timber.e(MESSAGE_UNKNOWN_ERROR);
                    // The listener only supplies a message, so a freshly created exception gives
                    // the report a stack trace for this call site.
                    reportProblem(message, new Exception("Dummy for stack trace"));
                }
            });
        } else if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null && FirebaseAuth.getInstance().getCurrentUser().getEmail().trim().equals(emailAddress.trim())) {
            authListener.onSuccess(null);
        } else {
            Task<AuthResult> createUserResult;
            try {
                // Starting the task can itself throw, so this is caught on its own and the caller
                // still gets one failure.
                createUserResult = FirebaseAuth.getInstance().createUserWithEmailAndPassword(emailAddress.trim(), password);
            } catch (Exception e) {
                authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
                Timber.e(e, MESSAGE_UNKNOWN_ERROR);
                return;
            }

            try {
                createUserResult.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // On success Firebase has signed in the new account, so listeners are told
                        // before the display name is set.
                        setFirebaseUser();
                        updateUserDetails(name, null, null, authListener);
                    } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                        authListener.onFailure(MESSAGE_USER_COLLISION);
                        Timber.e(task.getException(), MESSAGE_USER_COLLISION);
                    } else if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        authListener.onFailure(task.getException().getMessage());
                        Timber.e(task.getException(), task.getException().getMessage());
                    } else if (task.getException() instanceof FirebaseNetworkException) {
                        authListener.onFailure(task.getException().getMessage());
                        Timber.e(task.getException(), task.getException().getMessage());
                    } else {
                        if (task.getException() != null) {
                            authListener.onFailure(task.getException().getMessage());
                            Timber.e(task.getException(), MESSAGE_UNKNOWN_ERROR);
                            reportProblem("Error in createUserWithEmailAndPassword: " + emailAddress, task.getException());
                        } else {
                            authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
                            Timber.e(task.getException(), MESSAGE_UNKNOWN_ERROR);
                            reportProblem("Error in createUserWithEmailAndPassword: " + emailAddress, task.getException());
                        }
                    }
                });
            } catch (Exception e) {
                // Covers exceptions raised while attaching the completion listener.
                authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
                Timber.e(e, MESSAGE_UNKNOWN_ERROR);
                reportProblem("Exception in createUserWithEmailAndPassword", e);
            }
        }
    }

    @Override
    public void signInWithEmailAndPassword(String emailAddress, String password, AuthListener listener) {
        Timber.i("signInWithEmailAndPassword: %s", emailAddress);
        // Null or empty input is rejected before Firebase is called; the email is trimmed later
        // but the password is used exactly as given.
        if (emailAddress == null || emailAddress.isEmpty() || password == null || password.isEmpty()) {
            listener.onFailure(MESSAGE_BAD_EMAIL_PASS);
            Timber.e(MESSAGE_BAD_EMAIL_PASS);
        } else {
            try {
                // On failure both the failure listener and the completion listener run, so
                // failures are handled only in the first and success only in the second.
                FirebaseAuth.getInstance().signInWithEmailAndPassword(emailAddress.trim(), password).addOnFailureListener((exception) -> {
                    if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                        listener.onFailure(MESSAGE_BAD_EMAIL_PASS);
                        Timber.e(exception, MESSAGE_BAD_EMAIL_PASS);
                    } else if (exception instanceof FirebaseAuthInvalidUserException) {
                        FirebaseAuthInvalidUserException invalidUserException = (FirebaseAuthInvalidUserException) exception;
                        // getErrorMessage appends a detail for known error codes, such as a
                        // missing or disabled account.
                        listener.onFailure(getErrorMessage(MESSAGE_USER_INVALID, invalidUserException.getErrorCode()));
                        Timber.e(exception, MESSAGE_BAD_EMAIL_PASS);
                    } else if (exception instanceof FirebaseTooManyRequestsException) {
                        // A rate-limit error shows Firebase's own message and is not sent to the
                        // problem reporter.
                        listener.onFailure(exception.getMessage());
                        Timber.e(exception);
                    } else {
                        listener.onFailure(MESSAGE_UNKNOWN_ERROR);
                        Timber.e(exception, MESSAGE_UNKNOWN_ERROR);
                        reportProblem("Error in signInWithEmailAndPassword: " + emailAddress, exception);
                    }
                }).addOnCompleteListener((task) -> {
                    // A failure is reported once, by the failure listener above.
                    if (task.isSuccessful()) {
                        setFirebaseUser();
                        listener.onSuccess(null);
                    }
                });
            } catch (Exception e) {
                // Exceptions thrown while starting the sign-in are shown as a Google services
                // problem rather than a credentials problem.
                listener.onFailure(MESSAGE_GOOGLE_ERROR);
                Timber.e(e, MESSAGE_GOOGLE_ERROR);
                reportProblem("Google API Error in signInWithEmailAndPassword: " + emailAddress, e);
            }
        }
    }

    @Override
    public void verifyPhoneNumber(String phoneNumber, Activity activity, AuthListener authListener, VerificationListener verificationListener) {
        Timber.i("verifyPhoneNumber: %s", phoneNumber);
        // Used during signup, when a phone is added to an account already signed in with email;
        // without a signed-in user it fails at once.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            performPhoneVerification(phoneNumber, activity, authListener, verificationListener);
        } else {
            authListener.onFailure(MESSAGE_NOT_LOGGED_IN);
            Timber.e(MESSAGE_NOT_LOGGED_IN);
        }
    }

    @Override
    public void signupVerificationCodeEntered(String code, AuthListener authListener) {
        Timber.i("signupVerificationCodeEntered");
        // The code, the stored verification id and a signed-in user must all be present; the
        // resulting phone credential is linked to that user.
        if (code != null && phoneVerificationId != null && FirebaseAuth.getInstance().getCurrentUser() != null) {

            PhoneAuthCredential credential;
            try {
                // If building the credential throws, the caller is asked to request a new code and
                // linking is never attempted.
                credential = PhoneAuthProvider.getCredential(phoneVerificationId, code);
            } catch (Exception e) {
                Timber.e(e, MESSAGE_UNKNOWN_ERROR);
                authListener.onFailure(MESSAGE_VERIFY_CREDENTIALS_ERROR);
                return;
            }
            linkUserWithCredential(credential, authListener);

        } else {
            authListener.onFailure(MESSAGE_VERIFY_CREDENTIALS_ERROR);
        }

    }

    @Override
    public void numberChangeVerificationCodeEntered(String smsCode, AuthListener authListener) {
        Timber.i("numberChangeVerificationCodeEntered");
        // No signed-in check here, because updatePhoneNumber fails with MESSAGE_NOT_LOGGED_IN when
        // nobody is signed in.
        if (smsCode != null && phoneVerificationId != null) {
            try {
                PhoneAuthCredential credential = PhoneAuthProvider.getCredential(phoneVerificationId, smsCode);
                updatePhoneNumber(credential, authListener);
            } catch (Exception e) {
                Timber.e(e, MESSAGE_BAD_CODE);
                authListener.onFailure(MESSAGE_BAD_CODE);
            }
        } else {
            authListener.onFailure(MESSAGE_VERIFY_CREDENTIALS_ERROR);
        }
    }

    /**
     * Callers check for a signed-in user before calling this; any exception while starting the
     * link is caught below and reported as an unknown error.
     */
    private void linkUserWithCredential(AuthCredential credential, AuthListener authListener) {
        Timber.i("linkUserWithCredential: %s", credential);
        try {
            FirebaseAuth.getInstance().getCurrentUser().linkWithCredential(credential).addOnCompleteListener((task) -> {
                if (task.isSuccessful()) {
                    // A successful link changes the user's email or phone, so listeners get the
                    // new state before the caller is told.
                    setFirebaseUser();
                    authListener.onSuccess(null);
                } else {

                    Exception exception = task.getException();
                    if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                        authListener.onFailure(MESSAGE_BAD_CODE);
                        Timber.e(exception, MESSAGE_BAD_CODE);
                    } else if (exception instanceof FirebaseAuthUserCollisionException) {
                        // The collision text depends on the credential type: a phone credential
                        // means the number is taken, any other means the email is taken.
                        String message = credential instanceof PhoneAuthCredential ? MESSAGE_USER_COLLISION_NUMBER : MESSAGE_USER_COLLISION;
                        authListener.onFailure(message);
                        Timber.e(exception, message);
                    } else if (exception instanceof FirebaseAuthInvalidUserException) {
                        FirebaseAuthInvalidUserException invalidUserException = (FirebaseAuthInvalidUserException) exception;
                        String message = getErrorMessage(MESSAGE_USER_INVALID, invalidUserException.getErrorCode());

                        authListener.onFailure(message);
                        Timber.e(task.getException(), message);
                    } else {
                        authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
                        Timber.e(task.getException(), MESSAGE_UNKNOWN_ERROR);
                        reportProblem("Error in linkUserWithCredential: " + getUser(), task.getException());
                    }
                }
            });
        } catch (Exception e) {
            authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
            Timber.e(e, MESSAGE_UNKNOWN_ERROR);
            reportProblem("Error in linkUserWithCredential: " + getUser(), e);
        }
    }

    @Override
    public void signInWithPhoneNumber(String phoneNumber, Activity activity, AuthListener authListener, VerificationListener verificationListener) {
        Timber.i("signInWithPhoneNumber: %s", phoneNumber);
        // No signed-in check here; onVerificationCompleted and loginVerificationCodeEntered choose
        // between signing in and linking from the current user.
        performPhoneVerification(phoneNumber, activity, authListener, verificationListener);
    }

    @Override
    public void updateUserDetails(String name, String email, String currentPassword, AuthListener authListener) {
        Timber.i("updateUserDetails: %s, %s", name, email);
        try {
            // At least one of name and email must be given and neither may be empty; for example,
            // name "" with email null gives "Value cannot be empty".
            if (name == null && email == null) {
                authListener.onFailure("Invalid details supplied");
                return;
            }
            if ((name != null && name.isEmpty()) || (email != null && email.isEmpty())) {
                authListener.onFailure("Value cannot be empty");
                return;
            }

            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                // With both values given, the profile is updated first and the email change starts
                // only after that succeeds; a failure there leaves the email untouched.
                if (name != null) {
                    UserProfileChangeRequest.Builder profileUpdates = new UserProfileChangeRequest.Builder();
                    profileUpdates.setDisplayName(name);

                    FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates.build()).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            setFirebaseUser();
                            if (email != null) {
                                // Changing the email needs the current password for
                                // reauthentication, which updateEmail checks for.
                                updateEmail(email, currentPassword, authListener);
                            } else {
                                authListener.onSuccess(null);
                            }
                        } else {
                            Exception exception = task.getException();
                            if (exception instanceof FirebaseAuthInvalidUserException) {
                                authListener.onFailure(MESSAGE_VERIFY_CREDENTIALS_ERROR);
                                Timber.w(exception, MESSAGE_VERIFY_CREDENTIALS_ERROR);
                            } else if (exception instanceof FirebaseAuthUserCollisionException) {
                                authListener.onFailure(MESSAGE_USER_COLLISION);
                                Timber.e(exception, MESSAGE_USER_COLLISION);
                            } else {
                                authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
                                Timber.e(exception, MESSAGE_UNKNOWN_ERROR);
                                reportProblem(MESSAGE_UNKNOWN_ERROR, exception);
                            }

                        }

                    });

                } else {
                    // Here name is null, so the earlier check guarantees email is non-null.
                    updateEmail(email, currentPassword, authListener);
                }
            } else {
                authListener.onFailure(MESSAGE_NOT_LOGGED_IN);
            }
        } catch (Exception e) {
            // Any exception thrown while starting the updates ends in a single unknown-error
            // failure.
            authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
        }

    }

    @Override
    public void loginVerificationCodeEntered(String smsCode, AuthListener authListener) {
        Timber.i("loginVerificationCodeEntered");
        if (phoneVerificationId != null && smsCode != null) {
            // The credential is built before the user state is checked, so both the link and the
            // sign-in branches below can use it.
            AuthCredential credential = PhoneAuthProvider.getCredential(phoneVerificationId, smsCode);
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                if (FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber() != null) {
                    // A signed-in user who already has a phone number is treated as logged in, and
                    // the entered code is not submitted.
                    setFirebaseUser();
                    authListener.onSuccess(null);
                } else {
                    // A signed-in user without a phone number gets the phone credential linked to
                    // the account.
                    linkUserWithCredential(credential, authListener);
                }
            } else {
                // With nobody signed in, the phone credential itself signs the user in.
                FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        setFirebaseUser();
                        authListener.onSuccess(null);
                    } else if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        authListener.onFailure(MESSAGE_BAD_CODE);
                        Timber.e(task.getException(), MESSAGE_BAD_CODE);
                    } else {
                        authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
                        Timber.e(task.getException(), MESSAGE_UNKNOWN_ERROR);
                        reportProblem("Error in loginVerificationCodeEntered: " + getUser(), task.getException());
                    }
                });
            }

        } else {
            authListener.onFailure(MESSAGE_VERIFY_CREDENTIALS_ERROR);
        }
    }

    @Override
    public void resetPassword(String emailAddress, final AuthListener authListener) {
        Timber.i("resetPassword: %s", emailAddress);
        try {
            // The email is trimmed before sending; an exception while starting the request goes to
            // the catch block below.
            FirebaseAuth.getInstance().sendPasswordResetEmail(emailAddress.trim()).addOnCompleteListener((task) -> {
                if (task.isSuccessful()) {
                    authListener.onSuccess(null);
                } else {
                    Exception exception = task.getException();
                    if (exception instanceof FirebaseAuthInvalidUserException) {
                        FirebaseAuthInvalidUserException invalidUserException = (FirebaseAuthInvalidUserException) exception;
                        // An unknown or disabled account gets a detailed message; every other
                        // failure gets the generic reset message.
                        String message = getErrorMessage(MESSAGE_USER_INVALID, invalidUserException.getErrorCode());
                        authListener.onFailure(message);
                        Timber.e(task.getException(), message);
                    } else {
                        authListener.onFailure(MESSAGE_RESET_FAILED);
                        Timber.e(task.getException(), MESSAGE_RESET_FAILED);
                    }
                }
            });
        } catch (Exception e) {
            authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
            Timber.e(e, MESSAGE_UNKNOWN_ERROR);
            reportProblem("Error in resetPassword: " + emailAddress, e);
        }
    }

    private void performPhoneVerification(String phoneNumber, Activity activity, AuthListener authListener, VerificationListener verificationListener) {
        Timber.i("performPhoneVerification: %s", phoneNumber);
        // Firebase calls these callbacks later; they capture the number and both listeners from
        // this call and write the verification id and token into shared fields.
        PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Timber.i("onVerificationCompleted: %s", phoneNumber);
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            setFirebaseUser();
                            // The SMS code is passed on so the UI can show it; Firebase gives null
                            // here when verification was instant and no SMS was read.
                            authListener.onSuccess(credential.getSmsCode());
                        } else {
                            authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
                            Timber.e(task.getException(), MESSAGE_UNKNOWN_ERROR);
                            reportProblem("Error in performPhoneVerification: signInWithCredential: " + getUser() + " / " + phoneNumber, task.getException());
                        }
                    });
                } else {
                    if (FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber() != null && !FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber().isEmpty()) {
                        // The wrapper swaps updatePhoneNumber's null success value for the
                        // credential's SMS code, so callers get the same value on every path.
                        updatePhoneNumber(credential, new AuthListener() {
                            @Override
                            public void onSuccess(String smsCode) {
                                authListener.onSuccess(credential.getSmsCode());
                            }

                            @Override
                            public void onFailure(String message) {
                                authListener.onFailure(message);
                            }
                        });
                    } else {
                        linkUserWithCredential(credential, authListener);
                    }
                }

            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // An invalid-credentials failure at this stage is shown with the same message as a
                // wrong code.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    authListener.onFailure(MESSAGE_BAD_CODE);
                    Timber.e(e, MESSAGE_BAD_CODE);
                } else {
                    authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
                    Timber.e(e, MESSAGE_UNKNOWN_ERROR);
                    reportProblem("Error in performPhoneVerification: onVerificationFailed: " + getUser() + " / " + phoneNumber, e);
                }
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                Timber.i("onCodeSent: %s", phoneNumber);
                // Stores the id that the code-entry methods need to build a credential, and the
                // token used when the same number is verified again.
                phoneVerificationId = verificationId;
                phoneForceResendingToken = token;
                // Lets the UI move to code entry; the code itself arrives later through one of the
                // code-entry methods.
                verificationListener.onCodeSent();
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String s) {
                Timber.i("onCodeAutoRetrievalTimeOut: %s", phoneNumber);
                // Keeping the id from the timeout still lets a code typed by hand be submitted
                // after auto-retrieval stops.
                phoneVerificationId = s;
                verificationListener.onTimeOut();
            }
        };
        try {
            // The resend token is reused only when a token exists and the number matches the last
            // request; a different number starts a fresh verification without it.
            if (phoneForceResendingToken != null && lastSentNumber != null && lastSentNumber.equals(phoneNumber)) {
                PhoneAuthProvider.getInstance().verifyPhoneNumber(
                        phoneNumber,        // Phone number to verify
                        PHONE_VERIFICATION_TIMEOUT_SECONDS, // Timeout duration
                        TimeUnit.SECONDS,   // Unit of timeout
                        activity,               // Activity (for callback binding)
                        mCallbacks,            // OnVerificationStateChangedCallbacks
                        phoneForceResendingToken         // ForceResendingToken from callbacks
                );
            } else {
                PhoneAuthProvider.getInstance().verifyPhoneNumber(
                        phoneNumber,        // Phone number to verify
                        PHONE_VERIFICATION_TIMEOUT_SECONDS, // Timeout duration
                        TimeUnit.SECONDS,   // Unit of timeout
                        activity,               // Activity (for callback binding)
                        mCallbacks           // OnVerificationStateChangedCallbacks
                );
            }
            // Recorded only after the request starts without throwing, so a failed attempt does
            // not enable the resend path.
            lastSentNumber = phoneNumber;
        } catch (Exception e) {
            authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
            Timber.e(e, MESSAGE_UNKNOWN_ERROR);
            reportProblem("Error in performPhoneVerification: " + getUser() + " / " + phoneNumber, e);
        }
    }

    /**
     * Appends a detail to the base message for known Firebase error codes and returns the base
     * unchanged otherwise; for example, MESSAGE_USER_INVALID with "ERROR_USER_DISABLED" becomes
     * "User credentials error: The user account has been disabled. ...".
     */
    private String getErrorMessage(String message, String errorCode) {
        switch (errorCode) {
            case "ERROR_USER_NOT_FOUND":
                message += ": The specified user account has not been found. Are you sure you signed up with an email address and password? If this is the first time you are using the new-look app, you will need to create an account via the \"Sign Up\" button on the previous screen.";
                break;
            case "ERROR_USER_DISABLED":
                message += ": The user account has been disabled. Please contact support@company.example for further details";
                break;
            case "ERROR_EMAIL_ALREADY_IN_USE":
                message += ": There is already an account with the specified email address";
                break;
            case "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL":
                message += ": The specified credential is already linked to another account";
                break;
            case "ERROR_CREDENTIAL_ALREADY_IN_USE":
                message += ": The specified email address or phone number is already in use";
                break;
            default:
        }
        return message;
    }

    /**
     * Firebase needs a recent login before an email change, so the user is first reauthenticated
     * with the current email and the given password; performEmailUpdate runs only when that
     * succeeds.
     */
    private void updateEmail(String email, String currentPassword, AuthListener authListener) {
        if (email != null && currentPassword != null) {
            try {
                AuthCredential credential = EmailAuthProvider.getCredential(FirebaseAuth.getInstance().getCurrentUser().getEmail(), currentPassword);
                FirebaseAuth.getInstance().getCurrentUser().reauthenticate(credential)
                        .addOnSuccessListener(aVoid -> performEmailUpdate(email, authListener)).addOnFailureListener(e -> {
                    if (e instanceof FirebaseAuthInvalidCredentialsException) {
                        // A wrong current password gets the same text as a failed email login and
                        // is not sent to the problem reporter.
                        authListener.onFailure(MESSAGE_BAD_EMAIL_PASS);
                        Timber.e(MESSAGE_BAD_EMAIL_PASS);
                    } else {
                        authListener.onFailure(MESSAGE_UNKNOWN_ERROR);
                        Timber.e(e, MESSAGE_UNKNOWN_ERROR);
                        reportProblem(MESSAGE_UNKNOWN_ERROR, e);
                    }
                });
            } catch (Exception e) {
                authListener.onFailure(e.getMessage());
                Timber.e(e, MESSAGE_UNKNOWN_ERROR);
                reportProblem(MESSAGE_UNKNOWN_ERROR, e);
            }
        } else {
            // Both the new email and the current password are required, and a missing one fails
            // before any Firebase call.
            authListener.onFailure(MESSAGE_BAD_EMAIL_PASS);
            Timber.e(MESSAGE_BAD_EMAIL_PASS);
        }
    }

    private void performEmailUpdate(String email, AuthListener authListener) {
        try {
            // On success, listeners get the new email before the caller is told.
            FirebaseAuth.getInstance().getCurrentUser().updateEmail(email).addOnSuccessListener((result) -> {
                setFirebaseUser();
                authListener.onSuccess(null);
            }).addOnFailureListener(e -> {
                // Firebase's own message is passed to the caller, for example when the new email
                // is malformed or already used.
                authListener.onFailure(e.getMessage());
                Timber.e(e, MESSAGE_UNKNOWN_ERROR);
                reportProblem(MESSAGE_UNKNOWN_ERROR, e);
            });
        } catch (Exception e) {
            authListener.onFailure(e.getMessage());
            Timber.e(e, MESSAGE_UNKNOWN_ERROR);
            reportProblem(MESSAGE_UNKNOWN_ERROR, e);
        }
    }

    /**
     * Replaces the signed-in user's number with the verified one; every failure except a collision
     * or a wrong code asks the user to log in again.
     */
    private void updatePhoneNumber(PhoneAuthCredential credential, AuthListener authListener) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // A successful update changes the number, so listeners are told before the caller.
            FirebaseAuth.getInstance().getCurrentUser().updatePhoneNumber(credential).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    setFirebaseUser();
                    authListener.onSuccess(null);
                } else {
                    Exception exception = task.getException();
                    if (exception instanceof FirebaseAuthUserCollisionException) {
                        authListener.onFailure(MESSAGE_USER_COLLISION_NUMBER);
                        Timber.e(exception, MESSAGE_USER_COLLISION_NUMBER);
                    } else if (exception instanceof FirebaseAuthInvalidUserException) {
                        authListener.onFailure(MESSAGE_RE_LOG_IN);
                        Timber.e(exception, MESSAGE_RE_LOG_IN);
                    } else if (exception instanceof FirebaseAuthRecentLoginRequiredException) {
                        authListener.onFailure(MESSAGE_RE_LOG_IN);
                        Timber.e(exception, MESSAGE_RE_LOG_IN);
                    } else if (exception instanceof FirebaseAuthInvalidCredentialsException) {
                        authListener.onFailure(MESSAGE_BAD_CODE);
                        Timber.e(exception, MESSAGE_BAD_CODE);
                    } else {
                        authListener.onFailure(MESSAGE_RE_LOG_IN);
                        Timber.e(exception, MESSAGE_RE_LOG_IN);
                    }
                }
            });
        } else {
            authListener.onFailure(MESSAGE_NOT_LOGGED_IN);
        }
    }

    /**
     * getUser and isUserSignupCompleted are read afresh for each listener, so every listener sees
     * Firebase's current state.
     */
    private void setFirebaseUser() {
        for (IdentityListener identityListener : identityListeners) {
            identityListener.userChanged(getUser(), isUserSignupCompleted());
        }
    }

    private void reportProblem(String message, Exception exception) {
        // Rate-limit errors are never sent to the problem reporter.
        if(exception instanceof FirebaseTooManyRequestsException){
            return;
        }
        // Skip repeats of the same exception type within a minute
        if (lastReported == null || exception == null || !exception.getClass().getSimpleName().equals(lastReported.getClass().getSimpleName()) || System.currentTimeMillis() - lastReportedTime > 60 * 1000) {
            problemReporter.sendProblemReport(message, exception, new Date());
            // Only sent reports reset the timer, so the 60-second window counts from the last
            // report actually sent.
            lastReportedTime = System.currentTimeMillis();
        }
        // Updated even when the report was skipped, so the class check always compares with the
        // most recent exception.
        lastReported = exception;
    }
}
