/*
 * Runs a QR scan screen whose title and hint come from intent extras, falling back to defaults
 * when they are absent, and returns the scanned text to the caller. OnDealQR sets RESULT_OK and
 * closes.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.os.Bundle;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.scans.activity.CaptureBaseAcytivity;

public final class CaptureCommActivity extends CaptureBaseAcytivity {

	private int titleStrID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_common);
		setBackWhiteVisible();
		initData();
		initView();
	}
	
	private void initData(){
		titleStrID = getIntent().getIntExtra("INTENT_NAME", 0);
		// getIntExtra returns 0 when the extra is missing, so 0 selects the default title.
		if(titleStrID == 0){
			titleStrID = R.string.str_place_add;
		}
	}
	
	private void initView(){
	    setTitle(titleStrID);
	    String hint = getIntent().getStringExtra("INTENT_HINT");
	    if(hint == null){
	        hint = getString(R.string.str_devices_add_scan_barcode);
	    }
	    setHintText(hint);
	}

	/**
	 * 处理二维码相关内容
	 */
	@Override
	public void OnDealQR(String content) {
		Intent intent = new Intent();
		intent.putExtra("INTENT_CODE", content);
		// The scanned text goes under two keys so callers that read either key get it.
		intent.putExtra("INTENT_URL", content);
		setResult(RESULT_OK, intent);
		finish();
	}
}
