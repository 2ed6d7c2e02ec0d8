package com.dorvoto.api.gson;

public class TokenResponse {
    public String token;
}
