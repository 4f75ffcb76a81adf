/*
 * Shows the changelog of one firmware version and pushes that firmware to the device. onCreate
 * reads the device from the cache and the FwVersionInfo from the intent, and starts the update at
 * once when INTENT_ACTION is true. forceUpdate locks the screen and runs ForceUpdateTask. The task
 * sends the upgrade command to the device or sub-device, then polls its version until the reported
 * version reaches the target. onPostExecute unlocks the screen and shows success or an error.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;

public class DevFirmwareVersionInfoActivity extends TitleActivity {

    private TextView mUpdateTitle;
    private TextView mUpdateContent;
    private TextView mBtnHintView;
    private ProgressBar mProgressBar;
    private LinearLayout mUpdateButton;

    /**
     * True from forceUpdate until onPostExecute; while set, taps on the update button and the
     * system back key are ignored.
     */
    private boolean mInUpdateFw;
    private BLDeviceInfo mDeviceInfo;
    private FwVersionInfo mVersionInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmaware_version_info_layout);
        setTitle(R.string.str_common_software_upgrade);

        setBackWhiteVisible();

        String did = getIntent().getStringExtra("INTENT_ID");
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
        // Both initView and the update read this object, so the INTENT_OBJECT extra is required.
        mVersionInfo = (FwVersionInfo) getIntent().getSerializableExtra("INTENT_OBJECT");

        findView();
        setListener();
        initView();
        if (getIntent().getBooleanExtra("INTENT_ACTION", false)) {
            forceUpdate(mVersionInfo.getUrl());
        }
    }

    private void findView() {
        mUpdateTitle = (TextView) findViewById(R.id.update_title);
        mUpdateContent = (TextView) findViewById(R.id.update_content);
        mBtnHintView = (TextView) findViewById(R.id.btn_update_hint);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mUpdateButton = (LinearLayout) findViewById(R.id.btn_force_update);

    }

    private void setListener() {
        mUpdateButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mInUpdateFw) {
                    return;
                } else if (mBtnHintView.getText().toString()
                        .equals(getString(R.string.str_common_upgrade_succeed))) {
                    return;
                }
                forceUpdate(mVersionInfo.getUrl());
            }
        });

    }

    private void initView() {
        mUpdateTitle.setText(getString(R.string.str_devices_version_upgrade, mVersionInfo.getVersion()));
        // The changelog text is chosen by BLCommonUtils.isZh: the Chinese text when it returns
        // true, otherwise the English text.
        if (BLCommonUtils.isZh(this)) {
            mUpdateContent.setText(mVersionInfo.getChangelog().getCn());
        } else {
            mUpdateContent.setText(mVersionInfo.getChangelog().getEn());
        }
    }

    private void forceUpdate(String url) {
        // The title back button is disabled alongside onBackPressed, so the user cannot leave the
        // screen while the update runs.
        getLeftButton().setClickable(false);
        mInUpdateFw = true;
        mProgressBar.setVisibility(View.VISIBLE);
        mBtnHintView.setText(R.string.str_device_updating);

        new ForceUpdateTask().execute(url);
    }

    class ForceUpdateTask extends AsyncTask<String, Void, BLBaseResult> {

        @Override
        protected BLBaseResult doInBackground(String... params) {

            String url = params[0];
            // A relative path such as "/fw/a.bin" gets the BASE_APP_MANAGE prefix, and any "https"
            // in the joined string becomes "http"; URLs already starting with "http" are used
            // unchanged.
            if (!url.startsWith("http")) {
                url = BLApiUrls.BASE_APP_MANAGE + url;
                if (url.startsWith("https")) {
                    url = url.replace("https", "http");
                }
            }

            BLBaseResult forceUpdateResult = null;
            // A device without a pdid is upgraded directly; a sub-device is upgraded through its
            // parent's id.
            if (TextUtils.isEmpty(mDeviceInfo.getPdid())) {
                forceUpdateResult = BLLet.Controller.updateFirmware(mDeviceInfo.getDid(), url);
            } else {
                forceUpdateResult = BLLet.Controller.devSubDevUpgradeFirmware(mDeviceInfo.getPdid(), mDeviceInfo.getDid(), url, null);
            }

            if (forceUpdateResult != null && forceUpdateResult.succeed()) {
                // Polls at most 10 times, 5 seconds apart, so the task waits about 50 seconds
                // after the command is accepted.
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    BLFirmwareVersionResult fwResult = null;
                    if (TextUtils.isEmpty(mDeviceInfo.getPdid())) {
                        fwResult = BLLet.Controller.queryFirmwareVersion(mDeviceInfo.getDid());
                    } else {
                        fwResult = BLLet.Controller.devSubDevVersion(mDeviceInfo.getPdid(), mDeviceInfo.getDid(), null);
                    }

                    if (fwResult != null && fwResult.succeed()) {
                        // Versions are compared as decimal integers, e.g. a reported "43" against
                        // a target "42" counts as done; both strings must parse as integers.
                        if (Integer.parseInt(fwResult.getVersion()) >= Integer
                                .parseInt(mVersionInfo.getVersion())) {
                            return fwResult;
                        }
                    }
                }

                // device did not report the new version in time
                return null;
            }
            // A failed command result is returned as is, so onPostExecute shows its status
            // message, and a null result shows the network error.
            return forceUpdateResult;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            // Cleared before the finishing check, so the flag resets even when the activity is
            // closing.
            mInUpdateFw = false;
            if (isFinishing()) {
                return;
            }
            getLeftButton().setClickable(true);
            mProgressBar.setVisibility(View.GONE);
            // The hint first goes back to the plain upgrade label and is replaced with the success
            // text only when the result succeeded.
            mBtnHintView.setText(R.string.str_common_upgrade);

            if (result != null) {
                if (result.succeed()) {
                    mBtnHintView.setText(R.string.str_common_upgrade_succeed);
                } else {
                    BLCommonUtils.toastShow(DevFirmwareVersionInfoActivity.this, BLNetworkErrorMsgUtils.codeMessage(DevFirmwareVersionInfoActivity.this, result.getStatus()));
                }
            } else {
                BLCommonUtils.toastShow(DevFirmwareVersionInfoActivity.this, R.string.str_err_network);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // While an update runs, the back key is swallowed instead of closing the screen.
        if (!mInUpdateFw) {
            super.onBackPressed();
        }
    }
}
