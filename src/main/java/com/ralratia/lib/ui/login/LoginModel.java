package com.ralratia.lib.ui.login;

import com.ralratia.lib.ui.base.PresenterModel;

/**
 * Shared by the login, signup and verify screens, so values entered on one screen are shown on the
 * next. The phone number is kept in its full "+" form.
 */
public class LoginModel extends PresenterModel {
    private String email;
    private String name;
    private String phoneNumber;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
