/*
 * Edits the list of text values stored under one device key and writes them back to the device.
 * The key and the current value arrive as "INTENT_ID" and "INTENT_VALUE", and the value is split
 * on "|" into one edit row per part. The add button appends empty rows. Pressing back joins the
 * non-empty rows and sends them with setDevStatus in QueryTask, which closes the screen only when
 * the device accepts.
 */
package cn.com.broadlink.econtrol.plus.activity.vartual;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.List;

public class HumanSetCmdActivity extends TitleActivity {
	
	private LinearLayout mCmdListView;
	
	/**
	 * Holds one entry per row in mCmdListView, in the same order; back() reads only this list.
	 */
	private List<EditText> mEditViewList = new ArrayList<EditText>();
	
	private BLDeviceInfo mDevInfo;
	private String mKey;
	private String mValue; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.human_set_cmd_layout);
        setBackWhiteVisible();
        setSwipeBackEnable(false);
        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mKey = getIntent().getStringExtra("INTENT_ID");
        mValue = getIntent().getStringExtra("INTENT_VALUE");
        findView();
        setListener();
        initView();
	}
	
	private void findView(){
		mCmdListView = (LinearLayout) findViewById(R.id.cmd_listview);
	}
	
	private void setListener(){
		setRightButtonOnClickListener(getString(R.string.str_common_add), -1, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                addItemtView(null);
            }
        });
	}
	
	private void initView(){
		if(mValue!=null){
			// The bar is escaped because split takes a regular expression. Trailing empty parts
			// are dropped, so "a|b|" gives two rows, "a" and "b".
			String[] values = mValue.split("\\|");
			for (String str: values) {
				addItemtView(str);
			}
		}
	}
	
	/**
	 * Passing null leaves the new row empty.
	 */
	private void addItemtView(String value){
		View view = getLayoutInflater().inflate(R.layout.human_val_layout, null);
		EditText editText = (EditText) view.findViewById(R.id.value_view);
		editText.setText(value);
		mCmdListView.addView(view);
		mEditViewList.add(editText);
	}
	
	@Override
	protected void back() {
		StringBuffer sBuffer = new StringBuffer();
		for (EditText editText : mEditViewList) {
			String str = editText.getText().toString();
			// Empty rows are skipped, and each kept value is followed by "|", so rows "a", "" and
			// "b" give "a|b|". When every row is empty, an empty string is sent.
			if(!TextUtils.isEmpty(str)){
				sBuffer.append(str);
				sBuffer.append("|");
			}
		}
		BLLog.i("xxxxxxxxxxxxxxxxx", sBuffer.toString()+"");
		new QueryTask().execute(sBuffer.toString());
	}
	
	private class QueryTask extends AsyncTask<String, Void, BLBaseResult> {
		private BLProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(HumanSetCmdActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected BLBaseResult doInBackground(String... params) {
			// Writes the joined string under the key received in the intent.
			BLStdControlParam paramIn = BLDevCtrDataUtils.setDevStatus(mKey,params[0]);
			return BLLetWrapperUtil.dnaCtrl(mDevInfo.getPid(), mDevInfo.getDid(), null, paramIn);
		}

		@Override
		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// A null result is reported as a network error, and a failed one shows the message for
			// its status. In both cases the screen stays open with the edits intact.
			if (result == null) {
				BLCommonUtils.toastShow(HumanSetCmdActivity.this, R.string.str_err_network);
			} else if (!result.succeed()) {
				BLCommonUtils.toastShow(HumanSetCmdActivity.this, BLNetworkErrorMsgUtils.codeMessage(HumanSetCmdActivity.this, result.getStatus()));
			} else {
				finish();
			}
		}
	}
}
