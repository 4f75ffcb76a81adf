/*
 * Receives WeChat SDK callback intents and turns a successful authorization into a user profile
 * for the app. handleIntent hands each launching or new intent to the SDK, which calls back
 * onResp. An approved SendAuth response starts QueryWxAccessTokenTask, whose result feeds
 * QueryWxUserInfoTask, both on the application's FULL_TASK_EXECUTOR. The profile, carrying the
 * access token, is broadcast inside the app package as a login or bind action depending on whether
 * a user id is stored. The activity finishes once the broadcast is sent or a request yields no
 * usable result.
 */
package cn.com.broadlink.econtrol.plus.wxapi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpGetAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.WeChatAccessTokenResult;
import cn.com.broadlink.econtrol.plus.http.data.WxAcTokenParam;
import cn.com.broadlink.econtrol.plus.http.data.WxUserInfo;
import cn.com.broadlink.econtrol.plus.http.data.WxUserInfoParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ThridAccoutOauthTools;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * Taken from the application on the first handleIntent call, so later calls from onNewIntent
     * reuse the same SDK instance.
     */
    private IWXAPI mIwxApi;

    private EControlApplication mApplication;
    private WxUserInfo mWxUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
    }

    private void handleIntent() {
        if (mIwxApi == null) {
            mApplication = (EControlApplication) getApplication();
            mIwxApi = mApplication.mIwxApi;
        }
        try {
            // The SDK dispatches the intent to onReq or onResp on this activity; a false return
            // means the intent was not handled, so the activity closes.
            boolean hanleSate = mIwxApi.handleIntent(getIntent(), this);
            if (!hanleSate) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent first makes getIntent inside handleIntent read the new
        // callback instead of the one that started the activity.
        setIntent(intent);
        handleIntent();
    }

    /**
     * 发送到微信请求的响应结果
     */
    @Override
    public void onResp(BaseResp resp) {
        int type = resp.getType();
        // Only errCode 0 with type 1, the SendAuth response the cast expects, starts the token
        // exchange. A nonzero error code closes the activity.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                switch (type) {
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        String code = ((SendAuth.Resp) resp).code;
                        // The authorization code is used once, by this task; the request runs off
                        // the main thread and onPostExecute continues the chain back on it.
                        new QueryWxAccessTokenTask(code).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                        break;
                    default:
                    break;
                }
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * 微信发送请求到第三方应用时，会回调到该方法
     */
    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * Exchanges the authorization code for an access token.
     */
    class QueryWxAccessTokenTask extends AsyncTask<Void, Void, WeChatAccessTokenResult> {

        private String code;

        public QueryWxAccessTokenTask(String code) {
            this.code = code;

        }

        @Override
        protected WeChatAccessTokenResult doInBackground(Void... params) {

            BLHttpGetAccessor accessor = new BLHttpGetAccessor(WXEntryActivity.this);

            WxAcTokenParam param = new WxAcTokenParam();
            param.setAppid(ThridAccoutOauthTools.WECAHT_APPID);
            param.setSecret(ThridAccoutOauthTools.WECHAT_SECRET);
            param.setCode(code);
            // Fixed grant type of the OAuth2 authorization code exchange, sent together with the
            // app id, secret and the code.
            param.setGrant_type("authorization_code");

            WeChatAccessTokenResult result = accessor.execute(BLApiUrls.cloudBase() + "/sns/oauth2/access_token", null, param,
                    WeChatAccessTokenResult.class);

            return result;
        }

        @Override
        protected void onPostExecute(WeChatAccessTokenResult result) {
            super.onPostExecute(result);

            // The user info request needs both the token and the openid, so a response missing
            // either one ends the flow here.
            if (result != null && result.getAccess_token() != null && result.getOpenid() != null) {
                new QueryWxUserInfoTask(result.getAccess_token(), result.getOpenid()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            } else {
                finish();
            }
        }
    }

    /**
     * Queries the WeChat user info and broadcasts it for login or binding.
     */
    class QueryWxUserInfoTask extends AsyncTask<Void, Void, WxUserInfo> {

        private String accessToken;

        private String openId;

        public QueryWxUserInfoTask(String accessToken, String openId) {
            this.accessToken = accessToken;
            this.openId = openId;
        }

        @Override
        protected WxUserInfo doInBackground(Void... params) {

            BLHttpGetAccessor accessor = new BLHttpGetAccessor(WXEntryActivity.this);

            WxUserInfoParam param = new WxUserInfoParam();
            param.setAccess_token(accessToken);
            param.setOpenid(openId);
            param.setLang(BLCommonUtils.getLanguage());

            WxUserInfo result = accessor.execute(BLApiUrls.cloudBase() + "/sns/userinfo", null, param, WxUserInfo.class);

            return result;
        }

        @Override
        protected void onPostExecute(WxUserInfo result) {
            super.onPostExecute(result);

            // A null result sends no broadcast and closes the activity.
            if (result != null) {
                mWxUserInfo = result;
                // The token is copied onto the profile so broadcast receivers get it alongside the
                // user data.
                mWxUserInfo.setAccessToken(accessToken);

                Intent intent = new Intent();

                // An empty or null stored user id selects the login action; any other id selects
                // the bind action.
                if (TextUtils.isEmpty(AppContents.getUserInfo().getUserId())) {
                    intent.setAction(ThridAccoutOauthTools.WX_LOGIN_ACTION);
                } else {
                    intent.setAction(ThridAccoutOauthTools.WX_BIND_ACTION);
                }

                // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, so it is only set there; it
                // lets receivers in a stopped package still get the broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                // Limiting the broadcast to this package keeps the profile and its token inside
                // the app.
                intent.setPackage(getPackageName());

                // Receivers must read the profile with the same "INTENT_VALUE" key.
                intent.putExtra("INTENT_VALUE", mWxUserInfo);
                sendBroadcast(intent);

                finish();
            } else {
                finish();
            }
        }
    }
}
