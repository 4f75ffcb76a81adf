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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static facade over a single AccountImpl. Until init has run, every call except addLoginListener
 * returns null, or false for isLoginExpired, instead of failing.
 */
public final class BLAccount {
    /**
     * Created by the first init and never reset to null in this class.
     */
    private static AccountImpl mAccountImpl;

    private BLAccount() {
    }

    /**
     * Calling again keeps the existing impl but overwrites url and sign and starts a new, empty
     * listener list.
     */
    public static void init(final String url, final String sign) {
        if (mAccountImpl == null) {
            mAccountImpl = new AccountImpl();
        }
        // Replaced on every init, so listeners added before a repeated init are dropped.
        mAccountImpl.loginListeners = new ArrayList<>();
        mAccountImpl.url = url;
        mAccountImpl.sign = sign;
    }

    /**
     * 添加登录通知
     *
     * @param listener BLAccountLoginListener
     */
    public static void addLoginListener(BLAccountLoginListener listener) {
        // Must follow init: there is no null guard here, so an earlier call throws
        // NullPointerException. Listeners are appended with no duplicate check, so adding one
        // twice keeps both.
        mAccountImpl.loginListeners.add(listener);
    }

    /**
     * 帐号密码登录
     *
     * @param account  帐号
     * @param password 密码
     * @return BLLoginResult
     */
    public static BLLoginResult login(String account, String password) {
        // Account and password travel together in one LoginParam.
        return mAccountImpl == null ? null : mAccountImpl.login(
                new LoginParam(account, password));
    }

    /**
     * 本地登录
     *
     * @param localResult BLLoginResult
     * @return BLLoginResult
     */
    public static BLLoginResult localLogin(BLLoginResult localResult) {
        // Hands the given result to the impl and returns that same object, not a new one; returns
        // null before init.
        if (mAccountImpl == null) {
            return null;
        }
        mAccountImpl.localLogin(localResult);
        return localResult;
    }

    /**
     * 验证码快捷登录
     *
     * @param account   帐号
     * @param countrycode 国家代码
     * @param compatible 兼容号
     * @return BLLoginResult
     */
    public static BLLoginResult fastLogin(String account,
                                          String countrycode, String compatible) {
        // Account and country code reach the impl as plain strings here, while the code-sending
        // calls wrap them in VCodeParam.
        return mAccountImpl == null ? null : mAccountImpl.fastLogin(account, countrycode,
                compatible);
    }

    /**
     * 第三方授权登录
     *
     * @param oauthtype 授权类型
     * @param oauthcode 授权参数
     * @return BLLoginResult
     */
    public static BLLoginResult thirdAuth(String oauthtype, String oauthcode) {
        return mAccountImpl == null ? null : mAccountImpl.thirdAuth(
                oauthtype, oauthcode);
    }

    /**
     * 获取ihc授权令牌
     *
     * @param client_id client_id 客户端ID
     * @param client_secret client_secret 客户端秘钥
     * @param auth_code 授权码
     * @param callback 回调地址
     * @return BLOauthResult
     */
    public static BLOauthResult queryIhcAccessToken(String client_id, String client_secret, String auth_code, String callback) {
        return mAccountImpl == null ? null
                : mAccountImpl.queryIhcAccessToken(client_id, client_secret, auth_code, callback);
    }

    /**
     * IHC用户授权登录
     *
     * @param access_token 授权令牌
     * @return BLLoginResult
     */
    public static BLLoginResult oauthByIhc(String access_token) {
        return mAccountImpl == null ? null : mAccountImpl.oauthByIhc(access_token);
    }

    /**
     * 刷新access_token
     *
     * @param client_id    客户端ID
     * @param access_token 授权令牌
     * @param refresh_token 刷新令牌
     * @return BLOauthResult
     */
    public static BLOauthResult refreshAccessToken(String client_id, String access_token, String refresh_token) {
        return mAccountImpl == null ? null : mAccountImpl.refreshAccessToken(client_id, access_token, refresh_token);
    }

