/*
 * Stand-in for the app's fork of the Apache Cordova hybrid web container (no registry serves
 * it): the result a plugin hands back to the page, a status and a message as JSON text; a result
 * that keeps the callback leaves the call open for more.
 */
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {

    /** The status codes the page's callback receives. */
    public enum Status {
        OK(1),
        CLASS_NOT_FOUND_EXCEPTION(2),
        INVALID_ACTION(7),
        JSON_EXCEPTION(8),
        ERROR(9);

        public final int code;

        Status(int code) {
            this.code = code;
        }
    }

    private final Status status;
    private final String message;
    private boolean keepCallback;

    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message == null ? null : JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = message == null ? null : message.toString();
    }

    public Status getStatus() {
        return status;
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    /** The message as JSON text ("null" when there is none). */
    public String getMessage() {
        return message == null ? "null" : message;
    }
}
