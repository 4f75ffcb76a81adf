/*
 * Stand-in for lite-http (com.litesuits.http), which no registry serves: the members the image
 * library calls, doing real HTTP with HttpURLConnection.
 */
package com.litesuits.http.request.content.multi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A multipart/form-data body. */
public class MultipartBody {

    private final String boundary = "----LiteHttpBoundary" + System.nanoTime();
    private final List<InputStreamPart> parts = new ArrayList<InputStreamPart>();

    public MultipartBody addPart(InputStreamPart part) {
        parts.add(part);
        return this;
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public void writeTo(OutputStream out) throws IOException {
        for (InputStreamPart part : parts) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name
                    + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: " + part.contentType + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[4096];
            for (int n; (n = part.stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            part.stream.close();
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
