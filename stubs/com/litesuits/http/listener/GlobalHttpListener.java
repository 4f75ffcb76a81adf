/*
 * Stand-in for lite-http (com.litesuits.http), which no registry serves: the members the image
 * library calls, doing real HTTP with HttpURLConnection.
 */
package com.litesuits.http.listener;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;

/** Told of every request's end. */
public abstract class GlobalHttpListener {

    public void onSuccess(Object data, Response<?> res) {
    }

    public void onFailure(HttpException e, Response<?> res) {
    }
}
