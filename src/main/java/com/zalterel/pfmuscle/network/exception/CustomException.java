/*
 * Maps a Throwable from a network call to an ApiException that carries one of the numeric codes
 * declared here together with the throwable's own message, which may be null.
 */
package com.zalterel.pfmuscle.network.exception;

import android.net.ParseException;

import com.google.gson.JsonParseException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

public class CustomException {

    public static final int UNKNOWN = 1000;//未知错误
    public static final int PARSE_ERROR = 1001;//解析错误
    public static final int NETWORK_ERROR = 1002;//网络错误
    public static final int HTTP_ERROR = 1003;//协议出错

    /**
     * JSON and parse failures give PARSE_ERROR; connection, unknown-host and timeout failures all
     * give NETWORK_ERROR; any other throwable gives UNKNOWN.
     */
    public static ApiException handleException(Throwable e) {
        // ParseException here is the android.net class, so a java.text.ParseException falls
        // through to UNKNOWN.
        if (e instanceof JsonParseException || e instanceof JSONException
                || e instanceof ParseException) {
            return new ApiException(PARSE_ERROR, e.getMessage());
        } else if (e instanceof ConnectException) {
            return new ApiException(NETWORK_ERROR, e.getMessage());
        } else if (e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
            return new ApiException(NETWORK_ERROR, e.getMessage());
        } else {
            return new ApiException(UNKNOWN, e.getMessage());
        }
    }
}
