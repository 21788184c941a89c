/*
 * Serializable payload for replies typed Response<EmptyResponse>, holding a single int exposed
 * through getObject and setObject.
 */
package com.zalterel.pfmuscle.network.response;

import java.io.Serializable;

public class EmptyResponse implements Serializable{

    private static final long serialVersionUID = -1352754471110045779L;
    private int mObject;

    public int getObject() {
        return mObject;
    }

    public void setObject(int object) {
        mObject = object;
    }
}
