/* Stand-in for the camera SDK's com.videogo.openapi.bean.EZAccessToken (not served by any registry). */
package com.videogo.openapi.bean;

public class EZAccessToken {

    private final String mAccessToken;

    private final long mExpire;

    public EZAccessToken(String accessToken, long expire) {
        mAccessToken = accessToken;
        mExpire = expire;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getExpire() {
        return mExpire;
    }
}
