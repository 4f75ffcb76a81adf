/*
 * A QR scan screen that takes a code either from the camera or from a manual-entry dialog. Either
 * way, the code is handed to S1HomeActivity and this screen closes.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.scans.activity.CaptureBaseAcytivity;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class S1QrScanActivity extends CaptureBaseAcytivity {

    private AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_common);
        setBackWhiteVisible();

        initView();
        
        setListener();
    }

    private void initView() {
        setTitle(R.string.scan_qr);
        setHintText(getString(R.string.s1_scan_hint));
    }
    
    private void setListener() {
        setRightButtonOnClickListener(R.string.manual_input_txt, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // The first tap builds the dialog through BLAlert and colors both buttons once.
                // Later taps only show the same instance again.
                if(mAlertDialog == null){
                    mAlertDialog = BLAlert.showEditDilog(S1QrScanActivity.this,
                            S1QrScanActivity.this.getString(R.string.str_devices_add_scan_result_warn), null, null,getString(R.string.str_devices_add_scan_result_warn_str),
                            getString(R.string.str_common_ok), getString(R.string.str_cancel), new BLAlert.BLEditDialogOnClickListener() {
                                
                                @Override
                                public void onClink(String code) {
                                    // A typed code takes the same path as a scanned one.
                                    OnDealQR(code);
                                }

                                @Override
                                public void onClinkCacel(String code) {
                                    
                                }
                            });
                    mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(S1QrScanActivity.this.getResources().getColor(R.color.bl_yellow_main_color));
                    mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(S1QrScanActivity.this.getResources().getColor(R.color.bl_yellow_main_color));
                }else{
                    mAlertDialog.show();
                }
            }
        });
    }

    @Override
    public void OnDealQR(String result) {
        Intent intent = new Intent();
        // The same string goes under both the code key and the URL key, so the next screen can
        // read either one.
        intent.putExtra("INTENT_CODE", result);
        intent.putExtra("INTENT_URL", result);
        intent.setClass(this, S1HomeActivity.class);
        startActivity(intent);
        // Finishing here means going back from S1HomeActivity does not return to the scanner.
        finish();
    }

}
