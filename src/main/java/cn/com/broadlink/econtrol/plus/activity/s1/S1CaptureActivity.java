/*
 * Scanning screen that returns a scanned or hand-typed code to the calling activity. The title and
 * hint come from intent extras, with string resources as defaults. The right button opens an edit
 * dialog whose confirm action passes the typed text to OnDealQR. OnDealQR is the hook the base
 * scanning activity declares; it returns the text under both INTENT_CODE and INTENT_URL with
 * RESULT_OK and closes the screen.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.scans.activity.CaptureBaseAcytivity;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class S1CaptureActivity extends CaptureBaseAcytivity {

    private int         titleStrID;
    private AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_common);
        setBackWhiteVisible();
        initData();
        initView();
    }

    private void initData() {
        // An extra of 0, or no extra at all, falls back to the default place-add title.
        titleStrID = getIntent().getIntExtra("INTENT_NAME", 0);
        if (titleStrID == 0) {
            titleStrID = R.string.str_place_add;
        }
    }

    private void initView() {

        setTitle(titleStrID);
        // A missing hint extra returns null, which selects the default scan hint.
        String hint = getIntent().getStringExtra("INTENT_HINT");
        if (hint == null) {
            hint = getString(R.string.str_devices_add_scan_barcode);
        }
        setHintText(hint);

        setRightButtonOnClickListener(R.string.manual_input_txt, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The dialog is created on the first click and cached; later clicks only show it
                // again, keeping the text colours set at creation.
                if (mAlertDialog == null) {
                    mAlertDialog = BLAlert.showEditDilog(S1CaptureActivity.this, getString(R.string.str_devices_add_scan_result_warn), null, null, getString(R.string.str_devices_add_scan_result_warn_str), getString(R.string.str_common_ok),
                        getString(R.string.str_cancel), new BLAlert.BLEditDialogOnClickListener() {

                            @Override
                            public void onClinkCacel(String editText) {

                            }

                            @Override
                            public void onClink(String editText) {
                                OnDealQR(editText);
                            }
                        });

                    // The buttons are looked up only after the dialog has been created.
                    mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bl_yellow_main_color));
                    mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.bl_yellow_main_color));
                } else {
                    mAlertDialog.show();
                }
            }
        });
    }

    @Override
    public void OnDealQR(String result) {
        // The same text goes under both keys, so a caller may read either one.
        Intent data = new Intent();
        data.putExtra("INTENT_CODE", result);
        data.putExtra("INTENT_URL", result);
        setResult(RESULT_OK, data);
        finish();
    }

}
