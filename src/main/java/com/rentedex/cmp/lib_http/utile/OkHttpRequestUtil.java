/*
 * Wraps one shared OkHttpClient whose cookie jar is CookieManager.COOKIE_JAR, so every call sends
 * and refreshes the session id. The sync methods block the calling thread and throw on a non-2xx
 * status. The async methods go through enqueue, which reads the whole body on OkHttp's thread and
 * posts onSuccess or onError to the main looper, with the error built by
 * CMPToJsErrorEntityUtile.creatError. The timeout variant builds a client from the shared one with
 * newBuilder, which keeps the same dispatcher, connection pool and cookie jar.
 */
package com.rentedex.cmp.lib_http.utile;

import android.os.Handler;
import android.os.Looper;

import com.rentedex.cmp.cmpex.CMPToJsErrorEntityUtile;
import com.rentedex.cmp.lib_http.cookie.CookieManager;
import com.rentedex.cmp.lib_http.handler.CMPStringHttpResponseHandler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The app's HTTP requests (JSON bodies, the session cookie); answers come on the main thread. */
public class OkHttpRequestUtil {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * 15 s to connect and 30 s for each read, with no limit on the whole call unless a caller sets
     * one.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .cookieJar(CookieManager.COOKIE_JAR)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /** Posts the JSON body and waits for the answer's text; a non-2xx status throws. */
    public static String postSyncString(String url, String jsonBody) throws IOException {
        try (Response response = CLIENT.newCall(post(null, url, jsonBody)).execute()) {
            // The body is read before the status check, so the exception message carries the
            // server's text.
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + body);
            }
            return body;
        }
    }

    /** Gets the url and waits for the answer's bytes; a non-2xx status throws. */
    public static byte[] getSyncBytes(String url) throws IOException {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + url);
            }
            // Reads the whole body into memory. The try-with-resources closes the response once
            // the bytes are returned or an exception is thrown.
            return response.body().bytes();
        }
    }

    public static void postAsync(String url, String jsonBody, CMPStringHttpResponseHandler handler) {
        enqueue(CLIENT, post(null, url, jsonBody), handler);
    }

    /** As postAsync, tagged (the tag names the request in logs). */
    public static void postAsync(String tag, String url, String jsonBody, CMPStringHttpResponseHandler handler) {
        enqueue(CLIENT, post(tag, url, jsonBody), handler);
    }

    public static void postAsync(String url, String jsonBody, int timeoutMs, CMPStringHttpResponseHandler handler) {
        // callTimeout limits the whole call, from connecting to reading the body; 5000, for
        // example, gives up after 5 seconds.
        enqueue(CLIENT.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build(), post(null, url, jsonBody), handler);
    }

    public static void getAsync(String url, CMPStringHttpResponseHandler handler) {
        enqueue(CLIENT, new Request.Builder().url(url).get().build(), handler);
    }

    /** Cancels every request under way; their handlers get the -1009 error. */
    public static void cancelRequest() {
        // Acts on the shared dispatcher, which the timeout variant's clients also use, so their
        // calls are cancelled too.
        CLIENT.dispatcher().cancelAll();
    }

    private static Request post(String tag, String url, String jsonBody) {
        // A null body is sent as an empty body with the JSON media type.
        return new Request.Builder().url(url).tag(tag).post(RequestBody.create(JSON, jsonBody == null ? "" : jsonBody)).build();
    }

    private static void enqueue(OkHttpClient client, Request request, CMPStringHttpResponseHandler handler) {
        // Created for each call. Every callback is posted to it, so handlers always run on the
        // main thread.
        Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Socket timeouts are InterruptedIOExceptions, so a timeout on a call that was not
                // cancelled gives -1001. A cancelled call and any other IO failure give -1009, and
                // the request URL is passed with the message.
                int code = e instanceof InterruptedIOException && !call.isCanceled() ? -1001 : -1009;
                main.post(() -> handler.onError(CMPToJsErrorEntityUtile.creatError(code, String.valueOf(e.getMessage()), request.url().toString())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    // The body is read fully here, off the main thread, and the response is closed
                    // even if reading throws, so the posted lambdas only need the string.
                    body = response.body() == null ? "" : response.body().string();
                } finally {
                    response.close();
                }
                // Any 2xx status counts as success, even with an empty body.
                if (response.isSuccessful()) {
                    main.post(() -> handler.onSuccess(body));
                } else {
                    // A non-2xx status passes the status code, then the body (or the HTTP reason
                    // phrase when the body is empty), then the body again. For example, a 500 with
                    // body "x" gives 500, "x", "x".
                    main.post(() -> handler.onError(CMPToJsErrorEntityUtile.creatError(response.code(), body.isEmpty() ? response.message() : body, body)));
                }
            }
        });
    }
}
