package com.rentedex.cmp.lib_http.handler;

/** The handler the reader's requests use; a successful answer is one with an HTTP 2xx status. */
public abstract class CMPCheckSuccessStringHttpResponseHandler extends CMPStringHttpResponseHandler {
}
