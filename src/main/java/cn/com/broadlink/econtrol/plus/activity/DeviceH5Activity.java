/*
 * Hosts a device's HTML5 control page in a Cordova activity and answers that page's native
 * requests. onCreate reads the device, module, type, action and URL-parameter extras. Unless an
 * INTENT_URL extra is present, it then builds a local file URL from the device pid and loads it,
 * downloading the UI script first when the page or script file is missing. Requests from the page
 * (property page, linkage selection, device authorisation) each store their CallbackContext and
 * start another activity. The answer comes back later from onResume or onActivityResult as a JSON
 * string carrying a status. Module info is re-read from the database on every resume.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.CommonModuleMoreActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneSelectDevListActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSDKUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCustomSceneCmdParam;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFwVersionParser;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLStyleDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLStdData;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceH5Activity extends BaseCordovaActivity {

    /**
     * Both values are used as request codes for startActivityForResult and matched in
     * onActivityResult, not as result codes.
     */
    private final static int RESULTCODE_DEVICE_AUTH = 10;
    private final static int RESULTCODE_SELECT_LINKCAGE_PARAM = 6;

    public BLDeviceInfo      mBlDeviceInfo;
    public String            mClassName;
    public String            mLoadUrl;
    public BLModuleInfo      mModuleInfo;
    public String            mDeviceUrlParam;
    /**
     * Each callback field holds the page's callback for the latest request of its kind and is
     * replaced on the next request.
     */
    private CallbackContext  mCurrentH5Callbacker;
    private CallbackContext  mPropertyPageH5Callbacker;
    private CallbackContext  mDeviceLinkageParamSelectCallback;

    /**
     * Defaults to -1 when the extra is absent. Any value other than 0 selects the index page in
     * loadDeviceUrl.
     */
    private int              mType;
    private BLProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListener();
        initData();
        // The device URL is only built and loaded here when the intent carries no INTENT_URL.
        if (getIntent().getStringExtra("INTENT_URL") == null) {
            loadDeviceUrl();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void initData() {
        mBlDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mType = getIntent().getIntExtra("INTENT_TYPE", -1);
        mClassName = getIntent().getStringExtra("INTENT_ACTION");
        mDeviceUrlParam = getIntent().getStringExtra("INTENT_PARAM");
    }

    private void loadDeviceUrl() {
        String configPath = null;
        // Type 0 loads the device's parameter page; every other value, including the -1 default,
        // loads its index page.
        if (mType == 0) {
            configPath = BLStorageUtils.getH5DeviceParamPath(mBlDeviceInfo.getPid());
        } else {
            configPath = BLStorageUtils.getH5IndexPath(mBlDeviceInfo.getPid());
        }

        mLoadUrl = "file:///" + configPath;

        // The parameter string is appended verbatim, so it must already carry any separator the
        // page expects.
        if (!TextUtils.isEmpty(mDeviceUrlParam)) {
            mLoadUrl += mDeviceUrlParam;
        }

        String scriptPath = BLStorageUtils.getScriptAbsolutePath(mBlDeviceInfo.getPid());

        // Both the page and the device script must exist on disk; otherwise the script is
        // downloaded. After a successful download, loadDeviceUrl runs again and repeats this
        // check.
        if (TextUtils.isEmpty(configPath) || !new File(configPath).exists() || !new File(scriptPath).exists()) {
            downLoadDevUiScript();
        } else {
            loadUrl(mLoadUrl);
        }
    }

    @SuppressWarnings("deprecation")
    private void downLoadDevUiScript() {

        mApplication.mBLSDKUtils.downLoadDevUiScriptAsync(mBlDeviceInfo.getPid(), new BLSDKUtils.OnDeviceResourceDownloadListener() {

            @Override
            public void onStart() {
                // The dialog created here is dismissed in onComplete, or in onDestroy if the
                // activity finishes first.
                mProgressDialog = BLProgressDialog.createDialog(DeviceH5Activity.this, R.string.downing);
                mProgressDialog.show();
            }

            @Override
            public void onComplete(boolean result) {
                // Once finishing, onDestroy dismisses the dialog and no navigation happens.
                if (isFinishing()) {
                    return;
                }
                mProgressDialog.dismiss();
                if (result) {
                    loadDeviceUrl();
                } else {
                    // A failed download shows a toast and leaves the screen, because there is no
                    // page to display.
                    Toast.makeText(DeviceH5Activity.this, R.string.downing_res_fail, Toast.LENGTH_SHORT).show();
                    back();
                }
            }
        });
    }

    private void setListener() {

        // The more button opens CommonModuleMoreActivity with the current device and module. It
        // reads mModuleInfo at click time, so setting it before initData and the resume query is
        // harmless.
        addRightBtn(getResources().getDrawable(R.drawable.btn_more), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // A device without a module has no settings screen to open.
                if (mModuleInfo == null) {
                    return;
                }
                HashMap<String, String> eventMap = new HashMap<String, String>();
                eventMap.put("moduleId", mModuleInfo.getModuleId());
                eventMap.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("dev_more_option", eventMap);
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mBlDeviceInfo);
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.setClass(DeviceH5Activity.this, CommonModuleMoreActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        querDeviceModule();
    }

    private void querDeviceModule() {

        if (mBlDeviceInfo == null) {
            return;
        }
        try {
            // A device without pdid is looked up by its own did with a null second id. A
            // sub-device is looked up by pdid with its own did as the second id. On SQLException
            // the previous mModuleInfo is kept.
            mModuleInfo = new BLModuleInfoDao(getHelper()).queryModuleInfoByDeviceId(TextUtils.isEmpty(mBlDeviceInfo.getPdid()) ? mBlDeviceInfo.getDid()
                    : mBlDeviceInfo.getPdid(), TextUtils.isEmpty(mBlDeviceInfo.getPdid()) ? null : mBlDeviceInfo.getDid());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected BLDeviceInfo provideDevInfo() {
        return mBlDeviceInfo;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-querying on every resume picks up module changes, such as a rename, made in the
        // screens this activity opens.
        initView();
        // Once the page has opened the property page, each later resume reports status 0 through
        // that callback, because the field is never cleared.
        if (mPropertyPageH5Callbacker != null) {
            JSONObject object = new JSONObject();
            try {
                object.put("status", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mPropertyPageH5Callbacker.success(object.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the authorisation request, the page receives a JSON object with the device did and
        // the value returned under INTENT_VALUE. Nothing is sent when that value or the callback
        // is null.
        if (resultCode == Activity.RESULT_OK && requestCode == RESULTCODE_DEVICE_AUTH) {
            String ticket = data.getStringExtra("INTENT_VALUE");
            if (ticket != null) {
                if (mCurrentH5Callbacker != null) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("did", mBlDeviceInfo.getDid());
                        object.put("ticket", ticket);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mCurrentH5Callbacker.success(object.toString());
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == RESULTCODE_SELECT_LINKCAGE_PARAM) {
            BLModuleDevInfo modeuleInfo = (BLModuleDevInfo) data.getSerializableExtra("INTENT_OBJECT");
            if (modeuleInfo != null && mDeviceLinkageParamSelectCallback != null) {
                // The cache lookup uses the sub-device id when one is set, otherwise the module's
                // did.
                BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(TextUtils.isEmpty(modeuleInfo.getSdid()) ? modeuleInfo.getDid() : modeuleInfo
                        .getSdid());
                if (deviceInfo != null) {

                    // The module name, when a module record exists, is preferred over the device's
                    // own name. It is used below to trim the command item name.
                    BLModuleInfo didModuleInfo = getDidModuleInfo(TextUtils.isEmpty(deviceInfo.getPdid()) ? deviceInfo.getDid() : deviceInfo.getPdid(), TextUtils
                            .isEmpty(deviceInfo.getPdid()) ? null : deviceInfo.getDid());
                    String devName = didModuleInfo == null ? deviceInfo.getName() : didModuleInfo.getName();
                    // The module's extend field holds the scene command item as JSON. Its
                    // parameter list becomes the cmds array sent to the page.
                    BLCutomSceneCmdItemInfo customSceneCmdItemInfo = JSON.parseObject(modeuleInfo.getExtend(), BLCutomSceneCmdItemInfo.class);
                    List<BLCustomSceneCmdParam> cmdParams = customSceneCmdItemInfo.getCmdParamList();
                    try {
                        JSONArray cmdParamsArray = new JSONArray();
                        for (BLCustomSceneCmdParam blCustomSceneCmdParam : cmdParams) {
                            JSONObject object = new JSONObject();
                            JSONArray stringArray = new JSONArray();
                            for (String obj : blCustomSceneCmdParam.getParams()) {
                                stringArray.put(obj);
                            }
                            object.put("params", stringArray);

                            JSONArray valArray = new JSONArray();
                            // Only the first value of each inner list is kept. For example, vals
                            // [[a,b],[c]] becomes [a's val, c's val]. An empty inner list throws,
                            // which the catch below reports as status -3.
                            for (ArrayList<BLStdData.Value> value : blCustomSceneCmdParam.getVals()) {
                                valArray.put(value.get(0).getVal());
                            }
                            object.put("vals", valArray);
                            object.put("name", customSceneCmdItemInfo.getName());
                            cmdParamsArray.put(object);
                        }

                        // The reply is {status:0, data:{did, gatewayDid, name, cmds}}. gatewayDid
                        // is the device's pdid, which may be empty for a device without a gateway.
                        JSONObject object = new JSONObject();
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("did", deviceInfo.getDid());
                        dataObject.put("gatewayDid",deviceInfo.getPdid());
                        dataObject.put("name", BLCommonUtils.fixedStringReplaceFirst(customSceneCmdItemInfo.getName(), devName, ""));
                        dataObject.put("cmds", cmdParamsArray);
                        object.put("status", 0);
                        object.put("data", dataObject);
                        mDeviceLinkageParamSelectCallback.success(object.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        JSONObject object = new JSONObject();
                        try {
                            object.put("status", -3);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        mDeviceLinkageParamSelectCallback.success(object.toString());
                    }
                } else {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("status", -2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mDeviceLinkageParamSelectCallback.success(object.toString());
                }
            } else {
                JSONObject object = new JSONObject();
                try {
                    object.put("status", -1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mDeviceLinkageParamSelectCallback != null) {
                    mDeviceLinkageParamSelectCallback.success(object.toString());
                }
            }
        }
    }

    /**
     * Returns null when the query throws, so callers fall back to the device name.
     */
    private BLModuleInfo getDidModuleInfo(String did, String sdid) {
        try {
            return new BLModuleInfoDao(getHelper()).queryModuleInfoByDeviceId(did, sdid);
        } catch (SQLException e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public void openAppPropertyPage(CallbackContext callbackContext) {
        // The result for this request is delivered in onResume, not through onActivityResult.
        mPropertyPageH5Callbacker = callbackContext;
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mBlDeviceInfo);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.setClass(DeviceH5Activity.this, CommonModuleMoreActivity.class);
        startActivity(intent);
    }

    @Override
    public void openLinkagePage(CallbackContext callbackContext, String pid, ArrayList<String> vals, ArrayList<String> cmds) {
        // The selection comes back in onActivityResult under RESULTCODE_SELECT_LINKCAGE_PARAM,
        // which answers this callback.
        mDeviceLinkageParamSelectCallback = callbackContext;
        Intent intent = new Intent();
        intent.setClass(DeviceH5Activity.this, SceneSelectDevListActivity.class);
        intent.putExtra("INTENT_ID", pid);
        intent.putStringArrayListExtra("INTENT_ARRAY", vals);
        intent.putStringArrayListExtra("INTENT_ARRAY_REF", cmds);
        startActivityForResult(intent, RESULTCODE_SELECT_LINKCAGE_PARAM);
    }

    @Override
    public String h5FolderBasePath() {
        return BLStorageUtils.getH5Folder(mBlDeviceInfo.getPid());
    }

    /**
     * Uses the module name as the page title and returns null when no module is known.
     */
    @Override
    public String defaultTitle() {
        if (mModuleInfo != null) {
            return mModuleInfo.getName();
        }

        return null;
    }

    public void toDevAuthActivity(String json, CallbackContext callbackContext) {
        mCurrentH5Callbacker = callbackContext;
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_DEVICE", mBlDeviceInfo);
        intent.putExtra("INTENT_VALUE", json);
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing DeviceAuthActivity
        // instance. Its result returns under RESULTCODE_DEVICE_AUTH and is passed to
        // mCurrentH5Callbacker.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(DeviceH5Activity.this, DeviceAuthActivity.class);
        startActivityForResult(intent, RESULTCODE_DEVICE_AUTH);
    }

    private void checkDevFwVersion() {
        // The firmware check only runs for devices without a pdid, that is, not for sub-devices
        // behind a gateway.
        if (TextUtils.isEmpty(mBlDeviceInfo.getPdid())) {
            new QueryFwNewVersionTask().execute();
        }
    }

    private class QueryFwNewVersionTask extends AsyncTask<Void, Void, FwVersionInfo> {

        @Override
        protected FwVersionInfo doInBackground(Void... params) {
            BLFwVersionParser fwVersionParser = new BLFwVersionParser();
            return fwVersionParser.queryCloudNewFwVersion(DeviceH5Activity.this, mBlDeviceInfo);
        }

        @Override
        protected void onPostExecute(final FwVersionInfo result) {

            super.onPostExecute(result);

            // The upgrade prompt appears only when the cloud query returns a non-null version and
            // the activity is not finishing.
            if (result != null) {
                if (isFinishing()) {
                    return;
                }
                BLAlert.showAlert(DeviceH5Activity.this, getString(R.string.str_common_hint), getString(R.string.str_new_fw_update_hint), getString(R.string.str_common_upgrade),
                        new BLStyleDialog.OnBLDialogBtnListener() {

                            @Override
                            public void onClick(Button btn) {

                                // The upgrade button opens the firmware screen with the device
                                // did, the fetched version info and a true INTENT_ACTION flag.
                                Intent intent = new Intent();
                                intent.putExtra("INTENT_ID", mBlDeviceInfo.getDid());
                                intent.putExtra("INTENT_OBJECT", result);
                                intent.putExtra("INTENT_ACTION", true);
                                intent.setClass(DeviceH5Activity.this, DevFirmwareVersionInfoActivity.class);
                                startActivity(intent);
                            }
                        }, getString(R.string.str_common_cancel), new BLStyleDialog.OnBLDialogBtnListener() {

                            @Override
                            public void onClick(Button btn) {
                                // Cancelling the upgrade prompt closes this whole activity, not
                                // just the dialog.
                                finish();
                            }
                        });
            }
        }
    }
}
