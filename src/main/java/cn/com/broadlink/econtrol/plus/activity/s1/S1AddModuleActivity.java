/*
 * Lets the user rename one sensor of an S1 device. The device and the sensor record arrive as
 * intent extras, and the sensor's stored UTF-8 name is prefilled into the input. Save checks the
 * name's byte size, then SaveTask sends the new name to the device by passthrough off the UI
 * thread. On success the flow moves on to S1HomeActivity; on failure a toast shows and the screen
 * stays for another try.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import java.io.UnsupportedEncodingException;

/**
 * 模块添加
 */
public class S1AddModuleActivity extends TitleActivity {

	private BLFamilyInfo		mBlFamilyInfo;
	private LinearLayout		mIconContent;
	private RelativeLayout		mIconLayout;
	private ImageView			mIconImage;
	private TextView			mIconText;
	private BLImageLoaderUtils	mBlImageLoaderUtils;
	private String				mIconPath;
	/**
	 * Request code matched in onActivityResult; only a RESULT_OK reply carrying this code updates
	 * mIconPath from its "INTENT_PHONE" extra.
	 */
	private static final int	EDIT_ICON	= 0x0004;
	private BLDeviceInfo		mDeviceInfo;
	/**
	 * Sensor being renamed; its name bytes seed the input and its index tells the device which
	 * sensor the new name is for.
	 */
	private S1SensorInfo		mS1SensorInfo;
	private boolean				mIsModify;
	private LinearLayout		mRoomContent;
	private InputTextView		mModuleNameView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.module_common_add_layout);
		setBackWhiteVisible();

		mIconPath = null;

		// findView must run first, because init and setListener both use the views it looks up.
		findView();
		init();
		setListener();
	}

	private void findView() {
		mModuleNameView = (InputTextView) findViewById(R.id.module_name_view);

		mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
		mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);
		mIconText = (TextView) findViewById(R.id.module_icon_content_str);
		mIconContent = (LinearLayout) findViewById(R.id.module_icon);
		// The icon and room rows belong to the shared add layout but are hidden here, leaving only
		// the name editable.
		mIconContent.setVisibility(View.GONE);
		mRoomContent = (LinearLayout) findViewById(R.id.room_layout);
		mRoomContent.setVisibility(View.GONE);

		mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
	}

	private void setListener() {
		setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				String moduleName = mModuleNameView.getTextString();
				// An invalid name only shows a toast; no task starts, so nothing is sent.
				if (check(moduleName)) {
					new SaveTask().execute(moduleName);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EDIT_ICON && resultCode == Activity.RESULT_OK) {
			mIconPath = data.getStringExtra("INTENT_PHONE");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Names are measured in bytes: chars above 0xFF count as 3, chars 0x80 to 0xFF as 2 and all
	 * others as 1, and the total may not exceed 21. Seven CJK characters give 21 and pass, eight
	 * give 24 and are rejected, and five CJK plus six ASCII letters give 21 and pass. Null or
	 * empty names are rejected first.
	 */
	private boolean check(String moduleName) {
		if (TextUtils.isEmpty(moduleName)) {
			BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
			return false;
		}
		// Each char counts one, each char counted by getChCharCount adds two more, and each Latin
		// char adds one more. For example "ab中é" has length 4, one CJK and one Latin char, giving
		// (4-1)+1*3+1 = 7.
		if ((moduleName.length() - getChCharCount(moduleName)) + (getChCharCount(moduleName) * 3) + getLatinCharCount(moduleName) > 21) {
			BLCommonUtils.toastShow(this, R.string.error_s1_name_length);
			return false;
		}
		return true;
	}

	private int getChCharCount(String name) {
		char[] charArra = name.toCharArray();
		int count = 0;
		for (int i = 0; i < charArra.length; i++) {
			// The binary form is longer than 8 digits exactly when the value is 0x100 or more:
			// 0xE9 gives 8 digits and is not counted, 0x4E2D gives 15 and is.
			if (Integer.toBinaryString(charArra[i]).length() > 8) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts chars from 0x80 to 0xFF, which take 2 bytes in UTF-8.
	 */
	private int getLatinCharCount(String name) {
		int count = 0;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c >= 0x80 && c <= 0xFF) {
				count++;
			}
		}
		return count;
	}

	private void init() {
		// Both extras are dereferenced right below, so a missing one throws a NullPointerException
		// during onCreate.
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
		mS1SensorInfo = (S1SensorInfo) getIntent().getSerializableExtra("INTENT_INDEX");

		mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;

		setTitle(mDeviceInfo.getName());
		try {
			// String.trim removes leading and trailing chars up to U+0020, which includes any NUL
			// bytes filling out the stored name buffer.
			mModuleNameView.getEditText().setText(new String(mS1SensorInfo.getName(), "utf-8").trim());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The input accepts 50 chars, but check still rejects anything above 21 bytes at save
		// time.
		mModuleNameView.setMaxLength(50);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private class SaveTask extends AsyncTask<String, Void, BLPassthroughResult> {
		private BLProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(S1AddModuleActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected BLPassthroughResult doInBackground(String... param) {
			// getBytes() uses the platform default charset, UTF-8 on Android, matching the
			// decoding in init; the index is narrowed to int for the encoder.
			byte[] s1EditSensorName = BLNetWorkDataParser.getInstace().s1EditSensorName((int) mS1SensorInfo.getIndex(), param[0].getBytes());
			return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, s1EditSensorName);
		}

		@Override
		protected void onPostExecute(BLPassthroughResult passthrough) {
			super.onPostExecute(passthrough);
			progressDialog.dismiss();

			// getError decides success, but a failure's message is looked up from getStatus; a
			// null result gets the generic network error.
			if (passthrough == null || passthrough.getError() != 0) {
				if (passthrough != null) {
					BLCommonUtils.toastShow(S1AddModuleActivity.this, BLNetworkErrorMsgUtils.codeMessage(S1AddModuleActivity.this, passthrough.getStatus()));
				} else {
					BLCommonUtils.toastShow(S1AddModuleActivity.this, R.string.err_network);
				}
			} else {
				Intent intent = new Intent();
				intent.setClass(S1AddModuleActivity.this, S1HomeActivity.class);
				startActivity(intent);
			}

		}

	}

}
