/*
 * Screen that pushes a firmware image to the device named by the "INTENT_ID" extra, from a URL the
 * user types or scans, then waits for the device to report a new version. The scan button starts
 * CaptureCommActivity with request code 5, and onActivityResult puts the scanned text into the URL
 * field. The update button calls forceUpdate, which validates the URL and runs ForceUpdateTask in
 * the background. The hint label acts as shared state: it blocks Back while an update is running,
 * marks success to stop a repeat flash, and is reset by any edit of the URL.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureCommActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;

public class DevFirmwareAdvancedUpdateActivity extends TitleActivity {

    private TextView mUpdateBtnHintView;
    private TextView mUpdateHintView;
    private EditText mUrlEditText;
    
    private ProgressBar mProgressBar;

    private LinearLayout mForceUpdateButton;
    
    /**
     * The old firmware version, compared as an integer with the version the device reports after
     * the update.
     */
    private String mFwVerion;

    /**
     * Device id passed to every SDK call on this screen.
     */
    private String mDid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_high_update_layout);

        setTitle(R.string.pro_setting);
        setBackWhiteVisible();

        mDid = getIntent().getStringExtra("INTENT_ID");
        mFwVerion = getIntent().getStringExtra("INTENT_VALUE");

        findView();
        setListener();
    }

    private void findView() {
        mUpdateBtnHintView = (TextView) findViewById(R.id.btn_update_hint);
        mUpdateHintView = (TextView) findViewById(R.id.update_hint_text);
        mUrlEditText = (EditText) findViewById(R.id.force_update_url);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mForceUpdateButton = (LinearLayout) findViewById(R.id.btn_force_update);
    }

    private void setListener() {
        setRightWhitTextBtnOnClickListener(getString(R.string.str_settings_sweep_code), new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_HINT", R.string.str_common_align_sweeping_code);
                intent.putExtra("INTENT_NAME", R.string.str_common_sweep_code);
                intent.setClass(DevFirmwareAdvancedUpdateActivity.this, CaptureCommActivity.class);
                // Request code 5 is the one onActivityResult matches.
                startActivityForResult(intent, 5);
            }
        });

        mForceUpdateButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                // Only a device state of 1 lets the update run; any other state shows the
                // local-network toast.
                if (BLLet.Controller.queryDeviceState(mDid) == 1) {
                    // While the label shows success, tapping again does nothing until the URL is
                    // edited.
                    if (!mUpdateBtnHintView.getText().toString()
                            .equals(getString(R.string.str_common_upgrade_succeed))) {
                        forceUpdate();
                    }
                }
                else {
                    BLCommonUtils.toastShow(DevFirmwareAdvancedUpdateActivity.this,
                            R.string.str_devices_firmware_upgrade_local_area_network);
                }
            }
        });

        mUrlEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Any edit after a success restores the normal label, which re-enables the update
                // button's guard.
                if (mUpdateBtnHintView.getText().toString().equals(getString(R.string.str_common_upgrade_succeed))) {
                    mUpdateBtnHintView.setText(R.string.str_common_upgrade);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                // The scanned code replaces the field text, which also triggers afterTextChanged.
                String code = data.getStringExtra("INTENT_CODE");
                mUrlEditText.setText(code);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the label shows the updating text, Back is ignored so the screen can't close
        // during the background task.
        if (mUpdateBtnHintView.getText().toString().equals(getString(R.string.str_device_updating))) {
            return;
        }
        super.onBackPressed();
    }

    private void forceUpdate() {

        // Checks run in order: empty, then not a URL, then not ending in ".bin", which is
        // case-sensitive, so "fw.BIN" is rejected.
        String url = mUrlEditText.getText().toString();

        if (TextUtils.isEmpty(url)) {
            BLCommonUtils.toastShow(this, R.string.url);
            return;
        }

        if (!BLCommonUtils.isUrl(url)) {
            BLCommonUtils.toastShow(this, R.string.err_url);
            return;
        }
        if (!url.endsWith(".bin")) {
            BLCommonUtils.toastShow(this, R.string.err_url);
            return;
        }

        // A new task each time, because an AsyncTask instance can execute only once.
        new ForceUpdateTask().execute(url);
    }

    private class ForceUpdateTask extends AsyncTask<String, Void, BLBaseResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Locks the URL field and both title buttons, and sets the updating label that
            // onBackPressed checks.
            mUrlEditText.setEnabled(false);
            getLeftButton().setEnabled(false);
            getRightButton().setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            mUpdateBtnHintView.setText(R.string.str_device_updating);
            mUpdateHintView.setVisibility(View.VISIBLE);
        }

        @Override
        protected BLBaseResult doInBackground(String... value) {
            String url = value[0];
            // If the host resolves to a non-empty IP, every occurrence of the host text in the URL
            // is replaced by it; otherwise the URL is kept.
            String host = BLCommonUtils.urlHost(url);
            String ip = BLCommonUtils.hostInetAddress(host);
            if (!TextUtils.isEmpty(ip)) {
                url = url.replace(host, ip);
            }
            // A null or failed update result is returned as is, without polling.
            BLBaseResult result = BLLet.Controller.updateFirmware(mDid, url);
            if (result != null && result.succeed()) {
                // Poll until the device reports a firmware version different from the old one
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BLFirmwareVersionResult versionResult = BLLet.Controller.queryFirmwareVersion(mDid);
                    if (versionResult != null && versionResult.succeed()) {
                        if (versionResult.getVersion() != null) {
                            // Versions are compared as integers, so "10023" against an old "10022"
                            // counts as changed.
                            int currentFMW = Integer.parseInt(versionResult.getVersion());
                            int oldFMW = Integer.parseInt(mFwVerion);
                            if (currentFMW != oldFMW) {
                                // Returns the successful version query, so onPostExecute shows
                                // success.
                                return versionResult;
                            }
                        }
                    }
                }
                // After 10 polls with no change, null makes onPostExecute show the network error
                // toast.
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            // Skips all UI work if the screen is already closing.
            if(isFinishing()){
                return;
            }
            mUrlEditText.setEnabled(true);
            getLeftButton().setEnabled(true);
            getRightButton().setEnabled(true);
            // Restores the normal label first; the success branch then overrides it so the update
            // guard blocks a repeat.
            mUpdateBtnHintView.setText(R.string.str_common_upgrade);
            mProgressBar.setVisibility(View.GONE);
            mUpdateHintView.setVisibility(View.GONE);
            if(result!=null) {
                if (result.succeed()) {
                    mUpdateBtnHintView.setText(R.string.str_common_upgrade_succeed);
                } else {
                    // Maps the failure status to a readable message.
                    BLCommonUtils.toastShow(DevFirmwareAdvancedUpdateActivity.this,BLNetworkErrorMsgUtils.codeMessage(DevFirmwareAdvancedUpdateActivity.this, result.getStatus()));
                }
            }else {
                BLCommonUtils.toastShow(DevFirmwareAdvancedUpdateActivity.this, R.string.str_err_network);
            }
        }
    }

}
