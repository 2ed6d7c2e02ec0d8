package com.dorvoto.api.gson;

/**
 * Token of one canvas, sent as X-Canvas-Auth.
 */
public class EsTokenResponse {
    public String token;
}
