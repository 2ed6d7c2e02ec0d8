package com.dorvoto.db.entities;

/**
 * The gravatar details the server sends with a user (JSON "gravatar_data"); not stored.
 */
public class GravatarData {
    public String url;
}
