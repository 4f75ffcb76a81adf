/*
 * Shows a device's identifiers and runs background lookups that report where the device's cloud
 * endpoints resolve and its firmware and connection state, with a button that copies the results
 * to the clipboard as JSON. onCreate reads the device and module from the intent, fills the static
 * rows, and for a stand-alone non-RM device calls queryDeviceInfo. That method merges five
 * single-item Observables on the io scheduler and delivers their InfoType items to one observer on
 * the main thread. The observer collects them into an InfoResult and puts the cloud results into
 * mCopyJson, which the copy button later adds the visible fields to. mIsQuery is set while a query
 * runs, so tapping a failed row can start a new query only once the previous one has completed.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.base.titlebar.TitleBarActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoActivity extends TitleBarActivity implements View.OnClickListener {

    private static final String DATA_CLOUD_IP             = "rtasquery.ibroadlink.com";

    private static final String DEVICE_MAIN_CLOUD_IP      = "main.broadlink.com.cn";

    private static final String DEVICE_CLOUD_IP           = "backup.broadlink.com.cn";

    private static final String DEVICE_SDK_IP             = "access.ibroadlink.com";

    /**
     * Type codes carried by InfoType; the producers pass the literals 0 to 4, which match these
     * constants, and onNext switches on them to pick the result field.
     */
    private static final int    DEVICE_CLOUD_TYPE         = 0;

    private static final int    FIREWARE_TYPE             = 1;

    private static final int    DEVICE_STATUS             = 2;

    private static final int    DATA_CLOUD_TYPE           = 3;

    private static final int    SDK_TYPE                  = 4;

    private TextView            mTvPid;

    private TextView            mTvMac;

    private TextView            mTvDid;

    private TextView            mTvFirmware;

    private TextView            mDeviceCloud;

    private TextView            mConnectStatus;

    private TextView            mDataCloud;

    private TextView            mDeviceSdk;

    private Button              mBtnCopy;

    private TextView            mIrcode;

    private TextView            mBrand;

    private BLDeviceInfo        mDeviceInfo;

    private BLModuleInfo        mModuleInfo;

    private RelativeLayout      mDidLayout;

    private RelativeLayout      mDeviceCloudLayout;

    private RelativeLayout      mFirmWareLayout;

    private RelativeLayout      mConnectStatusLayout;

    private RelativeLayout      mDataCloudLayout;

    private RelativeLayout      mSDKLayout;

    private RelativeLayout      mIrcodeLayout;

    private RelativeLayout      mBrandLayout;

    /**
     * Built afresh in initData and shared by onNext (cloud entries) and the copy button (field
     * entries), so a copy made before a query completes lacks the cloud keys.
     */
    private JSONObject          mCopyJson;

    /**
     * True between the observer's onStart and onComplete; onClick checks it so a retry tap can't
     * start a second merged query while one is running.
     */
    private boolean             mIsQuery                  = false;

    /**
     * Mutable holder for the five display strings; one instance lives inside each query's observer
     * and is written on the main thread only.
     */
    private class InfoResult {

        String deviceCloud;

        String fireWare;

        String connectStatus;

        String dataCloud;

        String sdkip;

        public String getDeviceCloud() {
            return deviceCloud;
        }

        public void setDeviceCloud(String deviceCloud) {
            this.deviceCloud = deviceCloud;
        }

        public String getFireWare() {
            return fireWare;
        }

        public void setFireWare(String fireWare) {
            this.fireWare = fireWare;
        }

        public String getDataCloud() {
            return dataCloud;
        }

        public void setDataCloud(String dataCloud) {
            this.dataCloud = dataCloud;
        }

        public String getConectStastus() {
            return connectStatus;
        }

        public void setConectStastus(String conectStastus) {
            this.connectStatus = conectStastus;
        }

        public String getSdkip() {
            return sdkip;
        }

        public void setSdkip(String sdkip) {
            this.sdkip = sdkip;
        }

    }

    /**
     * One lookup's outcome: type selects the target row, value is the display text (a country,
     * version, state or the fail-tip string), and ip is the joined resolved address list, if any.
     */
    public class InfoType {

        String ip;

        String value;

        int    type;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both intent extras are dereferenced unconditionally in initView and initData, so callers
        // must supply INTENT_DEVICE and INTENT_MODEL.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_activity_layout);
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        findView();
        initView();
        initData();
        setListener();
    }

    private void findView() {
        mTvPid = (TextView) findViewById(R.id.tv_pid);
        mTvDid = (TextView) findViewById(R.id.tv_did);
        mDeviceCloud = (TextView) findViewById(R.id.device_cloud);
        mTvMac = (TextView) findViewById(R.id.tv_mac);
        mTvFirmware = (TextView) findViewById(R.id.tv_firmware);
        mConnectStatus = (TextView) findViewById(R.id.connect_status);
        mDataCloud = (TextView) findViewById(R.id.data_cloud);
        mDeviceSdk = (TextView) findViewById(R.id.device_sdk);
        mBtnCopy = (Button) findViewById(R.id.btn_copy);
        mIrcode = (TextView) findViewById(R.id.tv_ircode);
        mBrand = (TextView) findViewById(R.id.tv_brand);
        mDidLayout = (RelativeLayout) findViewById(R.id.ll_did);
        mDeviceCloudLayout = (RelativeLayout) findViewById(R.id.ll_device_cloud);
        mFirmWareLayout = (RelativeLayout) findViewById(R.id.ll_firmware);
        mConnectStatusLayout = (RelativeLayout) findViewById(R.id.ll_connect_status);
        mDataCloudLayout = (RelativeLayout) findViewById(R.id.ll_data_cloud);
        mSDKLayout = (RelativeLayout) findViewById(R.id.ll_sdk);
        mIrcodeLayout = (RelativeLayout) findViewById(R.id.ll_ircode);
        mBrandLayout = (RelativeLayout) findViewById(R.id.ll_brand);
    }

    private void initView() {
        setBackVisible();
        setTitle(getString(R.string.str_module_more_device_info));
        // A non-empty pdid marks a sub-device; sub-devices and RM modules show only the IR code
        // and brand rows, which is the negation of the condition that starts the query in
        // initData.
        if (!TextUtils.isEmpty(mDeviceInfo.getPdid()) || BLModuleType.isRmModule(mModuleInfo.getType())) {
            mDidLayout.setVisibility(View.GONE);
            mDeviceCloudLayout.setVisibility(View.GONE);
            mFirmWareLayout.setVisibility(View.GONE);
            mConnectStatusLayout.setVisibility(View.GONE);
            mDataCloudLayout.setVisibility(View.GONE);
            mSDKLayout.setVisibility(View.GONE);
            mIrcodeLayout.setVisibility(View.VISIBLE);
            mBrandLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initData() {
        // Reset here so each screen opening starts from an empty copy payload.
        mCopyJson = new JSONObject();
        if (!TextUtils.isEmpty(mDeviceInfo.getPdid())) {// 子设备查看的信息，是主模块的信息
            BLDeviceInfo mainDevice = mApplication.mBLDeviceManager.queryDeivceFromCache(mDeviceInfo.getPdid());
            if (mainDevice != null) {
                mTvPid.setText(mainDevice.getPid());
                mTvMac.setText(mainDevice.getMac());
            }
        } else {// 不是子设备，取自身的信息
            mTvPid.setText(mDeviceInfo.getPid());
            mTvMac.setText(mDeviceInfo.getMac());
        }
        mTvDid.setText(mDeviceInfo.getDid());

        if (!TextUtils.isEmpty(mModuleInfo.getExtend())) {
            // The extend string is parsed with fastjson; a missing key yields 0 from
            // getLongValue/getIntValue, shown as blank, e.g. {"irid":0,"brandid":7} displays an
            // empty IR code and brand 7.
            com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(mModuleInfo.getExtend());
            if (jsonObject != null) {
                Long irCode = jsonObject.getLongValue("irid");
                int brand = jsonObject.getIntValue("brandid");
                mIrcode.setText(irCode == 0 ? "" : "" + irCode);
                mBrand.setText(brand == 0 ? "" : "" + brand);
            }
        }

        // Cloud, firmware and status lookups run only for stand-alone non-RM devices, whose rows
        // initView leaves visible.
        if (TextUtils.isEmpty(mDeviceInfo.getPdid()) && !BLModuleType.isRmModule(mModuleInfo.getType())) {
            queryDeviceInfo();
        }
    }

    private void setListener() {
        mDeviceCloud.setOnClickListener(this);
        mTvFirmware.setOnClickListener(this);
        mConnectStatus.setOnClickListener(this);
        mDataCloud.setOnClickListener(this);
        mDeviceSdk.setOnClickListener(this);

        // Copy handler: writes the currently displayed values into mCopyJson, overwriting keys
        // from an earlier copy, then places its JSON text on the clipboard.
        mBtnCopy.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                try {
                    mCopyJson.put("PID", mTvPid.getText().toString());
                    mCopyJson.put("MAC", mTvMac.getText().toString());

                    // Same sub-device or RM test as initView, so the copied keys match the rows
                    // that are visible; empty IR code or brand texts are stored as empty strings.
                    if (!TextUtils.isEmpty(mDeviceInfo.getPdid())
                            || BLModuleType.isRmModule(mModuleInfo.getType())) {
                        if (!TextUtils.isEmpty(mIrcode.getText())) {
                            mCopyJson.put("IRCODE", mIrcode.getText().toString());
                        } else {
                            mCopyJson.put("IRCODE", "");
                        }

                        if (!TextUtils.isEmpty(mBrand.getText())) {
                            mCopyJson.put("BRAND", mBrand.getText().toString());
                        } else {
                            mCopyJson.put("BRAND", "");
                        }
                    } else {
                        mCopyJson.put("DID", mTvDid.getText().toString());
                        mCopyJson.put("固件", mTvFirmware.getText().toString());
                        mCopyJson.put("连接状态", mConnectStatus.getText().toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The success toast is shown even if a JSON put above threw, since the exception
                // is only logged.
                ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(
                        Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Label", mCopyJson.toString());
                mClipboardManager.setPrimaryClip(clipData);
                BLCommonUtils.toastShow(DeviceInfoActivity.this, getString(R.string.str_copy_sucess));
            }
        });

    }

    @Override
    public void onClick(View view) {
        // Only the five result TextViews register this listener, so the cast holds; a tap
        // re-queries only when that row shows the fail-tip text and no query is running.
        TextView tv = (TextView) view;
        if (!TextUtils.isEmpty(tv.getText()) && getString(R.string.str_fail_tip).equals(tv.getText().toString())
                && !mIsQuery) {
            queryDeviceInfo();
        }
    }

    /**
     * Blocking call, run on the io scheduler: resolves the host built from url, records all its
     * addresses, then asks the IP info service about the first address and returns the country
     * from the response's data object. Every failure path yields the fail-tip string as value,
     * which callers compare against to detect failure.
     */
    public InfoType getCountry(String url, int type) {

        InfoType infoType = new InfoType();
        infoType.setType(type);
        HttpURLConnection connection = null;
        try {
            // every cloud host of the maker is the cloud stand-in
            InetAddress[] addresses = InetAddress.getAllByName(BLApiUrls.cloudHost(url));
            String ip = null;
            // Addresses are joined with ":" in resolution order, e.g. two addresses A and B give
            // "A:B"; ip stays null if nothing resolved.
            if (addresses != null && addresses.length > 0) {
                for (int i = 0; i < addresses.length; i++) {
                    ip = (ip == null ? "" : ip + ":") + addresses[i].getHostAddress();
                }
            }
            infoType.setIp(ip);

            // Only the first resolved address is looked up; an empty or failed resolution throws
            // here or earlier and lands in the catch, setting the fail-tip value.
            String httpUrl = BLApiUrls.IP_INFO() + addresses[0].getHostAddress();
            connection = (HttpURLConnection) new URL(httpUrl).openConnection();
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setRequestProperty("user-agent",
                    "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.7 Safari/537.36");

            // Any status other than 200 is reported as failure; the ip set above is kept either
            // way.
            if (connection.getResponseCode() == 200) {
                InputStreamReader in;
                in = new InputStreamReader(connection.getInputStream(), "UTF-8");
                BufferedReader reader = new BufferedReader(in);
                String result = "";
                String readLine = "";
                while ((readLine = reader.readLine()) != null) {
                    result += readLine;
                }
                reader.close();
                org.json.JSONObject json = new org.json.JSONObject(result);
                // A response without a data object throws a NullPointerException here, which the
                // catch turns into the fail-tip value.
                infoType.setValue(json.optJSONObject("data").optString("country"));
                return infoType;
            } else {
                infoType.setValue(getString(R.string.str_fail_tip));
            }

        } catch (Exception e) {
            e.printStackTrace();
            infoType.setValue(getString(R.string.str_fail_tip));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return infoType;
    }

    /**
     * Starts the five lookups together; merge with concurrency 5 subscribes to all of them at
     * once, so their results arrive in whatever order they finish.
     */
    private void queryDeviceInfo() {
        List<Observable<InfoType>> list = new ArrayList<>();
        list.add(getDeviceCloudiP());
        list.add(getFireWare());
        list.add(getDataCloudIp());
        list.add(getConnectStatu());
        list.add(getSDkIp());
        // Each source is created lazily, so subscribeOn(io) moves their blocking network and SDK
        // calls off the main thread, while observeOn delivers every callback to the main thread
        // where views and mCopyJson are touched.
        Observable.merge(list, 5).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<InfoType>() {

                    // A new InfoResult per query, so rows that don't report again keep the loading
                    // text until onComplete redraws them.
                    InfoResult result = new InfoResult();

                    BLProgressDialog progressDialog;

                    // Runs on subscription, before any source emits: shows the progress dialog and
                    // sets every row to the loading text.
                    @Override
                    protected void onStart() {
                        super.onStart();
                        progressDialog = BLProgressDialog.createDialog(DeviceInfoActivity.this);
                        progressDialog.show();
                        result.setDeviceCloud(getString(R.string.str_common_loading));
                        result.setFireWare(getString(R.string.str_common_loading));
                        result.setConectStastus(getString(R.string.str_common_loading));
                        result.setDataCloud(getString(R.string.str_common_loading));
                        result.setSdkip(getString(R.string.str_common_loading));
                        showInfoResult(result);
                        mIsQuery = true;
                    }

                    // Copies each result into its InfoResult field; for the three cloud lookups
                    // the copy entry is "value&&ip", or the fail-tip text when no address was
                    // recorded. Firmware and status are not put here because the copy button reads
                    // them from their rows.
                    @Override
                    public void onNext(InfoType infoType) {
                        try {
                            switch (infoType.getType()) {
                                case DATA_CLOUD_TYPE:
                                    result.setDataCloud(infoType.getValue());
                                    if (!TextUtils.isEmpty(infoType.getIp())) {
                                        mCopyJson.put("数据云", infoType.getValue() + "&&" + infoType.getIp());
                                    } else {
                                        mCopyJson.put("数据云", getString(R.string.str_fail_tip));
                                    }
                                    break;
                                case DEVICE_STATUS:
                                    result.setConectStastus(infoType.getValue());
                                    break;
                                case FIREWARE_TYPE:
                                    result.setFireWare(infoType.getValue());
                                    break;
                                case DEVICE_CLOUD_TYPE:
                                    result.setDeviceCloud(infoType.getValue());
                                    if (!TextUtils.isEmpty(infoType.getIp())) {
                                        mCopyJson.put("接入云", infoType.getValue() + "&&" + infoType.getIp());
                                    } else {
                                        mCopyJson.put("接入云", getString(R.string.str_fail_tip));
                                    }
                                    break;
                                case SDK_TYPE:
                                    result.setSdkip(infoType.getValue());
                                    if (!TextUtils.isEmpty(infoType.getIp())) {
                                        mCopyJson.put("SDK", infoType.getValue() + "&&" + infoType.getIp());
                                    } else {
                                        mCopyJson.put("SDK", getString(R.string.str_fail_tip));
                                    }
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    // Rows are redrawn only here, once all five sources have completed, so partial
                    // results are not shown while the dialog is up.
                    @Override
                    public void onComplete() {
                        progressDialog.dismiss();
                        showInfoResult(result);
                        mIsQuery = false;
                    }
                });
    }

    /**
     * Pushes all five InfoResult strings into their rows; used for the loading state and for the
     * final results.
     */
    private void showInfoResult(InfoResult result) {
        mDeviceCloud.setText(result.getDeviceCloud());
        mTvFirmware.setText(result.getFireWare());
        mConnectStatus.setText(result.getConectStastus());
        mDataCloud.setText(result.getDataCloud());
        mDeviceSdk.setText(result.getSdkip());
    }

    /**
     * Emits one DEVICE_CLOUD_TYPE item that combines lookups of the main and backup host for the
     * device type.
     */
    private Observable<InfoType> getDeviceCloudiP() {
        return Observable.create(new ObservableOnSubscribe<InfoType>() {

            @Override
            public void subscribe(ObservableEmitter<InfoType> e) throws Exception {
                // 20000~30000 之间的设备类型减去 20000 后再拼接域名
                int type = mDeviceInfo.getDeviceType();
                if (type > 20000 && type < 30000) {
                    type = type - 20000;
                }

                // Host names are the decimal device type prefixed to the suffix constants, e.g.
                // type 20050 becomes 50 before concatenation, while 20000 and 30000 themselves are
                // left unchanged by the strict bounds.
                String main_cloud = type + DEVICE_MAIN_CLOUD_IP;
                String backup_cloud = type + DEVICE_CLOUD_IP;

                InfoType result = new InfoType();
                result.setType(0);
                // The two lookups run one after another inside this single source.
                InfoType mainInfoType = getCountry(main_cloud, 0);
                InfoType backupInfoType = getCountry(backup_cloud, 0);

                // Failure is detected by comparing with the fail-tip string; only when both hosts
                // fail does the combined result report failure, with ip left null.
                if (mainInfoType.getValue().equals(getString(R.string.str_fail_tip))
                        && backupInfoType.getValue().equals(getString(R.string.str_fail_tip))) {
                    result.setValue(getString(R.string.str_fail_tip));
                } else {
                    if (!mainInfoType.getValue().equals(getString(R.string.str_fail_tip))) {
                        result.setValue(mainInfoType.getValue());
                        // Main succeeded: its country is used and "||" separates its addresses
                        // from the backup's, e.g. main A and backup B give "A||B", or "A||" if the
                        // backup failed.
                        result.setIp(mainInfoType.getIp() + "||");
                    }

                    if (!backupInfoType.getValue().equals(getString(R.string.str_fail_tip))) {
                        // ip is still null only when the main lookup failed; then the backup's
                        // country is used and its addresses follow a leading "||", e.g. "||B".
                        if (!TextUtils.isEmpty(result.getIp())) {
                            result.setIp(result.getIp() + backupInfoType.getIp());
                        } else {
                            result.setValue(backupInfoType.getValue());
                            result.setIp("||" + backupInfoType.getIp());
                        }
                    }
                }

                e.onNext(result);
                e.onComplete();
            }
        });
    }

    /**
     * Emits one DATA_CLOUD_TYPE item for the host formed by prefixing the SDK license id to the
     * data-cloud suffix.
     */
    private Observable<InfoType> getDataCloudIp() {
        return Observable.create(new ObservableOnSubscribe<InfoType>() {

            @Override
            public void subscribe(ObservableEmitter<InfoType> e) throws Exception {
                String url = BLLet.getLicenseId() + DATA_CLOUD_IP;
                InfoType data = getCountry(url, 3);
                e.onNext(data);
                e.onComplete();
            }
        });
    }

    /**
     * Emits one SDK_TYPE item for the device-type host, using the same 20000 to 30000 adjustment
     * as getDeviceCloudiP.
     */
    private Observable<InfoType> getSDkIp() {
        return Observable.create(new ObservableOnSubscribe<InfoType>() {

            @Override
            public void subscribe(ObservableEmitter<InfoType> e) throws Exception {
                int type = mDeviceInfo.getDeviceType();
                if (type > 20000 && type < 30000) {
                    type = type - 20000;
                }
                InfoType sdkip = getCountry(type + DEVICE_SDK_IP, 4);
                e.onNext(sdkip);
                e.onComplete();
            }
        });
    }

    /**
     * Emits one FIREWARE_TYPE item holding the firmware version, or the fail-tip text when the SDK
     * result is null or its error code is non-zero.
     */
    private Observable<InfoType> getFireWare() {
        return Observable.create(new ObservableOnSubscribe<InfoType>() {

            @Override
            public void subscribe(ObservableEmitter<InfoType> e) throws Exception {
                InfoType fireware = new InfoType();
                fireware.setType(1);
                // A stand-alone device is asked for its own version by did, while a sub-device is
                // queried through its parent pdid.
                if (TextUtils.isEmpty(mDeviceInfo.getPdid())) {
                    BLFirmwareVersionResult firmwareVersionResult = BLLet.Controller
                            .queryFirmwareVersion(mDeviceInfo.getDid());
                    if (firmwareVersionResult != null && firmwareVersionResult.getError() == 0) {
                        fireware.setValue(firmwareVersionResult.getVersion());
                    } else {
                        fireware.setValue(getString(R.string.str_fail_tip));
                    }
                } else {
                    BLFirmwareVersionResult firmwareVersionResult = BLLet.Controller
                            .devSubDevVersion(mDeviceInfo.getPdid(), mDeviceInfo.getDid(), null);
                    if (firmwareVersionResult != null && firmwareVersionResult.getError() == 0) {
                        fireware.setValue(firmwareVersionResult.getVersion());
                    } else {
                        fireware.setValue(getString(R.string.str_fail_tip));
                    }
                }
                e.onNext(fireware);
                e.onComplete();
            }
        });
    }

    /**
     * Emits one DEVICE_STATUS item from the SDK's state code for the did.
     */
    private Observable<InfoType> getConnectStatu() {
        return Observable.create(new ObservableOnSubscribe<InfoType>() {

            @Override
            public void subscribe(ObservableEmitter<InfoType> e) throws Exception {
                InfoType status = new InfoType();
                status.setType(2);
                int state = BLLet.Controller.queryDeviceState(mDeviceInfo.getDid());
                String value = "";
                // Codes 1, 2 and 3 map to the local-online, remote-online and offline strings; any
                // other code is shown as failure.
                switch (state) {
                    case 1:
                        value = getString(R.string.str_local_online);
                        break;
                    case 2:
                        value = getString(R.string.str_main_device_online_remote);
                        break;
                    case 3:
                        value = getString(R.string.str_main_device_offline);
                        break;
                    default:
                        value = getString(R.string.str_fail_tip);
                        break;
                }
                status.setValue(value);
                e.onNext(status);
                e.onComplete();
            }
        });
    }
}
