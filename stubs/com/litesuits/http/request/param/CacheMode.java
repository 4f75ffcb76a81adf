/*
 * Stand-in for lite-http (com.litesuits.http), which no registry serves: the members the image
 * library calls, doing real HTTP with HttpURLConnection.
 */
package com.litesuits.http.request.param;

/** NetOnly: always the network; NetFirst: the network, the cache when it fails; CacheFirst: the cache when it holds the url. */
public enum CacheMode {
    NetOnly,
    NetFirst,
    CacheFirst
}
