/*
 * Stand-in for lite-http (com.litesuits.http), which no registry serves: the members the image
 * library calls, doing real HTTP with HttpURLConnection.
 */
package com.litesuits.http.request.content.multi;

import java.io.InputStream;

/** A file part of a multipart body, read from a stream. */
public class InputStreamPart {

    final String name;
    final InputStream stream;
    final String fileName;
    final String contentType;

    public InputStreamPart(String name, InputStream stream, String fileName, String contentType) {
        this.name = name;
        this.stream = stream;
        this.fileName = fileName;
        this.contentType = contentType;
    }
}
