package cn.com.broadlink.econtrol.plus.push;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLNotificationUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.itfs.BasePushListener;
import cn.com.broadlink.econtrol.plus.push.activity.PushMsgHandleActivity;

import com.alibaba.fastjson.JSONObject;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Ties the phone's push token to the signed-in user on the cloud, unties it at logout, and shows
 * the messages that arrive.
 */
public class BLPushServiceManager {

    private static BLPushServiceManager mInstance;

    private final Context               mContext;

    private BLPushServiceManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BLPushServiceManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BLPushServiceManager(context);
        }
        return mInstance;
    }

    /**
     * Sends the phone's current push token for the signed-in user; nothing without a user or a
     * token.
     */
    public void reportPushServiceToken() {
        final String userId = AppContents.getUserInfo().getUserId();
        final String token = FirebaseInstanceId.getInstance().getToken();
        if (userId == null || token == null) {
            return;
        }
        EControlApplication.FULL_TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject body = new JSONObject();
                body.put("userid", userId);
                body.put("token", token);
                body.put("platform", "android");
                post(BLApiUrls.cloudBase() + "/push/register", body);
            }
        });
    }

    /**
     * Unties the user from push; the listener hears the cloud's answer on the UI thread.
     */
    public void logoutUser(final BasePushListener listener) {
        new AsyncTask<Void, Void, BaseResult>() {
            @Override
            protected BaseResult doInBackground(Void... params) {
                JSONObject body = new JSONObject();
                body.put("userid", AppContents.getUserInfo().getUserId());
                return post(BLApiUrls.cloudBase() + "/push/logout", body);
            }

            @Override
            protected void onPostExecute(BaseResult result) {
                if (result != null && result.getError() == 0) {
                    listener.onSucc(new BLBaseResult(result.getError(), result.getMsg()));
                } else {
                    listener.onFail(result == null ? null : result.getMsg());
                }
            }
        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Shows an arrived message: as a dialog over the open screen, or as a notification that opens
     * it. needParse: the content is the JSON of a message with an action. An open H5 page that
     * asked for notifications (BLNativeBridge "notification") gets the content too.
     */
    public void showMsg(String title, String content, boolean needParse, boolean asDialog) {
        for (Activity activity : ((EControlApplication) mContext).mActivityList) {
            if (activity instanceof BaseCordovaActivity) {
                ((BaseCordovaActivity) activity).pushJSNotification(content);
            }
        }
        Intent intent = new Intent(mContext, PushMsgHandleActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("INTENT_TITLE", title);
        intent.putExtra("INTENT_URL", content);
        intent.putExtra("INTENT_NEED_PARSE", needParse);
        boolean appOpen = !((EControlApplication) mContext).mActivityList.isEmpty();
        if (asDialog && appOpen) {
            intent.putExtra("INTENT_VALUE", PushMsgHandleActivity.NOTIFY_TYPE_DIALOG);
            mContext.startActivity(intent);
        } else {
            // Tapped, a message with an action opens its page; a plain one shows as a dialog.
            intent.putExtra("INTENT_VALUE", needParse ? PushMsgHandleActivity.NOTIFY_TYPE_STATUS
                    : PushMsgHandleActivity.NOTIFY_TYPE_DIALOG);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            BLNotificationUtils.showNotification(mContext, title, needParse ? title : content, pendingIntent);
        }
    }

    private BaseResult post(String url, JSONObject body) {
        UserHeadParam head = new UserHeadParam();
        head.setUserid(AppContents.getUserInfo().getUserId());
        head.setLoginsession(AppContents.getUserInfo().getSession());
        BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
        accessor.setToastError(false);
        return accessor.execute(url, head, body.toJSONString(), BaseResult.class);
    }
}