    /**
     * oauth授权登录
     *
     * @param client_id    客户端ID
     * @param client_secret secret
     * @param response_type 授权类型
     * @param grant_type    认证类型
     * @param oauthtype     第三方授权类型
     * @param oauthcode     授权code码
     * @return BLLoginResult
     */
    public static BLLoginResult oauthLogin(String client_id,
                                           String client_secret, String response_type, String grant_type,
                                           String oauthtype, String oauthcode) {
        return mAccountImpl == null ? null : mAccountImpl.oauthLogin(
                client_id, client_secret, response_type, grant_type,
                oauthtype, oauthcode);
    }

    /**
     * 获取快捷登录的验证码
     *
     * @param account 帐号
     * @param countrycode 国家代码
     * @return BLBaseResult
     */
    public static BLBaseResult sendFastLoginVCode(String account,
                                                  String countrycode) {
        return mAccountImpl == null ? null : mAccountImpl.sendFastLoginVCode(
                new VCodeParam(account, countrycode));
    }

    /**
     * 获取注册时候的验证码
     *
     * @param account 帐号
     * @param countrycode 国家代码
     * @return BLBaseResult
     */
    public static BLBaseResult sendRegVCode(String account,
                                            String countrycode) {
        return mAccountImpl == null ? null : mAccountImpl.sendRegVCode(
                new VCodeParam(account, countrycode));
    }

    /**
     * 获取注册时候的验证码
     *
     * @param account 帐号
     * @return BLBaseResult
     */
    public static BLBaseResult sendRegVCode(String account) {
        // Variant without a country code; the VCodeParam holds only the account.
        return mAccountImpl == null ? null : mAccountImpl
                .sendRegVCode(new VCodeParam(account));
    }

    /**
     * 注册帐号。注册成功后可以直接使用该函数返回的登录信息完成帐号登录。
     *
     * @param param 注册参数 {@link BLRegistParam}
     * @param file  用户头像文件
     * @return BLLoginResult
     */
    public static BLLoginResult regist(BLRegistParam param, File file) {
        return mAccountImpl == null ? null : mAccountImpl.regist(param,
                file);
    }

    /**
     * 设置用户性别和生日
     *
     * @param gender   性别
     * @param birthday 生日
     * @return BLBaseResult
     */
    public static BLBaseResult modifyUserGenderBirthday(final String gender,
                                                        final String birthday) {
        return mAccountImpl == null ? null : mAccountImpl.modifyUserGenderBirthday(gender,
                birthday);
    }

    /**
     * 修改用户头像
     *
     * @param file 用户头像
     * @return BLModifyUserIconResult
     */
    public static BLModifyUserIconResult modifyUserIcon(final File file) {
        return mAccountImpl == null ? null : mAccountImpl.modifyUserIcon(
                file);
    }

    /**
     * 修改用户的昵称
     *
     * @param nickname 用户的昵称
     * @return BLBaseResult
     */
    public static BLBaseResult modifyUserNickname(final String nickname) {
        return mAccountImpl == null ? null : mAccountImpl
                .modifyUserNickname(new NicknameParam(nickname));
    }

    /**
     * 获取用户信息
     *
     * @param userids 需要读取的用户userid
     * @return BLGetUserInfoResult
     */
    public static BLGetUserInfoResult getUserInfo(
            final List<String> userids) {
        // The userid list is wrapped in UserInfoParam as given; empty or duplicate ids are not
        // filtered here.
        return mAccountImpl == null ? null : mAccountImpl
                .getUserInfo(new UserInfoParam(userids));
    }

    /**
     * 修改帐号密码
     *
     * @param oldpassword old password 旧密码
     * @param newpassword new password新密码
     * @return BLBaseResult
     */
    public static BLBaseResult modifyPassword(String oldpassword,
                                              String newpassword) {
        return mAccountImpl == null ? null : mAccountImpl
                .modifyPassword(new ModifyPasswordParam(oldpassword,
                        newpassword));
    }

