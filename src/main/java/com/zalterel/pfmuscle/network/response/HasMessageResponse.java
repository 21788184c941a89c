/*
 * Gson fills total from the reply. It stays 0 if the key is missing.
 */
package com.zalterel.pfmuscle.network.response;

import java.io.Serializable;

/**
 * 未读消息数
 */
public class HasMessageResponse implements Serializable{

    private static final long serialVersionUID = 7697324668160990511L;
    private int total;

    public int getTotal() {
        return total;
    }
}
