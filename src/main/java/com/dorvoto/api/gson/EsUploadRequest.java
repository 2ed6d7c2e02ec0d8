package com.dorvoto.api.gson;

/**
 * Asks the server to fetch the image at url and keep it under filename.
 */
public class EsUploadRequest {
    private String url;
    private String filename;

    public EsUploadRequest(String url, String filename) {
        this.url = url;
        this.filename = filename;
    }
}
