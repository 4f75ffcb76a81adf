/*
 * Stand-in for lite-http (com.litesuits.http), which no registry serves: the members the image
 * library calls, doing real HTTP with HttpURLConnection.
 */
package com.litesuits.http.response;

import android.util.Log;

/** The outcome of one request: its url, status code, result and error. */
public class Response<T> {

    private final String url;
    private int code;
    private T result;
    private Exception exception;

    public Response(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void printInfo() {
        Log.i("LiteHttp", url + " -> " + code + (exception == null ? "" : " " + exception));
    }
}