    /**
     * 修改帐号快捷登录密码
     *
     * @param oldpassword     旧密码
     * @param fast_login_password 快捷登录密码
     * @param vcode           验证码
     * @param compatible      兼容参数
     * @return BLBaseResult
     */
    public static BLBaseResult setFastLoginPassword(final String oldpassword,
                                                    final String fast_login_password, final String vcode,
                                                    final String compatible) {
        // Uses the same four-string AccountModifyParam constructor as modifyEmail; only the impl
        // method called tells the two requests apart.
        return mAccountImpl == null ? null : mAccountImpl
                .setFastLoginPassword(new AccountModifyParam(oldpassword, fast_login_password,
                        vcode, compatible));
    }

    /**
     * 发送修改快捷登录密码用的验证码
     *
     * @param account   帐号
     * @param countrycode 国家代码
     * @return BLBaseResult
     */
    public static BLBaseResult sendFastLoginPasswordVCode(
            final String account, final String countrycode) {
        return mAccountImpl == null ? null : mAccountImpl
                .sendFastLoginPasswordVCode(new VCodeParam(account, countrycode));
    }

    /**
     * 发送用户修改帐号用的验证码
     *
     * @param account   帐号
     * @param countrycode 国家代码
     * @return BLBaseResult
     */
    public static BLBaseResult sendModifyVCode(final String account,
                                               final String countrycode) {
        return mAccountImpl == null ? null : mAccountImpl
                .sendModifyVCode(new VCodeParam(account, countrycode));
    }

    /**
     * 发送用户修改帐号用的验证码
     *
     * @param account 帐号
     * @return BLBaseResult
     */
    public static BLBaseResult sendModifyVCode(final String account) {
        return mAccountImpl == null ? null : mAccountImpl
                .sendModifyVCode(new VCodeParam(account));
    }

    /**
     * 修改手机号码
     *
     * @param newmobile 新的手机号码
     * @param password  账户登录密码
     * @param vcode     验证码
     * @param countrycode 国家代码
     * @param session   session
     * @return BLBaseResult
     */
    public static BLBaseResult modifyPhone(String newmobile,
                                           String password, String vcode, String countrycode,
                                           String session) {
        // The five-argument AccountModifyParam carries a country code; modifyEmail reaches the
        // same modifyAccount with the four-argument form.
        return mAccountImpl == null ? null : mAccountImpl.modifyAccount(
                new AccountModifyParam(newmobile, password, vcode, countrycode,
                        session));
    }

    /**
     * 修改邮箱
     *
     * @param newemail 新的邮箱
     * @param password 账户登录密码
     * @param vcode    验证码
     * @param session  session
     * @return BLBaseResult
     */
    public static BLBaseResult modifyEmail(String newemail,
                                           String password, String vcode, String session) {
        return mAccountImpl == null ? null : mAccountImpl
                .modifyAccount(new AccountModifyParam(newemail, password, vcode,
                        session));
    }

    /**
     * 发送找回密码验证码
     *
     * @param account 帐号
     * @return BLBaseResult
     */
    public static BLBaseResult sendRetrieveVCode(final String account) {
        return mAccountImpl == null ? null : mAccountImpl
                .sendRetrieveVCode(new VCodeParam(account));
    }

    /**
     * 找回密码
     *
     * @param account 帐号
     * @param newpassword     用户设置的新密码
     * @param vcode           验证码
     * @return BLLoginResult
     */
    public static BLLoginResult retrievePassword(String account,
                                                 String newpassword, String vcode) {
        return mAccountImpl == null ? null : mAccountImpl
                .retrievePassword(new RetrievePasswordParam(account, newpassword,
                        vcode));
    }

    /**
     * 校验用户密码是否正确
     *
     * @param password 用户密码
     * @return BLBaseResult
     */
    public static BLBaseResult checkUserPassword(final String password) {
        return mAccountImpl == null ? null : mAccountImpl
                .checkUserPassword(password);
    }

