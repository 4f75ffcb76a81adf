/*
 * Holds the two values read from a WeChat token answer, the access token and the openid, named
 * exactly as the answer's keys, underscore included.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Answer of the WeChat access token request.
 */
public class WeChatAccessTokenResult {

    private String access_token;
    private String openid;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }
}
