package com.dorvoto.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import app.canvas.MimeTypes;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import com.dorvoto.R;
import com.dorvoto.db.entities.Entity;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class that makes the call to the server
 *
 * @param <Rs> Type of the object that the server returns and we want to recreate
 */
public class ApiRequest<Rs> {
    public static final String TAG = "api-request";

    public static MediaType JSON = MediaType.parse("application/json");
    public static MediaType IMG = MediaType.parse("image/jpg");
    private String url;
    private OkHttpClient client;
    private Request.Builder builder;
    private Class<Rs> responseClass;
    private Class<?> errorClass;
    private Context context;
    /**
     * The base Filter returns bodies unchanged, so requests without a specific filter are sent and
     * parsed as they are.
     */
    private JsonFilters.Filter filter = new JsonFilters.Filter();
    private boolean hasToken;
    private Entity parent;
    private boolean logoutOn403 = true;
    private boolean rawStringResponse;
    /**
     * Milliseconds that Future.get() without arguments waits before it gives up.
     */
    private int defaultTimeOut;

    public ApiRequest(Context context, OkHttpClient client) {
        builder = new Request.Builder();
        // Only the application context is kept, so a pending request holds no reference to the
        // caller's context.
        this.context = context.getApplicationContext();

        // The client is cloned so that the timeouts set on this request do not change the shared
        // client passed in.
        this.client = client.clone();

        TimeOuts timeOuts = TimeOuts.JSON_API_DEFAULT;
        setTimeout(timeOuts.getReadSeconds(), timeOuts.getWriteSeconds(), timeOuts.getConnSeconds());
        // The future wait is given in seconds and stored in milliseconds; a wait of 30 becomes
        // 30000.
        defaultTimeOut = timeOuts.getFutureWait() * 1000;

        String userAgent = context.getString(R.string.user_agent);
        // A blank user agent string is skipped and no User-Agent header is set.
        if (userAgent != null && userAgent.trim().length() > 0) {
            builder.header("User-Agent", userAgent);
        }
        // Every request built here carries the same tag, so OkHttp can cancel them as a group.
        builder.tag(TAG);
    }

    /**
     * Starts an http call.
     *
     * @return Future to be able to wait.
     */
    public Future<Rs> executeWithFuture() {
        Request request = builder.build();
        Call call = this.client.newCall(request);
        // The future is created before the call is enqueued, so the callback always has a target
        // when it fires.
        final Future<Rs> future = new Future<Rs>(call, defaultTimeOut);
        Listener<Rs, Object> listener = new Listener<Rs, Object>() {
            @Override
            public void onErrorResponse(Throwable t, Object error, int responseCode) {
                future.onErrorResponse(t, error, responseCode);
            }

            @Override
            public void onResponse(Rs response, int responseCode) {
                future.onResponse(response, responseCode);
            }
        };
        call.enqueue(new GsonCallback(listener));
        return future;
    }

    /**
     * Starts an http call without returning a future.
     *
     * @param listener listener to notify of success or error.
     */
    public void executeWithListener(ApiListener<Rs, ?> listener) {
        Request request = builder.build();
        this.client.newCall(request).enqueue(new GsonCallback(listener));
    }

    public void setHeader(String key, String value) {
        this.builder.header(key, value);
    }

    public void setJsonFilter(JsonFilters.Filter filter) {
        this.filter = filter;
    }

    public void setLogoutOn403(boolean logoutOn403) {
        this.logoutOn403 = logoutOn403;
    }

    /**
     * No body is attached, so this overload suits only body-less methods such as GET. OkHttp
     * rejects a null body for POST and PUT.
     */
    public void setMethod(String method, String url) {
        this.builder.url(url);
        this.url = url;
        this.builder.method(method, null);
    }

