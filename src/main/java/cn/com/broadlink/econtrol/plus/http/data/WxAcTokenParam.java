/*
 * Holds the four query values of the WeChat code-for-token request: the app id, its secret, the
 * auth code and the grant type, with names kept as the query keys, underscore included.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Query of the WeChat request that trades an auth code for an access token.
 */
public class WxAcTokenParam {

    private String appid;
    private String secret;
    private String code;
    /**
     * Sent as given; nothing in this type fills in a default value.
     */
    private String grant_type;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getGrant_type() {
        return grant_type;
    }

    public void setGrant_type(String grant_type) {
        this.grant_type = grant_type;
    }
}
