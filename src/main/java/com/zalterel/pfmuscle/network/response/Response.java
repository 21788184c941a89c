package com.zalterel.pfmuscle.network.response;

import java.io.Serializable;

/**
 * The envelope every backend call answers in (JSON keys are the field names):
 *
 *   {"code": 200, "msg": "...", "data": {...}}
 *
 * code (int): 200 means success; any other value is a failure.
 * msg (String): on a failure, the message shown to the user (ApiException's display message).
 * data: the payload of type T (one of the beans beside this class); it may be left out or null
 * on a success that carries nothing (the calls that answer EmptyResponse).
 */
public class Response<T> implements Serializable {

    private static final long serialVersionUID = 4721365960833160722L;
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
