package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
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
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.SNParam;
import cn.com.broadlink.econtrol.plus.http.data.SNResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLGetwayAddSubDevPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.scans.activity.CaptureBaseAcytivity;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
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

public final class CaptureDeviceActivity extends CaptureBaseAcytivity {

    private              Button                          mBtnManual;
    private              ProductInfoResult.ProductDninfo mProductInfo;
    /**
     * First entry of the INTENT_ARRAY list, or null when the list is missing or empty. When it is
     * set and the scanned pid matches mProductInfo, the device is added directly under this
     * gateway.
     */
    private              BLDeviceInfo                    mGatewayDeviceInfo;
    /**
     * Room handed on to configuration and to the gateway selection page; it may be null.
     */
    private              BLRoomInfo                      mBlRoomInfo;
    public static final  String                          SN_SCHEME  = "sn://";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData must run before initView, which reads mProductInfo to choose the hint. initView
        // must run before initListener, which uses the button that initView looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_device);
        setBackWhiteVisible();
        initData();
        initView();
        initListener();
    }

    private void initData() {
        // Each missing extra yields null; later code checks mProductInfo and mGatewayDeviceInfo
        // for null before it uses them.
        mProductInfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mBlRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        // Unchecked cast of the serialized list; only its first element is kept.
        List<BLDeviceInfo> parentList = (List<BLDeviceInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        if (parentList != null && parentList.size() > 0) {
            mGatewayDeviceInfo = parentList.get(0);
        }

    }

    private void initView() {
        setTitle(R.string.str_add_scan_title);
        setTitleBackgroundColor(Color.TRANSPARENT);
        // The SN-only hint is shown when a product is preset, because OnDealQR then rejects every
        // other kind of code.
        if (mProductInfo != null) {
            setHintText(getString(R.string.str_scan_sn_hint));
        } else {
            setHintText(getString(R.string.str_scan_two_type_hint));
        }
        mBtnManual = (Button) findViewById(R.id.btn_manual);
    }

    private void initListener() {
        mBtnManual.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent manualIntent = new Intent(CaptureDeviceActivity.this, ManualInputDeviceActivity.class);
                // Forwards the same room, product and gateway, any of which may be null, so manual
                // entry continues the same context.
                manualIntent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                manualIntent.putExtra("INTENT_OBJECT", mProductInfo);
                manualIntent.putExtra("INTENT_DEVICE", mGatewayDeviceInfo);
                startActivity(manualIntent);
            }
        });
    }


    @Override
    public void OnDealQR(String result) {
        // A null or empty scan goes straight to scanQrCodeFailed, with no dialog.
        if (!TextUtils.isEmpty(result)) {
            // With a preset product, a non-SN code gets an alert. After the user confirms,
            // scanning restarts 1.5 seconds later, unless the activity is finishing by then.
            if (mProductInfo != null && !result.toLowerCase().startsWith(SN_SCHEME)) {
                String message = getString(R.string.str_scan_sn_hint);
                BLAlert.showDilog(CaptureDeviceActivity.this, null, message, getString(R.string.str_common_done), null, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    scanQrCodeFailed();
                                }
                            }
                        }, 1500L);

                    }
                });
            } else {
                // The scan event is uploaded for every accepted code before the code is
                // dispatched.
                BLAppDataUploadUtils.DeviceCfg.onQrManul(result);
                if (result.toLowerCase().startsWith(SN_SCHEME)) {
                    String sn = result.toLowerCase().replace(SN_SCHEME, "");
                    new GetPidBySnTask(this).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, sn);
                } else {
                    // The full, unaltered scan text is sent to the product lookup.
                    new QueryQrInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, result);
                }

            }

        } else {
            scanQrCodeFailed();
        }
    }

    /**
     * Resolves a non-SN code to product info. A sub-device that needs SN scanning is rejected; any
     * other product is handed to ConfigHelper together with the open progress dialog.
     */
    class QueryQrInfoTask extends AsyncTask<String, Void, ProductInfoResult> {

        BLProgressDialog                    blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shows before the lookup starts. Each branch below dismisses it, except
            // the ConfigHelper branch, which passes it on through getProgressDialog.
            blProgressDialog = BLProgressDialog.createDialog(CaptureDeviceActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected ProductInfoResult doInBackground(String... params) {
            // Runs off the main thread; params[0] is the whole scanned string.
            return BLProductManager.getInstance().queryQrProducInfo(CaptureDeviceActivity.this, params[0]);
        }

        @Override
        protected void onPostExecute(final ProductInfoResult result) {
            super.onPostExecute(result);

            if (result != null && result.getStatus() == 0) {
                if (result.getProductinfo() != null) {
                    // The profile is parsed from the profile string that the lookup returned.
                    BLDevProfileInfo devProfileInfo = BLProfileTools.parseObject(result.getProductinfo().getProfile());
                    // Bit 3 of wificonfigtype is tested by shifting right 3 and masking. For
                    // example, 9 (binary 1001) gives 1 and matches, while 4 (binary 100) gives 0.
                    // A sub-device with this bit set gets the same SN hint as a rejected non-SN
                    // code.
                    if (devProfileInfo.getIssubdev() == 1 && (devProfileInfo.getWificonfigtype() >> 3 & 0x01) == 1) {
                        blProgressDialog.dismiss();
                        String message = getString(R.string.str_scan_sn_hint);
                        BLAlert.showDilog(CaptureDeviceActivity.this, null, message, getString(R.string.str_common_done), null, new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            scanQrCodeFailed();
                                        }
                                    }
                                }, 1500L);

                            }
                        });
                    } else {
                        // The dialog stays open here and is exposed to ConfigHelper through the
                        // listener.
                        ConfigHelper.getInstance(CaptureDeviceActivity.this).toConfigActivity(result.getProductinfo(), mBlRoomInfo, new ConfigProductListener() {
                            @Override
                            public BLProgressDialog getProgressDialog() {
                                return blProgressDialog;
                            }
                        });
                        // Recorded only after the configuration hand-off has been started.
                        BLAppDataUploadUtils.DeviceCfg.onAddByScan(result.getProductinfo().getPid());
                    }
                } else {
                    // A successful status without product info only shows a toast; this branch
                    // does not restart scanning.
                    blProgressDialog.dismiss();
                    Toast.makeText(CaptureDeviceActivity.this, getResources().getString(R.string.str_common_info_disconnect), Toast.LENGTH_SHORT).show();
                }

            } else if (result == null || result.getStatus() != 0) {
                blProgressDialog.dismiss();
                Toast.makeText(CaptureDeviceActivity.this, getResources().getString(R.string.str_common_net_disconnect), Toast.LENGTH_SHORT).show();
                // The delay lets the toast appear before scanQrCodeFailed runs; isFinishing stops
                // the call on a closed activity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            scanQrCodeFailed();
                        }
                    }
                }, 1500L);
            }
        }
    }


    /**
     * Used when no product was preset. It downloads the UI script for the pid from the SN result,
     * then fetches full product info. Only a weak reference to the activity is held, so the
     * activity can be released while work is pending.
     */
    private static class DownloadUIScriptTask extends AsyncTask<SNResult, Void, Boolean> {

        private final WeakReference<CaptureDeviceActivity> mReference;
        private BLProgressDialog                           mProgressDialog;
        /**
         * Set only when the product query returns status 0; onPostExecute passes it on in both
         * success branches.
         */
        private ProductInfoResult.ProductDninfo            mProductInfo;
        private SNResult                                   mSNResult;

        private DownloadUIScriptTask(CaptureDeviceActivity reference) {
            mReference = new WeakReference<>(reference);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mReference.get(), null);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(SNResult... params) {
            // Kept for onPostExecute, which reads the pid and did from it.
            mSNResult = params[0];
            CaptureDeviceActivity activity = mReference.get();
            if (activity == null) {
                return null;
            }
            // A synchronous download on the background thread; if it fails, the product query is
            // skipped and false is returned.
            boolean scriptResult = activity.mApplication.mBLSDKUtils.downLoadDevUiScriptSync(mSNResult.getProductinfo().getPid());
            if (scriptResult) {
                // Checked again because the download may outlast the activity.
                if (mReference.get() == null) {
                    return null;
                }
                // true only when both the script download and this query succeed.
                ProductInfoResult productInfoResult = BLProductManager.getInstance().queryProducInfo(mReference.get(), mSNResult.getProductinfo().getPid());
                if (productInfoResult != null && productInfoResult.getStatus() == 0) {
                    mProductInfo = productInfoResult.getProductinfo();
                    return true;
                }
                return false;
            }
            return scriptResult;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (mReference.get() == null) {
                return;
            }

            if (aBoolean) {
                // The profile is looked up by pid here, rather than parsed from a response as
                // QueryQrInfoTask does.
                BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(mSNResult.getProductinfo().getPid());
                // The same bit-3 test as in QueryQrInfoTask. Here, though, a matching sub-device
                // goes on to gateway selection with the device did instead of being rejected.
                if (devProfileInfo.getIssubdev() == 1 && (devProfileInfo.getWificonfigtype() >> 3 & 0x01) == 1) {
                    mProgressDialog.dismiss();
                    mReference.get().toSelectGatewayPage(mProductInfo, mSNResult.getProductinfo().getDid());
                } else {
                    // The progress dialog is left open for ConfigHelper, as in QueryQrInfoTask.
                    ConfigHelper.getInstance(mReference.get()).toConfigActivity(mProductInfo, mReference.get().mBlRoomInfo, new ConfigProductListener() {
                        @Override
                        public BLProgressDialog getProgressDialog() {
                            return mProgressDialog;
                        }
                    });
                }
                // Runs after either success branch.
                BLAppDataUploadUtils.DeviceCfg.onAddByScan(mSNResult.getProductinfo().getPid());
            } else {
                // Download or query failure: the dialog closes, a network toast shows, and
                // scanning is retried after 1.5 seconds.
                mProgressDialog.dismiss();
                Toast.makeText(mReference.get(), mReference.get().getResources().getString(R.string.str_common_net_disconnect), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mReference.get() != null) {
                            mReference.get().scanQrCodeFailed();
                        }
                    }
                }, 1500L);
            }
        }
    }

    /**
     * Registers the scanned sub-device with the SDK controller, asks the gateway to add it, and on
     * success opens module setup for that single device.
     */
    private static class AddSubDevToGatewayTask extends AsyncTask<Void, Void, BLBaseResult> {

        private final WeakReference<CaptureDeviceActivity>  mReference;
        private       BLDeviceInfo                          mGatewayDeviceInfo;
        /**
         * Device id taken from the SN result; it becomes the tail of the sub-device did.
         */
        private       String                                mDid;
        private       String                                mPid;
        private       BLProgressDialog                      mProgressDialog;
        private BLDNADevice mDeviceInfo;

        private AddSubDevToGatewayTask(CaptureDeviceActivity reference, BLDeviceInfo gatewayDeviceInfo,String did, String pid) {
            mReference = new WeakReference<>(reference);
            mGatewayDeviceInfo = gatewayDeviceInfo;
            mDid = did;
            mPid = pid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mReference.get(),null);
            mProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            mDeviceInfo = new BLDNADevice();
            // The parent did is the gateway's did, which is also the target of addSubDevToGetway
            // below.
            mDeviceInfo.setpDid(mGatewayDeviceInfo.getDid());
            // The did is the gateway did from index 20 onward followed by the scanned did. A
            // 32-character gateway did contributes its last 12 characters. A gateway did shorter
            // than 20 characters makes substring throw.
            mDeviceInfo.setDid(mGatewayDeviceInfo.getDid().substring(20)+mDid);
            mDeviceInfo.setPid(mPid);
            // The name comes from the preset product. This task is only started after that
            // product's pid has matched the scanned pid.
            mDeviceInfo.setName(mReference.get().mProductInfo.getModel());
            // The device is added to the controller before the gateway request is built from it.
            BLLet.Controller.addDevice(mDeviceInfo);
            BLGetwayAddSubDevPresenter getwayAddSubDevPresenter = new BLGetwayAddSubDevPresenter(mReference.get());
            // A null or unsuccessful result leads to the error path in onPostExecute.
            return getwayAddSubDevPresenter.addSubDevToGetway(mGatewayDeviceInfo.getDid(),mDeviceInfo);
        }

        @Override
        protected void onPostExecute(BLBaseResult baseResult) {
            super.onPostExecute(baseResult);
            if (mReference.get() == null) {
                return;
            }

            // Dismissed before branching, so the dialog closes on both outcomes.
            mProgressDialog.dismiss();

            if(baseResult != null && baseResult.succeed()){
                try {
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mReference.get().getHelper());
                    // The room is found through the gateway's master module record, not taken from
                    // mBlRoomInfo.
                    BLRoomInfo queryRoomInfoByModuleInfo = new FamilyRoomRelationDao(mReference.get().getHelper()).queryRoomInfoByModuleInfo(blModuleInfoDao.queryMasterModuleInfo(mGatewayDeviceInfo.getDid()));
                    List<BLDNADevice> subdevlist = new ArrayList<>();
                    subdevlist.add(mDeviceInfo);
                    Intent addSubDevIntent = new Intent(mReference.get(),AddSubDevModuleActivity.class);
                    addSubDevIntent.putExtra("INTENT_ROOM",queryRoomInfoByModuleInfo);
                    // A one-element ArrayList, which is Serializable, so the cast holds.
                    addSubDevIntent.putExtra("INTENT_ARRAY",(Serializable) subdevlist);
                    addSubDevIntent.putExtra("INTENT_MODEL",mReference.get().mProductInfo);
                    mReference.get().startActivity(addSubDevIntent);
                    // Recorded only after the module setup screen has been started.
                    BLAppDataUploadUtils.DeviceCfg.onAddByScan(mDeviceInfo.getPid());
                } catch (SQLException e) {
                    // On a database error the stack trace is printed; no message is shown and
                    // scanning is not restarted.
                    e.printStackTrace();
                }
            }else{
                // Failure shows a network error and restarts scanning after 1.5 seconds if the
                // activity still exists.
                BLToast.show(mReference.get(), R.string.err_network);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mReference.get() != null) {
                            mReference.get().scanQrCodeFailed();
                        }
                    }
                }, 1500L);
            }

        }
    }

    /**
     * Exchanges a serial number for product and device ids. It fetches a timestamp and key, signs
     * and encrypts a JSON body, and posts it; onPostExecute then picks the next step.
     */
    private static class GetPidBySnTask extends AsyncTask<String, Void, SNResult> {

        private final WeakReference<CaptureDeviceActivity> mReference;
        private       BLProgressDialog                     mProgressDialog;

        private GetPidBySnTask(CaptureDeviceActivity reference) {
            mReference = new WeakReference<>(reference);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mReference.get(), null);
            mProgressDialog.show();
        }

        @Override
        protected SNResult doInBackground(String... params) {
            // The timestamp result supplies the timestamp and the encryption key. A failure
            // returns null, which onPostExecute treats as a network error.
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mReference.get());
            if (requestTimestampResult == null || requestTimestampResult.getError() != 0) {
                return null;
            }

            if (mReference.get() == null) {
                return null;
            }

            SNParam snParam = new SNParam();
            snParam.setSn(params[0]);
            // The same JSON text is used for both the signature and the encrypted payload, so the
            // two always describe identical content.
            String jsonBody = JSON.toJSONString(snParam);

            // The signature is an MD5 over the body, a fixed salt string, the timestamp and the
            // user id, joined in that order; changing the order changes the signature.
            UserHeadParam userHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(jsonBody + "YOUR_SIGN_SALT" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());

            // 加密数据
            byte[] bf = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(requestTimestampResult.getKey()), jsonBody);

            BLHttpPostAccessor postBLAccessor = new BLHttpPostAccessor(mReference.get());
            // The accessor's own error toast is turned off; onPostExecute shows its own message
            // instead.
            postBLAccessor.setToastError(false);
            // The encrypted bytes are the request body, and the user id, session and signature
            // travel in the header object.
            return postBLAccessor.execute(BLApiUrls.AppManager.PID_BY_SN(), userHeadParam, bf, SNResult.class);
        }

        @Override
        protected void onPostExecute(final SNResult snResult) {
            super.onPostExecute(snResult);
            if (mReference.get() == null) {
                return;
            }

            // Dismissed before branching; tasks started from here create their own dialogs.
            mProgressDialog.dismiss();

            CaptureDeviceActivity captureActivity = mReference.get();
            // With a preset product, a pid match either adds the device to the known gateway or
            // opens gateway selection; a mismatch is rejected. Without a preset product, the whole
            // SNResult goes to DownloadUIScriptTask.
            if (snResult != null && snResult.getStatus() == 0) {
                if (captureActivity.mProductInfo != null) {
                    // A device whose pid differs from the preset product gets the info toast and a
                    // rescan after 1.5 seconds.
                    if (captureActivity.mProductInfo.getPid().equals(snResult.getProductinfo().getPid())) {
                        if (captureActivity.mGatewayDeviceInfo != null) {
                            new AddSubDevToGatewayTask(captureActivity, captureActivity.mGatewayDeviceInfo,
                                    snResult.getProductinfo().getDid(),snResult.getProductinfo().getPid())
                                    .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                        } else {
                            captureActivity.toSelectGatewayPage(captureActivity.mProductInfo, snResult.getProductinfo().getDid());
                        }
                    } else {
                        Toast.makeText(captureActivity, captureActivity.getResources().getString(R.string.str_common_info_disconnect), Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mReference.get() != null) {
                                    mReference.get().scanQrCodeFailed();
                                }
                            }
                        }, 1500L);
                    }
                } else {
                    new DownloadUIScriptTask(mReference.get()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, snResult);
                }
            } else {
                // A null result or a non-zero status shows the network toast and retries after 1.5
                // seconds.
                Toast.makeText(captureActivity, captureActivity.getResources().getString(R.string.str_common_net_disconnect), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (mReference.get() != null) {
                                    mReference.get().scanQrCodeFailed();
                                }
                            }
                        }, 1500L);
            }
        }
    }

    /**
     * Opens AddDeviceSelectActivity with the room, the product and the scanned device id. It is
     * reached from GetPidBySnTask when no gateway is known, and from DownloadUIScriptTask for a
     * matching sub-device.
     */
    private void toSelectGatewayPage(ProductInfoResult.ProductDninfo productInfo, String did) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mBlRoomInfo);
        intent.putExtra("INTENT_OBJECT", productInfo);
        intent.putExtra("INTENT_ID", did);
        intent.setClass(this, AddDeviceSelectActivity.class);
        startActivity(intent);
    }

}
