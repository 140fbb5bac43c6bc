/*
 * An immutable holder for four details of the signed-in user: display name, phone number, email
 * and uid. They are set once by the constructor and only read through getters, so this object does
 * not follow later changes to the account.
 */
package com.ralratia.lib.core.model;

/**
 * Snapshot of the signed-in user's details.
 */
public class User {

    private final String displayName;
    private final String phoneNumber;
    private final String email;
    private final String uid;

    public User(String displayName, String phoneNumber, String email, String uid) {
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.uid = uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }
}
