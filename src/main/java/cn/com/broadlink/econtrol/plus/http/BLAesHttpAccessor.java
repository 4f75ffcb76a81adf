package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;

import java.net.URI;

/**
 * Posts its text body AES-encrypted (BLEncryptUtils.aesNoPadding), the key being the MD5 of the
 * URL's path, which the server knows as well. Answers come back as plain JSON.
 */
public class BLAesHttpAccessor extends HttpAccessor {

    public BLAesHttpAccessor(Context context) {
        super(context, METHOD_POST);
    }

    @Override
    public <T> T execute(String url, Object headParam, Object params, Class<T> resultType) {
        Object body = params;
        if (params instanceof String) {
            try {
                body = BLEncryptUtils.aesNoPadding(BLEncryptUtils.MD5String(new URI(url).getPath()), (String) params);
            } catch (Exception e) {
                onException(e);
                return null;
            }
        }
        return super.execute(url, headParam, body, resultType);
    }
}
