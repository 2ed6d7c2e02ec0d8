package com.dorvoto.api.gson;

import com.dorvoto.db.entities.User;

/**
 * Sign-up answers with the new session token and the user it belongs to.
 */
public class UserTokenResponse {
    public String token;
    public User user;
}
