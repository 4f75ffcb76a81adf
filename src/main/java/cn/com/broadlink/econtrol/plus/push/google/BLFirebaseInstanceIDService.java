/*
 * Firebase calls onTokenRefresh when the instance ID token is created or replaced; the service
 * logs the new token and asks the shared push manager to report it.
 */
package cn.com.broadlink.econtrol.plus.push.google;

import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.push.BLPushServiceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class BLFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "firebase";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        BLLog.d(TAG, "Refreshed token: " + refreshedToken);

        reportPushServiceToken();
    }

    private void reportPushServiceToken(){
        BLPushServiceManager.getInstance(this).reportPushServiceToken();
    }
}
