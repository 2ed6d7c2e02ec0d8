package com.dorvoto.api.gson;

/**
 * Error body of the calls that have no field errors, e.g. {"detail": "Not found."}; no field is
 * read.
 */
public class Error {
}
