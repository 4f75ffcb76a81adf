/*
 * Stand-in for the maker's account SDK (not the real one): the implementation behind BLAccount.
 * Each call is a plain HTTP POST to the cloud stand-in (stubs/cloud/AccountEndpoints) on
 * http://127.0.0.1:<cloud.port>; calls made for a signed-in user carry its userid and loginsession
 * headers, which the cloud checks. A cloud that cannot be reached gives error -4000.
 */
package cn.com.broadlink.account;

import cn.com.broadlink.account.params.AccountModifyParam;
import cn.com.broadlink.account.params.BLRegistParam;
import cn.com.broadlink.account.params.LoginParam;
import cn.com.broadlink.account.params.ModifyPasswordParam;
import cn.com.broadlink.account.params.NicknameParam;
import cn.com.broadlink.account.params.RetrievePasswordParam;
import cn.com.broadlink.account.params.UserInfoParam;
import cn.com.broadlink.account.params.VCodeParam;
import cn.com.broadlink.account.result.BLBindInfoResult;
import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.account.result.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.account.result.BLModifyUserIconResult;
import cn.com.broadlink.account.result.BLOauthResult;
import cn.com.broadlink.base.BLAccountLoginListener;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLLoginResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

class AccountImpl {
    List<BLAccountLoginListener> loginListeners = new ArrayList<>();
    String url;
    String sign;
    String userid;
    String loginSession;

    BLLoginResult login(LoginParam param) {
        JSONObject body = new JSONObject();
        body.put("account", param.getAccount());
        body.put("password", param.getPassword());
        return signedIn(post("/account/login", body, BLLoginResult.class));
    }

    void localLogin(BLLoginResult localResult) {
        userid = localResult.getUserid();
        loginSession = localResult.getLoginsession();
        notifyLogin(localResult);
    }

    BLLoginResult fastLogin(String account, String countrycode, String compatible) {
        JSONObject body = new JSONObject();
        body.put("account", account);
        body.put("countrycode", countrycode);
        body.put("code", compatible);
        return signedIn(post("/account/fastlogin", body, BLLoginResult.class));
    }

    BLLoginResult thirdAuth(String oauthtype, String oauthcode) {
        JSONObject body = new JSONObject();
        body.put("thirdtype", oauthtype);
        body.put("thirdid", oauthcode);
        return signedIn(post("/account/oauth/login", body, BLLoginResult.class));
    }

    BLOauthResult queryIhcAccessToken(String clientId, String clientSecret, String authCode, String callback) {
        JSONObject body = new JSONObject();
        body.put("client_id", clientId);
        body.put("code", authCode);
        return post("/account/oauth/token", body, BLOauthResult.class);
    }

    BLLoginResult oauthByIhc(String accessToken) {
        JSONObject body = new JSONObject();
        body.put("thirdtype", "ihc");
        body.put("accesstoken", accessToken);
        return signedIn(post("/account/oauth/login", body, BLLoginResult.class));
    }

    BLOauthResult refreshAccessToken(String clientId, String accessToken, String refreshToken) {
        JSONObject body = new JSONObject();
        body.put("client_id", clientId);
        body.put("refresh_token", refreshToken);
        return post("/account/oauth/token", body, BLOauthResult.class);
    }

    /**
     * The app calls this with the third-party type, the id there, its token, nothing, and the
     * nickname and icon there.
     */
    BLLoginResult oauthLogin(String thirdtype, String thirdid, String accesstoken, String unused,
                             String nickname, String icon) {
        JSONObject body = new JSONObject();
        body.put("thirdtype", thirdtype);
        body.put("thirdid", thirdid);
        body.put("accesstoken", accesstoken);
        body.put("nickname", nickname);
        body.put("icon", icon);
        return signedIn(post("/account/oauth/login", body, BLLoginResult.class));
    }

    BLBaseResult sendFastLoginVCode(VCodeParam param) {
        return sendVCode("fastlogin", param.getAccount(), param.getCountrycode());
    }

    BLBaseResult sendRegVCode(VCodeParam param) {
        return sendVCode("register", param.getAccount(), param.getCountrycode());
    }

    BLLoginResult regist(BLRegistParam param, File file) {
        JSONObject body = new JSONObject();
        body.put("account", param.getPhoneOrEmail());
        body.put("password", param.getPassword());
        body.put("nickname", param.getNickname());
        body.put("sex", param.getSex());
        body.put("countrycode", param.getCountrycode());
        body.put("code", param.getCode());
        BLLoginResult result = signedIn(post("/account/register", body, BLLoginResult.class));
        if (result.getError() == 0 && file != null) {
            BLModifyUserIconResult icon = modifyUserIcon(file);
            if (icon.getError() == 0) {
                result.setIconpath(icon.getIcon());
            }
        }
        return result;
    }

    BLBaseResult modifyUserGenderBirthday(String gender, String birthday) {
        JSONObject body = new JSONObject();
        body.put("sex", gender);
        body.put("birthday", birthday);
        return post("/account/modify/info", body, BLBaseResult.class);
    }

    BLModifyUserIconResult modifyUserIcon(File file) {
        try {
            return send("/account/modify/icon", Files.readAllBytes(file.toPath()),
                    "application/octet-stream", BLModifyUserIconResult.class);
        } catch (Exception e) {
            return failed(BLModifyUserIconResult.class, e);
        }
    }

    BLBaseResult modifyUserNickname(NicknameParam param) {
        JSONObject body = new JSONObject();
        body.put("nickname", param.getNickname());
        return post("/account/modify/info", body, BLBaseResult.class);
    }

