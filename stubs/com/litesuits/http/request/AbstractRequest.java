/*
 * Stand-in for lite-http (com.litesuits.http), which no registry serves: the members the image
 * library calls, doing real HTTP with HttpURLConnection.
 */
package com.litesuits.http.request;

import com.litesuits.http.request.content.multi.MultipartBody;
import com.litesuits.http.request.param.CacheMode;
import com.litesuits.http.request.param.HttpMethods;

import java.util.Map;

/** A request: url, method, headers, body, cache mode and folder; the subclass turns the bytes into T. */
public abstract class AbstractRequest<T> {

    private final String url;
    private HttpMethods method;
    private Map<String, String> headers;
    private MultipartBody httpBody;
    private CacheMode cacheMode;
    private String cacheDir;

    protected AbstractRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethods getMethod() {
        return method;
    }

    public AbstractRequest<T> setMethod(HttpMethods method) {
        this.method = method;
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public AbstractRequest<T> setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public MultipartBody getHttpBody() {
        return httpBody;
    }

    public AbstractRequest<T> setHttpBody(MultipartBody httpBody) {
        this.httpBody = httpBody;
        return this;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public AbstractRequest<T> setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public AbstractRequest<T> setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
        return this;
    }

    public abstract T parse(byte[] data, String charSet);
}
