/*
 * Immutable record of a failed feedback request, passed to ISendFeedbackResponse.onFailedResponse.
 */
package com.garvano.connection;

/**
 * Why a feedback request failed.
 */
public class ResponseError {
    private final String message;
    private final int code;
    private final Throwable cause;

    /**
     * Fields are set once here and never changed; the constructor does not check for null.
     */
    public ResponseError(String message, int code, Throwable cause) {
        this.message = message;
        this.code = code;
        this.cause = cause;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public Throwable getCause() {
        return cause;
    }
}
