package com.zalterel.pfmuscle.network.exception;

/**
 * A failure the screens show to the user: a failure code from the backend with its message, or
 * an error CustomException has classified.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = -2863179504425173561L;
    private final int code;
    private final String displayMessage;

    public ApiException(int code, String displayMessage) {
        super(displayMessage);
        this.code = code;
        this.displayMessage = displayMessage;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