    BLGetUserInfoResult getUserInfo(UserInfoParam param) {
        JSONObject body = new JSONObject();
        body.put("userids", param.getUserids());
        return post("/account/userinfo", body, BLGetUserInfoResult.class);
    }

    BLBaseResult modifyPassword(ModifyPasswordParam param) {
        JSONObject body = new JSONObject();
        body.put("oldpassword", param.getOldpassword());
        body.put("newpassword", param.getNewpassword());
        return post("/account/password/modify", body, BLBaseResult.class);
    }

    /**
     * Reaches this with BLAccount.setFastLoginPassword's arguments in AccountModifyParam's four
     * places: old password, new password, code, compatible.
     */
    BLBaseResult setFastLoginPassword(AccountModifyParam param) {
        JSONObject body = new JSONObject();
        body.put("oldpassword", param.getAccount());
        body.put("newpassword", param.getVcode());
        body.put("code", param.getPassword());
        return post("/account/password/fastlogin", body, BLBaseResult.class);
    }

    BLBaseResult sendFastLoginPasswordVCode(VCodeParam param) {
        return sendVCode("fastloginpassword", param.getAccount(), param.getCountrycode());
    }

    BLBaseResult sendModifyVCode(VCodeParam param) {
        return sendVCode("modify", param.getAccount(), param.getCountrycode());
    }

    BLBaseResult modifyAccount(AccountModifyParam param) {
        JSONObject body = new JSONObject();
        body.put("account", param.getAccount());
        body.put("countrycode", param.getCountrycode());
        body.put("code", param.getVcode());
        body.put("password", param.getPassword());
        return post("/account/modify/account", body, BLBaseResult.class);
    }

    BLBaseResult sendRetrieveVCode(VCodeParam param) {
        return sendVCode("retrieve", param.getAccount(), param.getCountrycode());
    }

    BLLoginResult retrievePassword(RetrievePasswordParam param) {
        JSONObject body = new JSONObject();
        body.put("account", param.getAccount());
        body.put("newpassword", param.getNewpassword());
        body.put("code", param.getVcode());
        return signedIn(post("/account/password/retrieve", body, BLLoginResult.class));
    }

    BLBaseResult checkUserPassword(String password) {
        JSONObject body = new JSONObject();
        body.put("password", password);
        return post("/account/password/check", body, BLBaseResult.class);
    }

    BLGetUserPhoneAndEmailResult getUserPhoneAndEmail() {
        return post("/account/phoneandemail", new JSONObject(), BLGetUserPhoneAndEmailResult.class);
    }

    BLBindInfoResult queryOauthBindInfo() {
        return post("/account/oauth/bindinfo", new JSONObject(), BLBindInfoResult.class);
    }

    BLBaseResult bindOauthAccount(String platform, String openID, String accessToken, String expireTime,
                                  String refreshToken) {
        JSONObject body = new JSONObject();
        body.put("thirdtype", platform);
        body.put("thirdid", openID);
        body.put("accesstoken", accessToken);
        return post("/account/oauth/bind", body, BLBaseResult.class);
    }

    BLBaseResult unbindOauthAccount(String platform, String openID, String password) {
        JSONObject body = new JSONObject();
        body.put("thirdtype", platform);
        body.put("thirdid", openID);
        body.put("password", password);
        return post("/account/oauth/unbind", body, BLBaseResult.class);
    }

    BLBaseResult sendDestroyCode(String account, String countrycode) {
        return sendVCode("destroy", account, countrycode);
    }

    BLBaseResult destroyAccount(String password, String vcode, String compatibility) {
        JSONObject body = new JSONObject();
        body.put("password", password);
        body.put("code", vcode);
        return signedOut(post("/account/destroy", body, BLBaseResult.class));
    }

    BLBaseResult destroyUnBindAccount() {
        return signedOut(post("/account/destroy/unbind", new JSONObject(), BLBaseResult.class));
    }

    private BLBaseResult sendVCode(String type, String account, String countrycode) {
        JSONObject body = new JSONObject();
        body.put("type", type);
        body.put("account", account);
        body.put("countrycode", countrycode);
        return post("/account/vcode", body, BLBaseResult.class);
    }

    /** Keeps the session of a successful login and tells the listeners. */
    private BLLoginResult signedIn(BLLoginResult result) {
        if (result.getError() == 0) {
            userid = result.getUserid();
            loginSession = result.getLoginsession();
            notifyLogin(result);
        }
        return result;
    }

    private BLBaseResult signedOut(BLBaseResult result) {
        if (result.getError() == 0) {
            userid = null;
            loginSession = null;
        }
        return result;
    }

    private void notifyLogin(BLLoginResult result) {
        if (loginListeners != null) {
            for (BLAccountLoginListener listener : new ArrayList<>(loginListeners)) {
                listener.onLogin(result);
            }
        }
    }

    private <T extends BLBaseResult> T post(String path, JSONObject body, Class<T> cls) {
        return send(path, JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8), "application/json", cls);
    }

    private <T extends BLBaseResult> T send(String path, byte[] body, String type, Class<T> cls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                    + System.getProperty("cloud.port") + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            if (userid != null && loginSession != null) {
                connection.setRequestProperty("userid", userid);
                connection.setRequestProperty("loginsession", loginSession);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; in != null && (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            connection.disconnect();
            T result = JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8), cls);
            return result == null ? failed(cls, null) : result;
        } catch (Exception e) {
            return failed(cls, e);
        }
    }

    private static <T extends BLBaseResult> T failed(Class<T> cls, Exception e) {
        try {
            T result = cls.newInstance();
            result.setError(-4000);
            result.setMsg(e == null ? "no answer" : String.valueOf(e.getMessage()));
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }
}
