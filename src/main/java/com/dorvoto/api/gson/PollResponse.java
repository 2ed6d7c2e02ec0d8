package com.dorvoto.api.gson;

/**
 * Answer of the project poll; no field is read.
 */
public class PollResponse {
}
