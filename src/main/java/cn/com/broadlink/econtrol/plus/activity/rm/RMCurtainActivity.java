/*
 * Runs a curtain remote screen: the control view's up and down clicks send the "on" and "off"
 * codes through sendIRCode, and the stop button sends the code named by its view tag. onCreate
 * binds the views, wires the listeners, then lets init choose the layout by module type and start
 * a guide chain. That chain shows a dialog, until confirmed, while some curtain function has no
 * stored code, followed by a voice guide shown once per module. The menu leads to study, timing or
 * properties; studying one function on an "rfscan" profile goes through the RF match page, whose
 * result in onActivityResult opens the RF study guide.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLRMControlBtnView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.List;

public class RMCurtainActivity extends RMBaseActivity implements View.OnClickListener {

	private BLRMControlBtnView mRMControlView;

	private Button  mOnBtn;
	private Button  mOffBtn;
	private ImageButton mStopBtn;
	
	/**
	 * Labels made visible only when the stop button is hidden; otherwise they keep whatever
	 * visibility the layout gives them.
	 */
	private TextView mOnTextView;
	private TextView mOffTextView;
	
	/**
	 * Request code that links the RF match page started in toRFMatchPage to the branch in
	 * onActivityResult that opens the RF study guide.
	 */
	private static final int REQUEST_RF_MATCH = 0x3ea;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_lamp_and_curtain_layout);
		
		// findView must run first, because setListener and init both dereference the view fields
		// it fills.
		findView();
		setListener();
		init();
	}

	private void findView(){
		mOnBtn    = (Button) findViewById(R.id.btn_on);
		mOffBtn   = (Button) findViewById(R.id.btn_off);
		
		mStopBtn  = (ImageButton) findViewById(R.id.curtain_pause);
		
		mRMControlView  = (BLRMControlBtnView) findViewById(R.id.control_view);

		mOnTextView     = (TextView) findViewById(R.id.on_tv);
		mOffTextView    = (TextView) findViewById(R.id.off_tv);
	}
	
	private void setListener(){
		
		// onClick reads the function name from this button's view tag, so the tag set in the
		// layout decides which code is sent.
		mStopBtn.setOnClickListener(this);
	
		
		mRMControlView.setOnUpClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				sendCode("on");
			}
		});
		mRMControlView.setOnDownClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				sendCode("off");
			}
		});
	}
	
	private void init(){
		
		// only module types 18 and 22 show the stop button
		if (mModuleInfo.getType() == 18 || mModuleInfo.getType() == 22) {
			mStopBtn.setVisibility(View.VISIBLE);
		}else {
			mStopBtn.setVisibility(View.GONE);
			mRMControlView.setBackground(0, 0);
			mOffTextView.setVisibility(View.VISIBLE);
			mOnTextView.setVisibility(View.VISIBLE);
		}
		showLeanGuide();

	}
	
	/**
	 * The unlearned-button dialog needs both its per-module flag still set and some function
	 * without a code; confirming it closes the flag and moves on to the voice guide. If the flag
	 * is set but every function has a code, neither dialog is shown and the flag stays set, so the
	 * check repeats on the next visit.
	 */
	private void showLeanGuide() {
		
		if (AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId() + "_leanHint")) {
			if (!allBtnLeanSuccess()) {		
				BLAlert.showDilog(this, null, getString(R.string.str_all_btn_unlean_hint), getString(R.string.str_common_sure),null, new BLDialogOnClickListener() {
					
					@Override
					public void onPositiveClick() {
						super.onPositiveClick();
						
						AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId() + "_leanHint");
						
						showVoiceGuideIfNeed();
					}
				});				
			}
		} else {
			showVoiceGuideIfNeed();
		}
		
	}
	
	/**
	 * The voice guide is skipped whenever mComponentName is set, and its flag is closed right
	 * after showing, so it appears at most once per module.
	 */
	private void showVoiceGuideIfNeed() {
		
		if (mComponentName == null) {
			if (AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId() + "_voiceHint")) {
				showVoiceGuide();
				AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId() + "_voiceHint");
			}			
		}
	}
	
	/**
	 * Walks BLRMConstants.CURTAIN_FUNCTION and stops at the first function with no stored code.
	 * The result starts as true, so an empty function list or an SQLException both yield true.
	 */
	private boolean allBtnLeanSuccess() {
		
		boolean isAllLeanSuccess = true;
		
		try {
			BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
			
			for (String func : BLRMConstants.CURTAIN_FUNCTION) {

				List<BLRmButtonCodeInfo> buttonCodeList = buttonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), func);
				
				if (buttonCodeList == null || buttonCodeList.isEmpty()) {
					isAllLeanSuccess = false;
					break;
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return isAllLeanSuccess;
	}

	@Override
	protected String[] titleMenu() {
		// Item order must match onMoreMenuItemClick: index 0 is correction (study), 1 is timing,
		// and any other index opens properties.
		return new String[]{getString(R.string.str_devices_remote_correction),getString(R.string.str_appliances_more_timing),getString(R.string.str_common_properties)};
	}

	@Override
	protected void onMoreMenuItemClick(int position) {
		
		if (position == 0) {
			toStudyIRCode(null);
		} else if (position == 1) {
			toTimeListActivity();
		}else{
			toAttributeActivity();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the stop button uses this listener; a null or empty tag is dropped by sendCode, so
		// nothing is sent.
		sendCode((String) v.getTag());
	}
	
	private void sendCode(String function) {
		if (!TextUtils.isEmpty(function)) {
			sendIRCode(function);
		}
	}
	
	private void toRFMatchPage(String[] functions) {
		// onActivityResult reads the function array back from the result under the same
		// "INTENT_ARRAY" key.
		Intent intent = new Intent(this, RMDevRFRemoteMatchActivity.class);
		intent.putExtra("INTENT_DEVICE", mDeviceInfo);
		intent.putExtra("INTENT_ARRAY", functions);
		startActivityForResult(intent,REQUEST_RF_MATCH);
	}
	
	/**
	 * A null function opens the amend page. Otherwise, a profile containing "rfscan" goes through
	 * the RF match page first, and any other profile opens the study guide with RM_TYPE_IR.
	 */
	@Override
	protected void toStudyIRCode(String funcation) {
		
		Intent intent = new Intent();
		intent.putExtra("INTENT_MODEL", mModuleInfo);
		intent.putExtra("INTENT_ROOM", mRoomInfo);
		
		if (funcation != null) {
			// With no profile for the device's pid, nothing is opened at all.
			String profile = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());
			
			if (profile != null) {
				if (profile.contains("rfscan")) {
					// Returns before startActivity because the study guide for this path is opened
					// later from onActivityResult.
					toRFMatchPage(new String[] {funcation});
					return;
				}else {
					intent.putExtra("INTENT_ARRAY", new String[] {funcation});
					intent.putExtra("INTENT_TYPE", RMBtnStduyGuideActivity.RM_TYPE_IR);
					intent.putExtra("INTENT_DEVICE", mDeviceInfo);
					intent.setClass(this, RMBtnStduyGuideActivity.class);
				}
			} else {
				return;
			}
		} else {
			intent.setClass(this, RMLampAndCurtainAmendActivity.class);
		}
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful RF match, the study guide opens with RM_TYPE_RF and the function array
		// returned by the match page.
		if (requestCode == REQUEST_RF_MATCH && resultCode == RESULT_OK) {
			Intent intent = new Intent(this,RMBtnStduyGuideActivity.class);
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			intent.putExtra("INTENT_ROOM", mRoomInfo);
			intent.putExtra("INTENT_ARRAY", data.getStringArrayExtra("INTENT_ARRAY"));		
			intent.putExtra("INTENT_TYPE", RMBtnStduyGuideActivity.RM_TYPE_RF);
			startActivity(intent);
		}
	}
}
