package cn.com.broadlink.econtrol.plus.common.app;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Constants shared by the RM code downloads and the cameras.
 */
public class BLConstants {

    /** IV of the encrypted IR code files. */
    public static final byte[] BYTES_RM_CODE_IV = new byte[16];

    public static class EZCameraConstants {

        /**
         * The camera's serial number: the "ezCameraSn" of the device's extend data, or the did when the
         * extend holds none.
         */
        public static String getExtendSn(String did, String extend) {
            if (!TextUtils.isEmpty(extend)) {
                try {
                    JSONObject json = JSON.parseObject(extend);
                    if (json != null && !TextUtils.isEmpty(json.getString("ezCameraSn"))) {
                        return json.getString("ezCameraSn");
                    }
                } catch (RuntimeException e) {
                    // not JSON: fall back to the did
                }
            }
            return did;
        }
    }
}