    /**
     * 读取当前登录账户绑定的手机号码和电子邮箱地址
     *
     * @return BLGetUserPhoneAndEmailResult
     */
    public static BLGetUserPhoneAndEmailResult getUserPhoneAndEmail() {
        return mAccountImpl == null ? null : mAccountImpl
                .getUserPhoneAndEmail();
    }

    /**
     * 判断登录是否过期
     *
     * @param error 错误码
     * @return 是否过期
     */
    public static boolean isLoginExpired(int error) {
        // Only these four codes count as expired, e.g. -1009 gives true and -3003 gives false;
        // before init the answer is false for every code.
        return mAccountImpl == null ? false : error == -1000 || error == -1012
                || error == -1009 || error == 10011;
    }

    /**
     * 获取用户是否登录
     */
    public static BLLoginResult isLoginSuccess() {
        // Before init this returns null rather than a Not login result.
        if (mAccountImpl == null) {
            return null;
        }
        // A new result is built on each call, read only from the userid and loginSession held by
        // the impl.
        BLLoginResult login = new BLLoginResult();
        // Both userid and loginSession must be set; if either is null the result is error -3003,
        // and the userid and session setters are not called.
        if (mAccountImpl.userid != null && mAccountImpl.loginSession != null) {
            login.setError(0);
            login.setMsg("success");
            login.setUserid(mAccountImpl.userid);
            login.setLoginsession(mAccountImpl.loginSession);
        } else {
            login.setError(-3003);
            login.setMsg("Not login");
        }
        return login;
    }

    /**
     * 获取第三方授权绑定的信息列表
     *
     */
    public static BLBindInfoResult queryOauthBindInfo() {
        return mAccountImpl == null ? null : mAccountImpl.queryOauthBindInfo();
    }

    /**
     * 绑定第三方账户到当前账户上
     *
     * @param platform    第三方平台标识
     * @param openID      第三方openID 标识，用于标识该第三方用户在第三方平台的唯一标识.
     * @param accessToken 第三方返回的access_token
     * @param expireTime  过期时间
     * @param refreshToken 第三方返回的refresh_token
     * @param userName    第三方平台的用户显示名
     * @param icon        第三方平台的用户头像地址
     */
    public static BLBaseResult bindOauthAccount(String platform, String openID,
                                                String accessToken, String expireTime, String refreshToken,
                                                String userName, String icon) {
        return mAccountImpl == null ? null : mAccountImpl
                .bindOauthAccount(platform, openID, accessToken, expireTime, refreshToken);
    }

    /**
     * 解绑当前账户上的第三方账户
     *
     * @param platform 第三方平台标识
     * @param openID   第三方openID 标识，用于标识该第三方用户在第三方平台的唯一标识.
     * @param password 用户登录密码
     */
    public static BLBaseResult unbindOauthAccount(String platform,
                                                  String openID, String password) {
        return mAccountImpl == null ? null : mAccountImpl.unbindOauthAccount(platform, openID, password);
    }

    /**
     * 获取注销账号用的验证码
     *
     * @param account 帐号
     * @param countrycode 国家代码
     * @return BLBaseResult
     */
    public static BLBaseResult sendDestroyCode(final String account,
                                               final String countrycode) {
        return mAccountImpl == null ? null : mAccountImpl
                .sendDestroyCode(account, countrycode);
    }

    /**
     * 注销账号
     *
     * @param password      用户密码
     * @param vcode         验证码
     * @param compatibility 兼容参数
     * @return BLBaseResult
     */
    public static BLBaseResult destroyAccount(String password, String vcode,
                                              String compatibility) {
        return mAccountImpl == null ? null : mAccountImpl.destroyAccount(
                password, vcode, compatibility);
    }

    /**
     * 注销未绑定的帐号
     *
     * @return BLBaseResult
     */
    public static BLBaseResult destroyUnBindAccount() {
        return mAccountImpl == null ? null : mAccountImpl.destroyUnBindAccount();
    }
}
