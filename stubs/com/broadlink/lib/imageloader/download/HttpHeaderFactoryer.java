/*
 * Stand-in for the maker's image loader class
 * com.broadlink.lib.imageloader.download.HttpHeaderFactoryer: the HTTP headers sent with every
 * image download (e.g. the user id and session for the cloud's pictures). It is a
 * universal-image-loader downloader that adds them, for the loader's configuration.
 */
package com.broadlink.lib.imageloader.download;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeaderFactoryer extends BaseImageDownloader {

    private static final Map<String, String> sHeaders = new LinkedHashMap<String, String>();

    public HttpHeaderFactoryer(Context context) {
        super(context);
    }

    /** Sends this header with every later image download (a null value stops sending it). */
    public static synchronized void setHeader(String name, String value) {
        if (value == null) {
            sHeaders.remove(name);
        } else {
            sHeaders.put(name, value);
        }
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        synchronized (HttpHeaderFactoryer.class) {
            for (Map.Entry<String, String> header : sHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }
}
