/*
 * Stand-in for lite-http (com.litesuits.http), which no registry serves: the members the image
 * library calls, doing real HTTP with HttpURLConnection.
 */
package com.litesuits.http;

import android.content.Context;
import android.os.SystemClock;

import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.CacheMode;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Runs a request on the caller's thread: with its headers (the common ones first), retried as
 * configured; CacheFirst answers from the request's cache folder when it holds the url, and a
 * fetched answer is kept there. Returns null when the request fails.
 */
public class LiteHttp {

    private final HttpConfig config;

    LiteHttp(HttpConfig config) {
        this.config = config;
    }

    public static HttpConfig build(Context context) {
        return new HttpConfig(context);
    }

    public <T> T perform(AbstractRequest<T> request) {
        Response<T> response = new Response<T>(request.getUrl());
        CacheMode cacheMode = request.getCacheMode() == null ? config.defaultCacheMode : request.getCacheMode();
        File cacheFile = request.getCacheDir() == null ? null : new File(request.getCacheDir(), md5(request.getUrl()));
        try {
            byte[] data = null;
            // A cached file is used however old it is, because defaultCacheExpireMillis is never
            // checked; lite-http sends a request whose cache entry has expired back to the
            // network.
            if (cacheMode == CacheMode.CacheFirst && cacheFile != null && cacheFile.exists()) {
                data = read(new FileInputStream(cacheFile));
                response.setCode(HttpURLConnection.HTTP_OK);
            }
            if (data == null) {
                data = fetchWithRetries(request, response);
                if (data == null && cacheMode == CacheMode.NetFirst && cacheFile != null && cacheFile.exists()) {
                    data = read(new FileInputStream(cacheFile));
                }
                if (data != null && cacheMode != CacheMode.NetOnly && cacheFile != null) {
                    cacheFile.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(cacheFile);
                    out.write(data);
                    out.close();
                }
            }
            if (data == null) {
                throw new HttpException("status code " + response.getCode());
            }
            T result = request.parse(data, config.defaultCharSet);
            response.setResult(result);
            if (config.globalHttpListener != null) {
                config.globalHttpListener.onSuccess(result, response);
            }
            return result;
        } catch (Exception e) {
            response.setException(e);
            if (config.globalHttpListener != null) {
                config.globalHttpListener.onFailure(e instanceof HttpException ? (HttpException) e : new HttpException(e), response);
            }
            return null;
        }
    }

    private <T> byte[] fetchWithRetries(AbstractRequest<T> request, Response<T> response) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt <= config.defaultMaxRetryTimes; attempt++) {
            if (attempt > 0) {
                SystemClock.sleep(config.retrySleepMillis);
            }
            try {
                return fetch(request, response);
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    private <T> byte[] fetch(AbstractRequest<T> request, Response<T> response) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(config.connectTimeout);
            connection.setReadTimeout(config.socketTimeout);
            connection.setInstanceFollowRedirects(config.defaultMaxRedirectTimes > 0);
            if (config.userAgent != null) {
                connection.setRequestProperty("User-Agent", config.userAgent);
            }
            for (NameValuePair pair : config.commonHeaders) {
                connection.setRequestProperty(pair.getName(), pair.getValue());
            }
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                    if (entry.getValue() != null) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
            HttpMethods method = request.getMethod() == null ? config.defaultHttpMethod : request.getMethod();
            // Only POST is set explicitly; any other HttpMethods value goes out as
            // HttpURLConnection's default GET, whereas lite-http sends each method as named.
            if (method == HttpMethods.Post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (request.getHttpBody() != null) {
                    connection.setRequestProperty("Content-Type", request.getHttpBody().getContentType());
                    OutputStream out = connection.getOutputStream();
                    request.getHttpBody().writeTo(out);
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            response.setCode(code);
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return String.format("%032x", new BigInteger(1, digest.digest(text.getBytes("UTF-8"))));
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }
}
