/*
 * Holds lists of error messages for the email, name and password fields; each getter returns the
 * first message, or null when its list is null or empty.
 */
package com.dorvoto.api.gson;

public class ErrorSignIn {
    private String[] email;
    private String[] name;
    private String[] password;

    public String getEmailError() {
        return email != null && email.length != 0 ? email[0] : null;
    }

    public String getNameError() {
        return name != null && name.length != 0 ? name[0] : null;
    }

    public String getPasswordError() {
        return password != null && password.length != 0 ? password[0] : null;
    }
}
