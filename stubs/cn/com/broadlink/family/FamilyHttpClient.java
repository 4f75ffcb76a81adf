/*
 * Stand-in for the maker's family SDK (not the real one): the HTTP client of the family service,
 * posting to the cloud stand-in. Headers go out as given, with the token; a multipart post sends
 * the body as the part "text" and the file as "picdata". A failed request gives null.
 */
package cn.com.broadlink.family;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

class FamilyHttpClient {
    private static FamilyHttpClient sInstance;

    String appKey;

    static synchronized FamilyHttpClient getInstance() {
        if (sInstance == null) {
            sInstance = new FamilyHttpClient();
        }
        return sInstance;
    }

    String post(String url, Map<String, String> headerMap, String body, String token) {
        byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        return send(url, headerMap, token, "application/json;charset=utf-8", data);
    }

    String multipartPost(String url, Map<String, String> headerMap, String body, File file, String token) {
        try {
            String boundary = "----family" + System.nanoTime();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            part(out, boundary, "text", null, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            if (file != null) {
                part(out, boundary, "picdata", file.getName(), Files.readAllBytes(file.toPath()));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return send(url, headerMap, token, "multipart/form-data; boundary=" + boundary, out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    private static void part(ByteArrayOutputStream out, String boundary, String name, String fileName, byte[] data)
            throws Exception {
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"") + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private String send(String url, Map<String, String> headerMap, String token, String type, byte[] data) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            if (token != null) {
                connection.setRequestProperty("token", token);
            }
            if (headerMap != null) {
                for (Map.Entry<String, String> header : headerMap.entrySet()) {
                    if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
            }
            connection.disconnect();
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
