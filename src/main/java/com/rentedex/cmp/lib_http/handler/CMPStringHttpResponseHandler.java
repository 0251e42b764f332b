package com.rentedex.cmp.lib_http.handler;

import org.json.JSONObject;

/**
 * The answer to a request of OkHttpRequestUtil, on the main thread: the body of a successful
 * answer, or an error {code, message, detail} (code: the HTTP status, -1001 timeout, -1009 no
 * connection).
 */
public abstract class CMPStringHttpResponseHandler {

    public abstract void onSuccess(String response);

    public abstract void onError(JSONObject error);
}
