/*
 * Base class for paged stock image sources. A subclass builds a request URL in load and passes it
 * to loadJson. loadJson fetches the URL through the OkHttpClient made once in the constructor,
 * decodes the JSON into the subclass's type T, and converts it with toStockImageDataList. The
 * other abstract methods supply the page size, whether queries are taken, and display resources.
 */
package com.dorvoto.canvas.stock;

import android.content.res.Resources;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public abstract class StockImageProvider<T> {

    private final OkHttpClient client;

    protected abstract List<StockImageData> toStockImageDataList(T response);

    public abstract List<StockImageData> load(String query, int page) throws IOException;

    public abstract int pageSize();

    public abstract boolean isSearchable();

    public abstract int getTitle();

    public abstract int getIconPadding(final Resources res);

    public abstract int getNumColResId();

    public StockImageProvider(boolean disableHttp2) {

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // When set, the client offers only HTTP/1.1; otherwise OkHttp keeps its default protocol
        // list.
        if (disableHttp2) {
            builder.protocols(Arrays.asList(Protocol.HTTP_1_1));
        }

        client = builder.build();

    }

    protected List<StockImageData> loadJson(String url, Class<T> clazz) throws IOException {

        final Request request = new Request.Builder().url(url).build();

        // execute() is synchronous, so this blocks the calling thread until the response arrives.
        final Response response = client.newCall(request).execute();

        if (!response.isSuccessful()) {
            // The body is closed before throwing so the connection is released; the message
            // carries the status code and the URL.
            response.body().close();
            throw new IOException("Unexpected response code " + response.code() + " for " + url);
        }

        final String bodyAsString = response.body().string();

        final GsonBuilder jsonBuilder = new GsonBuilder();

        // Maps camelCase Java fields to snake_case JSON keys, so previewUrl is read from
        // "preview_url".
        jsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

        final Gson gson = jsonBuilder.create();
        final JsonParser parser = new JsonParser();

        String json = bodyAsString;

        // A plain array is used as is, otherwise the "results" array of the object is taken if present
        try {
            parser.parse(json).getAsJsonArray();
        } catch (IllegalStateException e) {
            try {
                // getAsJsonArray throws IllegalStateException for anything but an array, which
                // leads here. When the object has no "results" key, get returns null and toString
                // throws, so the whole body is decoded unchanged.
                json = parser.parse(json).getAsJsonObject().get("results").toString();
            } catch (NullPointerException ex) {}
        }

        final T wrapper = gson.fromJson(json, clazz);

        return toStockImageDataList(wrapper);

    }

}
