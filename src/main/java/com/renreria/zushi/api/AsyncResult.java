package com.renreria.zushi.api;

/**
 * One HTTP exchange's outcome: the response code, the body text and any exception.
 */
public class AsyncResult {

    private int responseCode;

    private String data;

    private Exception exception;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
