/*
 * Stand-in for lite-http (com.litesuits.http), which no registry serves: the members the image
 * library calls, doing real HTTP with HttpURLConnection.
 */
package com.litesuits.http.request.query;

/** Marks that model parameters go out as JSON. */
public class JsonQueryBuilder {
}
