package com.dorvoto.api.gson;

/**
 * Answer of the canvas image uploads; the requests hand it over as the raw string and no field is
 * read.
 */
public class ImgUploadResponse {
}
