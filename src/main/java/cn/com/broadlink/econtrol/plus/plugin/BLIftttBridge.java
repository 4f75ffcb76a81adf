/*
 * Cordova plugin that lets the device's web page hand a command list back to the native app.
 * execute stores the hosting DeviceH5Activity, then passes only the saveSceneCmds action on to
 * saveIftttCmds. saveIftttCmds parses the JSON argument and resolves which device and module the
 * commands belong to. It then starts DevCmdsTransferStationActivity with them and finishes the web
 * screen. The activity cast assumes the plugin always runs inside a DeviceH5Activity.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.content.Intent;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

import java.sql.SQLException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLIftttBridge extends CordovaPlugin implements BLPluginInterfacer {

    /**
     * Refreshed on every execute call; saveIftttCmds reads the device, module, database helper and
     * class name from it.
     */
    private DeviceH5Activity mActivity;

    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        mActivity = (DeviceH5Activity) cordova.getActivity();
        // A null action is reported as unhandled, while every other action, including unknown
        // ones, returns true.
        if(action == null) {
            return false;
        }
        switch(action) {

            case "saveSceneCmds":
                // Only the first argument is used, and it must be a JSON string to be parsed, not
                // an already built JSON object.
                saveIftttCmds(args.getString(0));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Missing name, did or gatewayDid keys come back from optString as empty strings.
     */
    private void saveIftttCmds(String param) throws JSONException {
        JSONObject paramJson = new JSONObject(param);
        JSONArray jRoot = paramJson.optJSONArray("cmds");
        String name = paramJson.optString("name");
        String did = paramJson.optString("did");
        String gatewayDid = paramJson.optString("gatewayDid");
        BLDeviceInfo deviceInfo = mActivity.mBlDeviceInfo;
        BLModuleInfo blModuleInfo = mActivity.mModuleInfo;
        // Without a did, the activity's own device and module are passed on unchanged.
        if (!TextUtils.isEmpty(did)) {
            deviceInfo = mActivity.mApplication.mBLDeviceManager.queryDeivceFromCache(did);
            // An unknown did returns silently, so no screen opens and the web page stays.
            if (deviceInfo == null) {
                return;
            }

            try {
                // With a gateway, the gateway is the master and did is its sub-device: did=A,
                // gatewayDid=G looks up G's module for A, while an empty gatewayDid looks up A's
                // master module.
                String masterDeviceId = TextUtils.isEmpty(gatewayDid) ? did : gatewayDid;
                String deviceId = TextUtils.isEmpty(gatewayDid) ? null : did;
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(mActivity.getHelper());
                blModuleInfo = TextUtils.isEmpty(deviceId) ? moduleInfoDao.queryMasterModuleInfo(masterDeviceId) : moduleInfoDao
                        .queryModuleInfoByDeviceId(masterDeviceId, deviceId);
            } catch (SQLException e) {
                // On a query failure the activity's module is passed on with the looked-up device.
                e.printStackTrace();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_DATA", jRoot.toString());
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_DEVICE", deviceInfo);
        intent.putExtra("INTENT_MODEL", blModuleInfo);
        intent.putExtra("INTENT_ACTION", mActivity.mClassName);
        intent.setClass(mActivity, DevCmdsTransferStationActivity.class);
        // CLEAR_TOP reuses an existing DevCmdsTransferStationActivity in the task and closes the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

}
