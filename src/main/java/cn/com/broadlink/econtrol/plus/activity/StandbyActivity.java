/*
 * Displays and toggles a device's standby power-saving setting. The BLStandbyInfo and BLDeviceInfo
 * arrive as serializable intent extras, and initView paints the switch and the standby wattage
 * from mStandbyInfo. Tapping the wattage row opens StandbyScanActivity with request code 7, and so
 * does the switch while the feature is off with a zero wattage. A RESULT_OK reply from that screen
 * replaces mStandbyInfo. In any other state the switch starts SaveStandbyPwrTask, which sends the
 * inverted enable flag to the device off the main thread and adopts it only on success. Back
 * returns the current info to the caller with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.data.BLSmartPlugUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLStandbyInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

public class StandbyActivity extends TitleActivity {

    private ImageView mStandbyEnableView;
    private TextView mStandbyValueView;
    private LinearLayout mStandbyLayout;
    private BLStandbyInfo mStandbyInfo;
    private BLDeviceInfo mDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.standby_layout);
        setTitle(R.string.str_appliances_more_standby_save_power);
        setBackWhiteVisible();
        // Both extras are cast and used without a null check, so the caller must supply them; the
        // click handlers and initView dereference mStandbyInfo directly.
        mStandbyInfo = (BLStandbyInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        findView();
        setListener();
        // initView runs after findView because it writes into the views found there.
        initView();
    }

    private void findView() {
        mStandbyEnableView = (ImageView) findViewById(R.id.standby_enable_box);
        mStandbyValueView = (TextView) findViewById(R.id.standby_value_view);
        mStandbyLayout = (LinearLayout) findViewById(R.id.standby_value_layout);
    }

    private void setListener() {
        mStandbyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toScanActivity();
            }
        });
        mStandbyEnableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Standby power must be measured before the feature can be enabled
                if (!mStandbyInfo.isEnbale() && mStandbyInfo.getStandbyPwr() == 0) {
                    // Reached only when the feature is off and no wattage has been measured; the
                    // positive button opens the scan, and cancel leaves everything unchanged.
                    BLAlert.showDilog(
                            StandbyActivity.this,
                            0,
                            R.string.str_appliances_detect_power_consumption_first,
                            R.string.str_appliances_detect_power_consumption,
                            R.string.str_common_cancel, new BLDialogOnClickListener() {
                                @Override
                                public void onPositiveClick() {
                                    toScanActivity();
                                }
                            });
                } else {
                    // Every other state goes straight to the device, including turning an enabled
                    // feature off.
                    new SaveStandbyPwrTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });
    }

    private void toScanActivity() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_ACTION", mStandbyInfo);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.setClass(this, StandbyScanActivity.class);
        // Request code 7 must match the check in onActivityResult, or the scan result would be
        // ignored.
        startActivityForResult(intent, 7);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7
                && resultCode == RESULT_OK) {
            // The scan screen returns the updated info under the same INTENT_ACTION key it was
            // given.
            mStandbyInfo = (BLStandbyInfo) data.getSerializableExtra("INTENT_ACTION");
            initView();
        }
    }

    private void initView() {
        mStandbyEnableView.setBackgroundResource(
                mStandbyInfo.isEnbale() ? R.drawable.switch_on : R.drawable.switch_off);
        // Shows the stored standby wattage followed by a W suffix.
        mStandbyValueView.setText(mStandbyInfo.getStandbyPwr() + "W");
    }

    private class SaveStandbyPwrTask extends
            AsyncTask<Void, Void, BLStdControlResult> {
        BLProgressDialog progressDialog;
        /**
         * Holds exactly the value sent to the device, so onPostExecute can adopt it once the
         * device confirms.
         */
        BLStandbyInfo standbyInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(StandbyActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... parms) {
            // Builds a new object instead of editing mStandbyInfo, so the screen keeps its old
            // state if the call fails.
            standbyInfo = new BLStandbyInfo();
            standbyInfo.setEnbale(!mStandbyInfo.isEnbale());
            standbyInfo.setStandbyPwr(mStandbyInfo.getStandbyPwr());
            return BLSmartPlugUtils.setStandbyPwr(mDeviceInfo, standbyInfo);
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            progressDialog = null;
            // A null result is reported as a network error, and a non-success status is turned
            // into a message from its code; only success replaces mStandbyInfo and repaints.
            if (result == null) {
                BLCommonUtils.toastShow(StandbyActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(StandbyActivity.this, BLNetworkErrorMsgUtils.codeMessage(
                        StandbyActivity.this, result.getStatus()));
            } else {
                mStandbyInfo = standbyInfo;
                initView();
            }
        }
    }

    @Override
    protected void back() {
        Intent intent = new Intent();
        // Passes back the latest info so the caller sees changes made here or on the scan screen.
        intent.putExtra("INTENT_ACTION", mStandbyInfo);
        setResult(RESULT_OK, intent);
        super.back();
    }
}
