package com.drarenor.http.client.exception;

/**
 * The MDC answered with an error code instead of data.
 */
public class DWMDCResponseFailedException extends Exception {

    private String errorCode;

    public DWMDCResponseFailedException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return this.errorCode;
    }
}