    public void setMethod(String method, String url, Entity owner, Entity entity) {
        // The owner is kept so that entities parsed from the response get it as their parent.
        this.parent = owner;
        this.url = url;
        String body = GsonUtil.getGson().toJson(entity);

        // if filtering fails the unfiltered body is sent.
        try {
            body = filter.filterRequest(body, this.context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.builder.url(url);
        this.builder.method(method, RequestBody.create(JSON, body));
    }

    public void setMethod(String method, String url, Entity owner, Entity[] entities) {
        this.parent = owner;
        this.url = url;
        String body = GsonUtil.getGson().toJson(entities);

        // if filtering fails the unfiltered body is sent.
        try {
            body = filter.filterRequest(body, this.context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.builder.url(url);
        this.builder.method(method, RequestBody.create(JSON, body));
    }

    /**
     * Sets the method type and creates the url for this request and creates a json body for the
     * passed params using Gson.
     *
     * @param method Request method, for example: "POST","GET", etc
     * @param url    to where we want to make the http call
     * @param param  to be used to create the json body using Gson.
     */
    public void setMethod(String method, String url, Object param) {
        setMethod(method, url, param, true);
    }

    /**
     * Sets the method type and creates the url for this request and creates a json body for the
     * passed params.
     *
     * @param method Request method, for example: "POST","GET", etc
     * @param url    to where we want to make the http call
     * @param param  to be used to create the json body.
     * @param gson   to whether to use Gson to create the body or to do a toString() of the param.
     */
    public void setMethod(String method, String url, Object param, boolean gson) {
        // When gson is false, toString() is sent as is but is still labelled as JSON.
        String body = gson ? GsonUtil.getGson().toJson(param) : param.toString();
        this.url = url;
        this.builder.url(url);
        this.builder.method(method, RequestBody.create(JSON, body));
    }

    public void setMultiPartImgPost(String url, File file, RestApi.ProgressListener listener) {
        setMultiPartImgPost(url, file, "file", "blob", null, listener);
    }

    public void setMultiPartImgPost(String url, File file, String type, String filename, Map<String, String> extraParams, RestApi.ProgressListener progressListener) {
        this.url = url;

        String mime = MimeTypes.getMimeType(file);
        // If the MIME type cannot be determined, the file is sent as image/jpg.
        if (mime == null) {
            mime = "image/jpg";
        }

        MultipartBuilder multipartBuilder = new MultipartBuilder();
        multipartBuilder.type(MultipartBuilder.FORM);
        if (extraParams != null) {
            for (String key : extraParams.keySet()) {
                multipartBuilder.addFormDataPart(key, extraParams.get(key));
            }
        }
        // The extra parameters are added first, so the file is always the last part of the form.
        multipartBuilder.addFormDataPart(type, filename, new CountingFileRequestBody(file, MediaType.parse(mime), progressListener));
        this.builder.url(url);
        this.builder.post(multipartBuilder.build());
    }

    /**
     * With a raw string response, the filtered body is handed over as Rs without parsing, so Rs
     * must be String.
     */
    public void setRawStringResponse(Class<?> errorClass) {
        this.errorClass = errorClass;
        rawStringResponse = true;
    }

    /**
     * Sets the response and error class which will be used to create the object using Gson
     *
     * @param responseClass class for the response
     * @param errorClass    class for the error
     */
    public void setResponseClasses(Class<Rs> responseClass, Class<?> errorClass) {
        this.responseClass = responseClass;
        this.errorClass = errorClass;
    }

    /**
     * Set timeouts for the http call
     *
     * @param read    timeout
     * @param write   timeout
     * @param connect timeout
     */
    public void setTimeout(int read, int write, int connect) {
        // All three values are in seconds and apply only to this request's cloned client.
        this.client.setReadTimeout(read, TimeUnit.SECONDS);
        this.client.setWriteTimeout(write, TimeUnit.SECONDS);
        this.client.setConnectTimeout(connect, TimeUnit.SECONDS);
    }

    /**
     * Sets a token for this request.
     *
     * @param token token sent in the authorization headers
     */
    public void setToken(String token) {

        // hasToken lets a 403 response trigger the token invalidation broadcast. The token is sent
        // under both header names.
        hasToken = true;
        this.builder.header("Authorization", "Token " + token);
        this.builder.header("HTTP_AUTHORIZATION", "Token " + token);
    }

    /**
     * GsonCallback is a Callback that leverages Gson and its annotations to convert the json
     * response to a java class, either the response type or the error type (if it fails).
     */
    private class GsonCallback implements Callback {
        private Listener<Rs, ?> listener;

        private GsonCallback(Listener<Rs, ?> listener) {
            this.listener = listener;
        }

        /**
         * OkHttp invokes the callback on a background thread, so results are posted to the main
         * looper before listeners see them.
         */
        private void postErrorResponse(final Listener listener, final Throwable t, final Object error, final int responseCode) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onErrorResponse(t, error, responseCode);
                }
            });

        }

        private void postResponse(final Listener listener, final Rs response, final int responseCode) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response, responseCode);
                }
            });
        }

        @Override
        public void onFailure(Request request, IOException error) {
            // A code of -1 means no HTTP response was received at all.
            postErrorResponse(listener, error, null, -1);
        }

        @Override
        public void onResponse(Response response) throws IOException {
            final ResponseBody body = response.body();

            if (!response.isSuccessful()) {
                // If the error body cannot be read or parsed, the listener gets a null error
                // object together with the status code.
                Object er = null;
                try {
                    String s = body.string();
                    er = GsonUtil.getGson().fromJson(s, errorClass);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On a 403 for a request that has a token, only the broadcast is sent and the
                // listener is not called. A Future in that case returns only after its timeout.
                if (logoutOn403 && response.code() == 403 && hasToken) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dorvoto.invalidate.token"));
                } else {
                    postErrorResponse(listener, new IOException(), er, response.code());
                }
            } else {
                // Only an explicit length of 0 gives a null response. An unknown length (-1) goes
                // on to parsing.
                if (body.contentLength() == 0) {
                    postResponse(listener, null, response.code());
                } else {
                    try {
                        String s = body.string();
                        try {
                            // If filtering fails, the unfiltered body is parsed.
                            s = filter.filterResponse(s, context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (rawStringResponse) {
                            postResponse(listener, (Rs) s, response.code());
                        } else {
                            // Parsed entities, including arrays of them, get the request's owner
                            // as their parent.
                            Rs responseObject = GsonUtil.getGson().fromJson(s, responseClass);
                            if (responseObject instanceof Entity) {
                                GsonUtil.formatResponse(parent, (Entity) responseObject);
                            }
                            if (responseObject instanceof Entity[]) {
                                GsonUtil.formatResponse(parent, (Entity[]) responseObject);
                            }
                            postResponse(listener, responseObject, response.code());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A read or parse failure is reported as an error with the successful
                        // status code.
                        postErrorResponse(listener, e, null, response.code());
                    }
                }
            }
        }
    }

    public interface Listener<T, Err> {
        /**
         * Called when a response is received.
         *
         * @param response from the server
         */
        void onResponse(T response, int responseCode);

        void onErrorResponse(Throwable t, Err error, int responseCode);
    }

    public static class CountingFileRequestBody extends RequestBody {

        /**
         * Bytes read per step, so progress is reported every 2 KB.
         */
        private static final int SEGMENT_SIZE = 2048;

        private final File file;
        private final MediaType mediaType;
        private final RestApi.ProgressListener listener;

        public CountingFileRequestBody(File file, MediaType mediaType, RestApi.ProgressListener listener) {
            this.file = file;
            this.mediaType = mediaType;
            this.listener = listener;
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            Source source = null;
            try {
                long total = 0;
                source = Okio.source(file);
                long read;

                // Flushing after each segment ties progress to bytes handed to the network rather
                // than bytes read from disk.
                while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                    total += read;
                    sink.flush();
                    if (listener != null) {
                        // Percent of the file length, for example 1024 of 4096 bytes gives 25. An
                        // empty file never enters the loop and reports no progress.
                        listener.onUpdate((int) (((float) total) / contentLength() * 100f));
                    }
                }
            } finally {
                try {
                    // If opening the file failed, source is null. The resulting exception is
                    // swallowed, so the original exception propagates.
                    source.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Future Class, it will notify and/or block on the caller of the `get` methods until the onResponse
     * or onErrorResponse have been called.
     *
     * @param <Rs> Response type
     */
    public static class Future<Rs> implements java.util.concurrent.Future {
        private int responseCode;
        private boolean cancelled;
        private Call call;
        private Throwable throwable;
        private Object error;
        private boolean responseReceived;
        private Rs response;
        private long defaultTimeout;

        public Future(Call call, long defaultTimeout) {
            this.call = call;
            this.defaultTimeout = defaultTimeout;
        }

        /**
         * Outcomes are checked in a fixed order: cancellation wins over an error, an error wins
         * over a response, and if none applies the wait timed out.
         */
        private synchronized Rs doGet(long timeout) throws InterruptedException, ExecutionException, TimeoutException {
            final long expireTime = System.currentTimeMillis() + timeout;
            while (!isDone()) {
                // The wait runs in slices of at most 1 s with the remaining time recomputed each
                // pass. A 30000 ms timeout means up to 30 waits, and waiters also notice a change
                // they were not notified of.
                long surrogateTimeout = Math.min(1000, expireTime - System.currentTimeMillis());
                if (surrogateTimeout <= 0) {
                    break;
                }
                wait(surrogateTimeout);
            }
            if (cancelled) {
                throw new InterruptedException("Cancelled");
            }
            if (throwable != null) {
                throw new ExecutionException(throwable);
            }
            if (responseReceived) {
                return response;
            } else {
                throw new TimeoutException();
            }
        }

        public synchronized boolean cancel(boolean b) {
            if (this.call == null)
                return false;

            if (!isDone()) {
                // call.cancel() runs on its own thread, so the caller, which holds this monitor,
                // does not run it itself.
                new Thread() {
                    public void run() {
                        Future.this.call.cancel();
                    }
                }.start();
                cancelled = true;
                // notify() wakes only one waiter. Any others see the cancellation within their
                // next 1 s slice.
                notify();
                return true;
            } else {
                return false;
            }
        }

        public Rs get() throws InterruptedException, ExecutionException {
            try {
                return doGet(defaultTimeout);
            } catch (TimeoutException e) {
                // get() cannot declare TimeoutException, so a timeout is wrapped in an
                // ExecutionException.
                throw new ExecutionException(e);
            }
        }

        public Rs get(long l, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
            // The timeout is converted to milliseconds; 2 seconds becomes 2000.
            return doGet(TimeUnit.MILLISECONDS.convert(l, timeUnit));
        }

        /**
         * Returns the HTTP status code.
         */
        public int getResponseCode() {
            return responseCode;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public synchronized boolean isDone() {
            // Callers always pass a non-null throwable on error, so an error also counts as done.
            return responseReceived || throwable != null || cancelled;
        }

        /**
         * Waiters are woken only after all fields are set, so they never see a partial result.
         */
        public synchronized void onErrorResponse(Throwable t, Object error, int responseCode) {
            this.throwable = t;
            this.error = error;
            this.responseCode = responseCode;

            notifyAll();
        }

        public synchronized void onResponse(Rs response, int responseCode) {
            this.response = response;
            this.responseCode = responseCode;

            responseReceived = true;
            notifyAll();
        }
    }
}
