package com.dorvoto.api.gson;

/**
 * Body of login, sign-up and forgotten password; the fields left null are not sent.
 */
public class AppLogin {
    private String email;
    private String password;
    private String name;

    public AppLogin(String email, String password, String name) {
        this.email = email;
        this.password = password;
        this.name = name;
    }
}
