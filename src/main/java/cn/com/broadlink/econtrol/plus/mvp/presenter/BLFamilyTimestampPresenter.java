package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.http.BLHttpGetAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;

/**
 * Fetches the cloud's time stamp and the AES key that every signed family request needs first.
 */
public class BLFamilyTimestampPresenter {

    /** Blocking; null when the cloud could not be reached (a network toast then shows). */
    public static RequestTimestampResult getTimestamp(Context context) {
        BLHttpGetAccessor accessor = new BLHttpGetAccessor(context);
        return accessor.execute(BLApiUrls.Family.FAMILY_REQUEST_TIMESTAMP(), null, RequestTimestampResult.class);
    }
}
