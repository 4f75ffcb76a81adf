/*
 * Holds the query values of the WeChat user info request: an access token and openid, the same
 * pair a WeChatAccessTokenResult carries, and lang for the reply's language.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Query of the WeChat user info request.
 */
public class WxUserInfoParam {

    private String access_token;
    private String openid;
    private String lang;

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

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
