/*
 * Receives Firebase Cloud Messaging messages, packs a title and a body into a Bundle and posts it
 * to a handler that passes them to BLPushServiceManager.showMsg. Data-payload messages are posted
 * with what 0, and their body is rebuilt as JSON with "msg" and "data" fields, the shape
 * PushMsgHandleActivity parses. Notification messages are posted with what 1 and carry plain text.
 * The handler is created in onCreate, so it must exist before any message arrives.
 */
package cn.com.broadlink.econtrol.plus.push.google;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.push.BLPushServiceManager;

import com.alibaba.fastjson.JSONObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.ref.WeakReference;

public class BLFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG         = "firebase";
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_MSG   = "msg";

    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // A Handler built without a Looper binds to the calling thread, so the messages posted
        // below are handled on the thread that ran onCreate.
        mHandler = new MessageHandler(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        BLLog.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            BLLog.d(TAG, "Message data payload: " + remoteMessage.getData());
            handleNow();

            Message msg = mHandler.obtainMessage(0);
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_TITLE,remoteMessage.getData().get(PARAM_TITLE));

            // The "body" entry must be JSON text; invalid text throws here, before anything is
            // posted.
            JSONObject bodyObject = JSONObject.parseObject(remoteMessage.getData().get("body"));
            JSONObject msgObject = new JSONObject();
            // The wrapper puts "msg" and "data" side by side, and PushMsgHandleActivity later
            // reads "action" from that "data" object.
            msgObject.put("msg",remoteMessage.getData().get("msg"));
            msgObject.put("data",bodyObject);
            bundle.putString(PARAM_MSG,msgObject.toJSONString());
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } else if (remoteMessage.getNotification() != null) {

            BLLog.d(TAG, "Message title: " + remoteMessage.getNotification().getTitle());
            BLLog.d(TAG, "Message body: " + remoteMessage.getNotification().getBody());

            // Notification title and body are passed as plain strings with no JSON wrapping.
            Message msg = mHandler.obtainMessage(1);
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_TITLE, remoteMessage.getNotification().getTitle());
            bundle.putString(PARAM_MSG, remoteMessage.getNotification().getBody());
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }else{
            BLLog.e(TAG, "Message Null: ");
        }
    }

    private void handleNow() {
        BLLog.d(TAG, "Short lived task is done.");
    }

    /**
     * Static with a weak reference so queued messages do not keep the service alive; once the
     * service has been collected, pending messages are dropped.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<BLFirebaseMessagingService> mReference;

        private MessageHandler(BLFirebaseMessagingService service) {
            mReference = new WeakReference<BLFirebaseMessagingService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mReference.get() != null) {
                // A message with no data Bundle is ignored.
                if(msg==null || msg.getData()==null){
                    return;
                }
                String title = msg.getData().getString(PARAM_TITLE);
                String content = msg.getData().getString(PARAM_MSG);
                // 0: data payload to be parsed, 1: plain notification
                switch (msg.what) {
                    case 0:
                        BLPushServiceManager.getInstance(mReference.get()).showMsg(title, content,true,true);
                        break;
                    case 1:
                        BLPushServiceManager.getInstance(mReference.get()).showMsg(title, content,false,false);
                        break;
                }
            }
        }
    }
}
