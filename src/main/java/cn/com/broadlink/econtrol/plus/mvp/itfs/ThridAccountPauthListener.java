/*
 * Callback given the auth code and profile fields after third-party authorization succeeds.
 */
package cn.com.broadlink.econtrol.plus.mvp.itfs;

public interface ThridAccountPauthListener {
    void onSuccess(String authcode, String openid, String nickname, String headimgurl);
}
