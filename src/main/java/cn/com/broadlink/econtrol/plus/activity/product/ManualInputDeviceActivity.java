package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddSubDevModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigHelper;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigProductListener;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult.ProductDninfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.SNParam;
import cn.com.broadlink.econtrol.plus.http.data.SNResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLGetwayAddSubDevPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ManualInputDeviceActivity extends TitleActivity {
    private EditText                      mETCode;
    /**
     * Room chosen by the caller; it is forwarded to configuration and gateway selection, but the
     * direct sub-device path uses the gateway's own room instead.
     */
    private BLRoomInfo                    mBlRoomInfo;
    /**
     * When set, a scanned serial number is accepted only if it resolves to this product's pid;
     * when null, the product is looked up from the serial result.
     */
    private ProductDninfo                 mProductInfo;
    /**
     * Only used when mProductInfo is set and matches; its presence decides between adding the
     * sub-device directly and opening gateway selection.
     */
    private BLDeviceInfo                  mGatewayDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_input_device_layout);

        setTitle(R.string.manual_input_txt);
        setBackWhiteVisible();

        // initData must run before the listeners, because the click handlers and tasks read these
        // extras.
        initData();
        findView();
        setListener();
    }

    private void initData() {
        mBlRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mProductInfo = (ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mGatewayDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
    }

    private void findView() {
        mETCode = (EditText) findViewById(R.id.et_code);
    }

    private void setListener() {
        // Grey is the idle colour; the TextWatcher below switches it to orange while the field has
        // text. Taps on an empty field do nothing.
        setRightButtonOnClickListener(R.string.str_common_sure, Color.parseColor("#555555"), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mETCode.getText().toString();
                if(!TextUtils.isEmpty(code)) {
                    if(code.toLowerCase().startsWith("sn://")) {
                        String snStr = code.toLowerCase().replace("sn://", "");
                        new GetPidBySnTask(ManualInputDeviceActivity.this).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, snStr);
                    } else {
                        new QueryQrInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, code);
                    }
                }
            }
        });
        mETCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 0) {
                    setRightButtonTextColor(Color.parseColor("#FFAA00"));
                } else {
                    setRightButtonTextColor(Color.parseColor("#555555"));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Inner, non-static task that reads the enclosing activity's fields and resources directly.
     */
    class QueryQrInfoTask extends AsyncTask<String, Void, ProductInfoResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(ManualInputDeviceActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected ProductInfoResult doInBackground(String... params) {
            return BLProductManager.getInstance().queryQrProducInfo(ManualInputDeviceActivity.this, params[0]);
        }

        @Override
        protected void onPostExecute(ProductInfoResult result) {
            super.onPostExecute(result);
            // A null result is reported as a network failure; a response with a non-zero status or
            // no product info falls to the last branch and gets the error-code toast.
            if(result == null) {
                blProgressDialog.dismiss();
                Toast.makeText(ManualInputDeviceActivity.this, getResources().getString(R.string.str_common_net_disconnect),
                    Toast.LENGTH_SHORT).show();
            } else if(result.getStatus() == 0 && result.getProductinfo() != null) {
                // On success the dialog is not dismissed here; it stays open and is handed over
                // through getProgressDialog.
                ConfigHelper.getInstance(ManualInputDeviceActivity.this).toConfigActivity(result.getProductinfo(), mBlRoomInfo, new ConfigProductListener() {

                    @Override
                    public BLProgressDialog getProgressDialog() {
                        return blProgressDialog;
                    }

                });
                BLAppDataUploadUtils.DeviceCfg.onAddByScan(result.getProductinfo().getPid());
            } else {
                blProgressDialog.dismiss();
                Toast.makeText(ManualInputDeviceActivity.this, getResources().getString(R.string.str_add_scan_error_code), Toast.LENGTH_SHORT)
                    .show();
            }

        }
    }

    private void toSelectGatewayPage(ProductDninfo productInfo, String did) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mBlRoomInfo);
        intent.putExtra("INTENT_OBJECT", productInfo);
        intent.putExtra("INTENT_ID", did);
        intent.setClass(ManualInputDeviceActivity.this, AddDeviceSelectActivity.class);
        startActivity(intent);
    }

    private static class GetPidBySnTask extends AsyncTask<String, Void, SNResult> {
        private BLProgressDialog mProgressDialog;
        private final WeakReference<ManualInputDeviceActivity> mReference;

        private GetPidBySnTask(ManualInputDeviceActivity activity) {
            this.mReference = new WeakReference<ManualInputDeviceActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mReference.get(), null);
            mProgressDialog.show();
        }

        @Override
        protected SNResult doInBackground(String... params) {
            // A server timestamp is needed first: it supplies both the timestamp used in the
            // signature and the key that encrypts the body, so a failed or non-zero-error response
            // ends the task with null.
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mReference.get());
            if(requestTimestampResult != null && requestTimestampResult.getError() == 0) {

                if(mReference.get() == null) {
                    return null;
                }
                SNParam snParam = new SNParam();
                snParam.setSn(params[0]);
                String jsonStr = JSON.toJSONString(snParam);
                // The signature is the MD5 of the JSON body, the salt, the timestamp and the user
                // id concatenated in that order; the same timestamp also goes into the header.
                UserHeadParam userHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(), BLEncryptUtils.MD5String(jsonStr + "<SIGN_SALT>"
                    + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());

                // The body is the same JSON string, AES-encrypted with the hex-like key from the
                // timestamp response parsed into bytes.
                byte[] payload = BLEncryptUtils.aesNoPadding(
                    BLCommonUtils.parseStringToByte(requestTimestampResult.getKey()), jsonStr);

                BLHttpPostAccessor httpPostAccessor = new BLHttpPostAccessor(mReference.get());
                // The accessor's own error toast is turned off; onPostExecute shows a single
                // message when the result is null or its status is non-zero.
                httpPostAccessor.setToastError(false);
                return httpPostAccessor.execute(BLApiUrls.AppManager.PID_BY_SN(), userHeadParam, payload,
                    SNResult.class);

            }
            return null;
        }

        @Override
        protected void onPostExecute(SNResult result) {
            super.onPostExecute(result);
            // If the activity has been collected, the task stops without touching the dialog or
            // UI.
            if(mReference.get() == null) {
                return;
            }
            mProgressDialog.dismiss();
            final ManualInputDeviceActivity activity = mReference.get();
            if(result == null || result.getStatus() != 0) {
                Toast.makeText(activity, activity.getResources().getString(R.string.str_common_net_disconnect),
                    Toast.LENGTH_SHORT).show();
            } else {
                if(activity.mProductInfo != null){
                    // Matching pids with a gateway add the sub-device at once; matching pids
                    // without a gateway open gateway selection with the scanned DID; a mismatch
                    // only shows a toast.
                    if(activity.mProductInfo.getPid().equals(result.getProductinfo().getPid())){
                        if(activity.mGatewayDeviceInfo != null){
                            AddSubDevToGatewayTask addSubDevToGatewayTask = new AddSubDevToGatewayTask(activity,
                                activity.mGatewayDeviceInfo, result.getProductinfo().getDid(), result.getProductinfo().getPid());
                            addSubDevToGatewayTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                        } else {
                            activity.toSelectGatewayPage(activity.mProductInfo, result.getProductinfo().getDid());
                        }
                    }else{
                        Toast.makeText(activity, activity.getResources().getString(R.string.str_common_info_disconnect),
                            Toast.LENGTH_SHORT).show();
                    }
                }else{
                    DownloadUIScriptTask downloadUIScriptTask = new DownloadUIScriptTask(mReference.get());
                    downloadUIScriptTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, result);
                }
            }
        }
    }

    /**
     * Runs when no product was given: downloads the UI script for the scanned pid, then fetches
     * full product info, which onPostExecute uses to choose between gateway selection and
     * configuration.
     */
    private static class DownloadUIScriptTask extends AsyncTask<SNResult, Void, Boolean> {
        private BLProgressDialog mProgressDialog;
        /**
         * Filled in doInBackground only when both the download and the product query succeed;
         * onPostExecute reads it only when the result is true.
         */
        private ProductDninfo mProductInfo;
        private SNResult mSNResult;
        private final WeakReference<ManualInputDeviceActivity> mReference;

        private DownloadUIScriptTask(ManualInputDeviceActivity activity) {
            this.mReference = new WeakReference<ManualInputDeviceActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mReference.get(), null);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(SNResult... params) {
            mSNResult = params[0];
            // A failed download returns false at once and skips the product query.
            boolean result = mReference.get().mApplication.mBLSDKUtils.downLoadDevUiScriptSync(mSNResult.getProductinfo().getPid());
            if(result) {
                if(mReference.get() == null) {
                    return null;
                }
                ProductInfoResult mProductInfoResult = BLProductManager.getInstance().queryProducInfo(
                    mReference.get(), mSNResult.getProductinfo().getPid());
                if(mProductInfoResult != null && mProductInfoResult.getStatus() == 0) {
                    mProductInfo = mProductInfoResult.getProductinfo();
                    return true;
                } else {
                    return false;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(mReference.get() == null) {
                return;
            }
            if(result) {
                BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mSNResult.getProductinfo().getPid());
                if(profileInfo.getIssubdev() == 1 
                    && (((profileInfo.getWificonfigtype() >> 3) & 1) == 1)) { // addable subdevice type
                    mProgressDialog.dismiss();
                    mReference.get().toSelectGatewayPage(mProductInfo, mSNResult.getProductinfo().getDid());
                } else {
                    // The dialog is left open here as well and passed to ConfigHelper, as in the
                    // QR path.
                    ConfigHelper.getInstance(mReference.get()).toConfigActivity(mProductInfo, mReference.get().mBlRoomInfo, new ConfigProductListener() {

                        @Override
                        public BLProgressDialog getProgressDialog() {
                            return mProgressDialog;
                        }
                    });
                }
                BLAppDataUploadUtils.DeviceCfg.onAddByScan(mSNResult.getProductinfo().getPid());
            } else {
                mProgressDialog.dismiss();
                Toast.makeText(mReference.get(),
                        mReference.get().getResources().getString(R.string.str_common_net_disconnect), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Builds a sub-device record from the gateway and scanned ids, registers it with the SDK, asks
     * the gateway to add it, and on success opens the sub-device module page.
     */
    private static class AddSubDevToGatewayTask extends AsyncTask<Void, Void, BLBaseResult> {
        private String        mDid;
        private String        mPid;
        private BLDNADevice   mDeviceInfo;
        private BLDeviceInfo  mGatewayDeviceInfo;
        private BLProgressDialog mProgressDialog;
        private final WeakReference<ManualInputDeviceActivity> mReference;

        private AddSubDevToGatewayTask(ManualInputDeviceActivity activity, BLDeviceInfo gatewayDeviceInfo, String did, String pid) {
            mReference = new WeakReference<ManualInputDeviceActivity>(activity);
            mGatewayDeviceInfo = gatewayDeviceInfo;
            mDid = did;
            mPid = pid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mReference.get(), null);
            mProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            mDeviceInfo = new BLDNADevice();
            mDeviceInfo.setpDid(mGatewayDeviceInfo.getDid());
            // The sub-device DID is the gateway DID from index 20 onward followed by the scanned
            // DID, so the gateway DID must be at least 20 characters long or substring throws.
            mDeviceInfo.setDid(mGatewayDeviceInfo.getDid().substring(20) + mDid);
            mDeviceInfo.setPid(mPid);
            // The name comes from the activity's product model; this task is only started from the
            // branch where mProductInfo is non-null.
            mDeviceInfo.setName(mReference.get().mProductInfo.getModel());
            // The device is registered with the SDK controller before the gateway request that
            // uses it is made.
            BLLet.Controller.addDevice(mDeviceInfo);
            return new BLGetwayAddSubDevPresenter(mReference.get()).addSubDevToGetway(mGatewayDeviceInfo.getDid(), mDeviceInfo);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            if(mReference.get() == null) {
                return;
            }
            mProgressDialog.dismiss();
            if(result != null && result.succeed()) {
                try {
                    // The room is looked up from the gateway's master module record, so the new
                    // sub-device is placed in the gateway's room rather than in mBlRoomInfo.
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mReference.get().getHelper());
                    FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(mReference.get().getHelper());
                    BLRoomInfo roomInfo = familyRoomRelationDao.queryRoomInfoByModuleInfo(
                        blModuleInfoDao.queryMasterModuleInfo(mGatewayDeviceInfo.getDid()));
                    List<BLDNADevice> deviceList = new ArrayList<BLDNADevice>();
                    deviceList.add(mDeviceInfo);
                    Intent intent = new Intent(mReference.get(), AddSubDevModuleActivity.class);
                    intent.putExtra("INTENT_ROOM", roomInfo);
                    // Sent as a one-element list.
                    intent.putExtra("INTENT_ARRAY", (Serializable) deviceList);
                    intent.putExtra("INTENT_MODEL", mReference.get().mProductInfo);
                    mReference.get().startActivity(intent);
                    BLAppDataUploadUtils.DeviceCfg.onAddByScan(mDeviceInfo.getPid());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                BLToast.show(mReference.get(), R.string.err_network);
            }
        }
    }

}
