/*
 * Takes a push message from intent extras, on first launch and again when the running instance is
 * reused, and turns it into either an alert or a jump to another screen. When the need-parse flag
 * is set, parsePushMsg reads the text as JSON and derives mShowMsg and mPushUrl from it; otherwise
 * the raw extra is the text shown. handleMsg then reads those fields: a dialog-type notice shows a
 * confirm/cancel alert over the topmost tracked activity, and other types route straight on.
 * jumpToH5 picks the next screen from the stored login state, passes the URL along and finishes
 * this activity.
 */
package cn.com.broadlink.econtrol.plus.push.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.GestureUnlockActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.push.bean.BLPushMsg;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLStyleDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class PushMsgHandleActivity extends BaseActivity {

    private static final String TAG = "PushMsgHandleActivity";

    /**
     * Target page URL from the parsed action; null when parsing fails or the action matches
     * neither known form, and read only by jumpToH5, which runs only in parse mode.
     */
    private String mPushUrl;
    private String mShowMsg;
    private String mMsgTitle;
    /**
     * NOTIFY_TYPE_DIALOG shows an alert; any other value, screen or status alike, skips the dialog
     * in handleMsg.
     */
    private int mNotifyType;
    private boolean mNeedParse;
    private Dialog mDialog;

    public static int NOTIFY_TYPE_SCREEN = 1;
    public static int NOTIFY_TYPE_STATUS = 2;
    public static int NOTIFY_TYPE_DIALOG = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pushUrl = getIntent().getStringExtra("INTENT_URL");
        mMsgTitle = getIntent().getStringExtra("INTENT_TITLE");
        // A missing extra defaults to the dialog path.
        mNotifyType = getIntent().getIntExtra("INTENT_VALUE", NOTIFY_TYPE_DIALOG);
        mNeedParse =  getIntent().getBooleanExtra("INTENT_NEED_PARSE",false);

        // Parsing must come first because handleMsg and everything it calls read the fields it
        // fills.
        parsePushMsg(pushUrl);

        handleMsg();
    }

    private void parsePushMsg(String msgContent) {
        if(mNeedParse){
            // Cleared up front so a failed or unmatched parse never reuses the previous message's
            // URL.
            mPushUrl = null;
            try {

                BLPushMsg pushMsg  = JSON.parseObject(msgContent, BLPushMsg.class);

                mShowMsg = pushMsg.getMsg();

                JSONObject msgObj = JSON.parseObject(pushMsg.getData());

                Uri uri = Uri.parse(msgObj.getString("action"));
                String host = uri.getAuthority();
                // Every slash is removed, so "/web" and "web/" both match, while "/a/b" collapses
                // to "ab".
                String path = uri.getPath().replace("/","");

                if (host.equals("common") && path.equals("web")) {
                    mPushUrl = uri.getQueryParameter("url");
                } else if (host.equals("device") && path.equals("fastconConfig")) {
                    // Appends the three query values to FASTCON_PUSH_URL, each URL-encoded;
                    // clientInfo must be valid JSON because it is parsed and serialized again.
                    mPushUrl = String.format(BLApiUrls.FASTCON_PUSH_URL
                                    + "familyId=%1$s&masterDid=%2$s&clientInfo=%3$s"
                            ,Uri.encode(uri.getQueryParameter("familyId"))
                            ,Uri.encode(uri.getQueryParameter("masterDid"))
                            ,Uri.encode(JSON.parseObject(uri.getQueryParameter("clientInfo")).toJSONString())
                    );
                }
            } catch (Exception e) {
                // Any failure, such as missing data, no action or invalid JSON, lands here;
                // mShowMsg may already be set while mPushUrl stays null.
                e.printStackTrace();
                BLLog.d(TAG,"msg parse excepiton");
            }

        }else {
            mShowMsg = msgContent;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Mirrors onCreate for an instance that is already running, overwriting all fields so the
        // newest message is the one handled.
        super.onNewIntent(intent);
        String pushUrl = intent.getStringExtra("INTENT_URL");
        mMsgTitle = intent.getStringExtra("INTENT_TITLE");
        mNotifyType = intent.getIntExtra("INTENT_VALUE", NOTIFY_TYPE_DIALOG);
        mNeedParse =  intent.getBooleanExtra("INTENT_NEED_PARSE",false);

        parsePushMsg(pushUrl);
        handleMsg();
    }

    private void handleMsg() {
        if (mNotifyType == NOTIFY_TYPE_DIALOG) {
            sendDialog(mMsgTitle);
        } else {
            if(mNeedParse){
                jumpToH5();
            } else {
                // Without parsed data there is nowhere to navigate, so the activity just closes.
                finish();
            }
        }
    }

    /**
     * Attaches the alert to the last entry of the application's activity list, so that list must
     * not be empty. Any alert this activity still has open is dismissed first, so one push dialog
     * shows at a time. If the host is finishing, this returns without showing anything and without
     * finishing.
     */
    private void sendDialog(String msgTitle) {

        EControlApplication app = (EControlApplication) getApplicationContext();
        Activity activity = app.mActivityList.get(app.mActivityList.size() - 1);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (activity.isFinishing()) {
            return;
        }
        // A null or empty title falls back to a string resource; confirm follows the same branch
        // as the non-dialog path, and cancel only finishes.
        mDialog = BLAlert.showAlert(activity
                , TextUtils.isEmpty(msgTitle) ? getString(R.string.str_settings_enable_notification) : msgTitle
                , mShowMsg
                , getString(R.string.str_common_sure)
                , new BLStyleDialog.OnBLDialogBtnListener() {

                    @Override
                    public void onClick(Button button) {
                        if(mNeedParse){
                            jumpToH5();
                        } else {
                            finish();
                        }
                    }
                }
                , getString(R.string.str_common_cancel)
                , new BLStyleDialog.OnBLDialogBtnListener() {
                    @Override
                    public void onClick(Button button) {
                        finish();
                    }
                });
    }

    /**
     * Routes by stored state: a user id goes to the home page, else a saved gesture password goes
     * to gesture unlock, else the account screen; each gets the URL, and this activity finishes
     * afterwards.
     */
    private void jumpToH5() {
        if(!TextUtils.isEmpty(AppContents.getUserInfo().getUserId())){
            Intent intent = new Intent(this, HomePageActivity.class);
            intent.putExtra("INTENT_URL", mPushUrl);
            intent.putExtra("INTENT_PAGE_ID",1);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
            Intent intent = new Intent(this, GestureUnlockActivity.class);
            intent.putExtra("INTENT_URL", mPushUrl);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, AccountMainActivity.class);
            intent.putExtra("INTENT_URL", mPushUrl);
            startActivity(intent);
        }

        finish();
    }
}
