package com.rentedex.cmp.cmpex;

import org.json.JSONException;
import org.json.JSONObject;

/** Errors in the JSON form {code, message, detail} the web pages and the HTTP layer hand on. */
public class CMPToJsErrorEntityUtile {

    public static JSONObject creatError(int code, String message, String detail) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
            error.put("detail", detail);
        } catch (JSONException e) {
            // keys are never null
        }
        return error;
    }

    public static CMPErrorCode getCMPError(JSONObject error) {
        if (error == null) {
            return new CMPErrorCode(-1, "", "");
        }
        return new CMPErrorCode(error.optInt("code", -1), error.optString("message"), error.optString("detail"));
    }
}
