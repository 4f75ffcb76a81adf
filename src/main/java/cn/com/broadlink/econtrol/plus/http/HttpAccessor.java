package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.broadlink.econtrol.plus.common.BLLog;

import com.alibaba.fastjson.JSON;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Blocking HTTP access to the cloud (call it off the main thread).
 * The method given to the constructor: 1 posts the body (a byte[] or String as it is, any other
 * object as fastjson JSON), 2 gets (the fields of the request object become the query string),
 * 3 posts multipart (File fields as files, the others as text; a String as it is).
 * Every non-null field of the header object (or entry of a header Map) goes out as a header of
 * its own name. The answer becomes the result class asked for: byte[] and String as they come,
 * any other class by fastjson. A failed request (no connection, HTTP status other than 200, a
 * body that does not parse) gives null.
 */
public class HttpAccessor {

    private static final String TAG = "HttpAccessor";

    public static final int METHOD_POST = 1;
    public static final int METHOD_GET = 2;
    public static final int METHOD_POST_MULTIPART = 3;

    private static final int TIMEOUT = 30 * 1000;

    protected Context mContext;

    /** Posts to the main thread (toasts). */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    protected int mMethod;

    protected volatile boolean mStoped;

    /** The request in flight of an accessor that goes through the Apache client (getHttpClient). */
    protected HttpRequestBase mHttpRequest;

    private boolean mEnableJsonLog = true;

    public HttpAccessor(Context context, int method) {
        mContext = context;
        mMethod = method;
    }

    public <T> T execute(String url, Object params, Class<T> resultType) {
        return execute(url, null, params, resultType);
    }

    public <T> T execute(String url, Object headParam, Object params, Class<T> resultType) {
        try {
            return access(url, headParam, params, resultType);
        } catch (Exception e) {
            onException(e);
        }
        return null;
    }

    protected <T> T access(String url, Object headParam, Object params, Class<T> resultType) throws Exception {
        mStoped = false;
        String destUrl = url;
        if (mMethod == METHOD_GET && params != null) {
            String query = params instanceof String ? (String) params : queryString(params);
            if (query.length() > 0) {
                destUrl += (destUrl.contains("?") ? "&" : "?") + query;
            }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(destUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            setHeaders(connection, headParam);

            if (mMethod == METHOD_GET) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // A text given to the multipart poster is a body already: it goes as it is.
                if (mMethod == METHOD_POST_MULTIPART && !(params instanceof String)) {
                    writeMultipart(connection, params);
                } else {
                    writeBody(connection, params);
                }
            }

            int code = connection.getResponseCode();
            if (mStoped) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Status Code : " + code);
            }
            byte[] body = readAll(connection.getInputStream());
            if (mStoped || body.length == 0) {
                return null;
            }
            return parse(body, resultType);
        } finally {
            connection.disconnect();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T parse(byte[] body, Class<T> resultType) {
        if (resultType == null) {
            return null;
        }
        if (resultType == byte[].class) {
            return (T) body;
        }
        String text = new String(body, Charset.forName("UTF-8"));
        if (mEnableJsonLog) {
            BLLog.d(TAG, text);
        }
        if (resultType.isAssignableFrom(String.class)) {
            return (T) text;
        }
        return JSON.parseObject(text, resultType);
    }

    private void setHeaders(HttpURLConnection connection, Object headParam) throws IllegalAccessException {
        if (headParam == null) {
            return;
        }
        if (headParam instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) headParam).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    connection.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            return;
        }
        for (Field field : DataParseUtils.getFields(headParam.getClass(), Object.class)) {
            field.setAccessible(true);
            Object value = field.get(headParam);
            if (value != null) {
                connection.setRequestProperty(field.getName(), String.valueOf(value));
            }
        }
    }

    private void writeBody(HttpURLConnection connection, Object params) throws IOException {
        byte[] body;
        if (params == null) {
            body = new byte[0];
        } else if (params instanceof byte[]) {
            body = (byte[]) params;
            connection.setRequestProperty("Content-Type", "application/octet-stream");
        } else {
            String text = params instanceof String ? (String) params : JSON.toJSONString(params);
            body = text.getBytes(Charset.forName("UTF-8"));
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        }
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    private void writeMultipart(HttpURLConnection connection, Object params) throws Exception {
        MultipartBodyWriter writer = new MultipartBodyWriter(params);
        connection.setRequestProperty("Content-Type", writer.getContentType());
        OutputStream out = connection.getOutputStream();
        try {
            writer.writeTo(out);
        } finally {
            out.close();
        }
    }

    private static String queryString(Object params) throws Exception {
        StringBuilder builder = new StringBuilder();
        List<Field> fields = DataParseUtils.getFields(params.getClass(), Object.class);
        for (Field field : fields) {
            field.setAccessible(true);
            Object value = field.get(params);
            if (value != null) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(field.getName()).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        }
        return builder.toString();
    }

    private byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[0x2000];
            for (int n; (n = in.read(buf)) != -1 && !mStoped; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * An Apache HTTP client with this accessor's timeout, for accessors that build their own
     * requests. It speaks plain http only (the cloud's scheme), which also keeps it clear of the
     * older Apache SSL classes the Android runtime carries.
     */
    protected HttpClient getHttpClient() {
        Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
        return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(schemes))
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build())
                .build();
    }

    public void enableJsonLog(boolean enableJsonLog) {
        mEnableJsonLog = enableJsonLog;
    }

    protected void onException(Exception e) {
        BLLog.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
