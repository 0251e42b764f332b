package com.rentedex.cmp.cmpex;

/** An error as the app hands it on: code, message for the user, detail. */
public class CMPErrorCode {

    private final int code;
    private final String message;
    private final String detail;

    public CMPErrorCode(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }
}
