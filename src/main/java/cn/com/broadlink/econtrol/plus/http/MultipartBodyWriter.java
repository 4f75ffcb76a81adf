/*
 * Turns a request object's non-null instance fields into parts of one HttpMultipartEntity, all in
 * the constructor. HttpAccessor then reads getContentType for the request header and calls writeTo
 * with the connection's output stream. Both calls must go to the same writer, because a multipart
 * body is split by the boundary its content type names.
 */
package cn.com.broadlink.econtrol.plus.http;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

/**
 * The multipart body of a request object (HttpAccessor method 3): File fields as files, byte[]
 * fields as binary parts, the others as text, each part named after its field.
 */
class MultipartBodyWriter {

    private final HttpMultipartEntity mEntity = new HttpMultipartEntity(null);

    MultipartBodyWriter(Object params) throws IllegalAccessException, java.io.UnsupportedEncodingException {
        // A null request object leaves the entity without parts.
        if (params == null) {
            return;
        }
        // The parts follow the DataParseUtils field order: the class's own fields before its
        // superclasses' fields.
        for (Field field : DataParseUtils.getFields(params.getClass(), Object.class)) {
            field.setAccessible(true);
            Object value = field.get(params);
            // A null field sends no part at all rather than an empty one.
            if (value == null) {
                continue;
            }
            if (value instanceof File) {
                mEntity.addPart(field.getName(), new FileBody((File) value));
            } else if (value instanceof byte[]) {
                // The field name also serves as the file name of the binary part.
                mEntity.addPart(field.getName(), new ByteArrayBody((byte[]) value, field.getName()));
            } else {
                // Anything else goes as its String.valueOf text in UTF-8; for example, an int
                // field count = 3 becomes a text part named count that holds 3.
                mEntity.addPart(field.getName(), new StringBody(String.valueOf(value), Charset.forName("UTF-8")));
            }
        }
    }

    String getContentType() {
        return mEntity.getContentType().getValue();
    }

    void writeTo(OutputStream out) throws Exception {
        mEntity.writeTo(out);
    }
}
