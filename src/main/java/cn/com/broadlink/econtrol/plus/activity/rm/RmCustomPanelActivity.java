/*
 * Shows a remote-control panel of up to eight buttons for one stored module, sends a button's
 * stored code when it is tapped, and routes the user into learning, backup, timing and property
 * screens. onCreate reads the module's buttons from the database and orders them by their position
 * in the function list of the product in the bundled default_config.json whose pid matches the
 * module's. It binds the first seven buttons to fixed slots, and the eighth slot holds either the
 * eighth button or an "extend" entry that opens a grid popup of the rest. Each icon is picked by
 * the slot's function tag and switches between learned and unlearned art depending on whether
 * queryCodeList returns codes, and onResume repeats this so codes learned elsewhere show up. A
 * per-module SharedPreferences counter of home-page entries, where -1 means finished, drives a
 * one-time backup prompt, and a per-instance press counter drives a rating prompt for shared code
 * sets.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.RmQueryIrScoreTask;
import cn.com.broadlink.econtrol.plus.common.rm.RmSendIrCodeUtils;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.RmGradeCommonView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Nearly every method reads the inherited mModuleInfo (its id or its extend JSON), so it must be
 * available once super.onCreate returns; mRoomInfo, mDeviceInfo, mComponentName, getHelper,
 * sendIRCode, queryCodeList and showVoiceGuide also come from the parent activity.
 */
public class RmCustomPanelActivity extends RMBaseActivity implements View.OnClickListener {
	
	/**
	 * Request codes handed to startActivityForResult; onActivityResult matches them to continue
	 * into the study guide after a remote-type selection (1001) or an RF match (1002).
	 */
	private static final int REQUEST_TYPE_SELECT = 1001;
	private static final int REQUEST_RF_MATCH = 1002;
	
	private ImageView mImgPanel;
	/**
	 * Each of the eight slots is a triple: an ImageButton whose tag holds the bound function
	 * string, a RelativeLayout made visible only when a button is bound, and a TextView label.
	 */
	private ImageButton mBtnOne;
	private RelativeLayout mBtnOneLayout;
	private TextView mBtnOneText;
	private ImageButton mBtnTwo;
	private RelativeLayout mBtnTwoLayout;
	private TextView mBtnTwoText;
	private ImageButton mBtnThree;
	private RelativeLayout mBtnThreeLayout;
	private TextView mBtnThreeText;
	private ImageButton mBtnFour;
	private RelativeLayout mBtnFourLayout;
	private TextView mBtnFourText;
	private ImageButton mBtnFive;
	private RelativeLayout mBtnFiveLayout;
	private TextView mBtnFiveText;
	private ImageButton mBtnSix;
	private RelativeLayout mBtnSixLayout;
	private TextView mBtnSixText;
	private ImageButton mBtnSeven;
	private RelativeLayout mBtnSeventLayout;
	private TextView mBtnSevenText;
	private ImageButton mBtnExtend;
	private RelativeLayout mBtnExtendLayout;
	private TextView mBtnExtendText;
	/**
	 * The two rows of slots; the second row is shown only from five buttons up, and the first row
	 * gets a 50dp bottom margin when there are four or fewer.
	 */
	private LinearLayout mBtnFirstLine;
	private LinearLayout mBtnSecondLine;
	
	private RmSendIrCodeUtils mRmSendIrCodeUtils;
	
	/**
	 * Module buttons sorted by preset index; many methods compare its size to a slot number, so it
	 * is expected to be set once initData has run.
	 */
	private List<BLRmButtonInfo> mButtonInfos;
	/**
	 * Buttons from the eighth onward, filled only when there are more than eight; the popup
	 * adapter holds this same list instance, so sortExtendBtn reorders it in place instead of
	 * replacing it.
	 */
	private List<BLRmButtonInfo> mExtendButtonInfos = new ArrayList<>();
	/**
	 * Created anew each time the popup opens, and null until the first opening, which is why
	 * refeshView checks it.
	 */
	private ButtonListAdapter mCustomListAdapter;
	private RmGradeCommonView mRmGradeCommonView;
	/**
	 * Counts successful sends for a shared code set; set to -1 once the rating view has been
	 * opened, which stops any further counting for this activity instance.
	 */
	private int mBtnClickCount;
	/**
	 * Maps a module id to its number of home-page entries, or to -1 once the backup prompt was
	 * answered or backup was opened from the menu.
	 */
	private SharedPreferences mBackUpPreferences;
	/**
	 * Copy of the stored count after setIntoCount; it stays 0 when the screen was not opened from
	 * the home page, so the check in onResume fails.
	 */
	private int mIntoCount;
	private boolean mIsFromHomepage;
	/**
	 * Preset order of functions for the module's product; it stays null when the asset is empty or
	 * no product pid matches, and then every button gets index 0.
	 */
	private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> mPreFunctions = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findView must come before initData, which writes labels and tags into the views, and
		// initData must come before initView, which reads mButtonInfos.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_custom_panel_layout);
		mBackUpPreferences = getSharedPreferences("RmBackUpCountFile", Context.MODE_PRIVATE);
		mIsFromHomepage = getIntent().getBooleanExtra("INTENT_CAT", false);
		findView();
		initData();
		initView();
		queryIrScoreStatus();
		setListener();
	}
	

	@Override
	protected void onResume() {
		// Runs on every return to the screen, so icons and the popup order reflect codes learned
		// in other activities.
		super.onResume();
		refeshView();
		// The prompt needs a home-page entry, a count of at least 5 and no mComponentName; a
		// stored -1 never passes, so it appears at most until answered.
		if(mIsFromHomepage && mIntoCount >= 5 && mComponentName == null){
			showBackUpTip();
		}
	};
	
	private void setIntoCount() {
		// A module with no stored entry starts from 0, so its first counted visit stores 1; with a
		// stored 4, the fifth visit stores 5 and onResume can then show the prompt.
		mIntoCount = mBackUpPreferences.getInt(mModuleInfo.getModuleId(), 0);
		// -1 marks the prompt as finished and is left unchanged, so the count never climbs again
		// after an answer.
		if(mIntoCount != -1){
			mIntoCount++;
			Editor editor = mBackUpPreferences.edit();
			editor.putInt(mModuleInfo.getModuleId(), mIntoCount);
			editor.commit();
		}
	}

	private void findView() {
		mImgPanel = (ImageView) findViewById(R.id.img_panel);
		mBtnOne = (ImageButton) findViewById(R.id.btn_one);
		mBtnOneText = (TextView) findViewById(R.id.btn_one_text);
		mBtnTwo = (ImageButton) findViewById(R.id.btn_two);
		mBtnTwoText = (TextView) findViewById(R.id.btn_two_text);
		mBtnThree = (ImageButton) findViewById(R.id.btn_three);
		mBtnThreeText = (TextView) findViewById(R.id.btn_three_text);
		mBtnFour = (ImageButton) findViewById(R.id.btn_four);
		mBtnFourText = (TextView) findViewById(R.id.btn_four_txt);
		mBtnFive = (ImageButton) findViewById(R.id.btn_five);
		mBtnFiveText = (TextView) findViewById(R.id.btn_five_txt);
		mBtnSix = (ImageButton) findViewById(R.id.btn_six);
		mBtnSixText = (TextView) findViewById(R.id.btn_six_text);
		mBtnSeven = (ImageButton) findViewById(R.id.btn_seven);
		mBtnSevenText = (TextView) findViewById(R.id.btn_seven_txt);
		mBtnExtend = (ImageButton) findViewById(R.id.btn_extend);
		mBtnExtendText = (TextView) findViewById(R.id.btn_extend_txt);
		mBtnOneLayout = (RelativeLayout) findViewById(R.id.btn_one_layout);
		mBtnTwoLayout = (RelativeLayout) findViewById(R.id.btn_two_layout);
		mBtnThreeLayout = (RelativeLayout) findViewById(R.id.btn_three_layout);
		mBtnFourLayout = (RelativeLayout) findViewById(R.id.btn_four_layout);
		mBtnFiveLayout = (RelativeLayout) findViewById(R.id.btn_five_layout);
		mBtnSixLayout = (RelativeLayout) findViewById(R.id.btn_six_layout);
		mBtnSeventLayout = (RelativeLayout) findViewById(R.id.btn_seven_layout);
		mBtnExtendLayout = (RelativeLayout) findViewById(R.id.btn_extend_layout);
		mBtnFirstLine = (LinearLayout) findViewById(R.id.btn_first_line);
		mBtnSecondLine = (LinearLayout) findViewById(R.id.btn_second_line);
		mRmGradeCommonView = (RmGradeCommonView) findViewById(R.id.rm_grade_view);
	}

	private void initView() {
		// Loads the module's icon path into the panel image through the shared image loader.
		BLImageLoaderUtils.getInstence(this).displayImage(mModuleInfo.getIconPath(), mImgPanel, null);
		// With four or fewer buttons only the first row is visible, and its bottom margin of 50dp
		// (converted to pixels) pads the space the second row would take.
		if(mButtonInfos.size() <= 4){
			LinearLayout.LayoutParams linearParamsT=(LinearLayout.LayoutParams) mBtnFirstLine.getLayoutParams();
			linearParamsT.setMargins(0, 0, 0, BLCommonUtils.dip2px(this, 50));
		}
	};
	
	private void refeshView(){
		// The size guards match the ones in initData, so only slots given a function tag are
		// redrawn, and getButtonIcon never receives the null tag of an unbound slot.
		if(mButtonInfos.size() >= 1){
			String function = (String) mBtnOne.getTag();
			mBtnOne.setImageResource(getButtonIcon(function));
		}
		if(mButtonInfos.size() >= 2){
			String function = (String) mBtnTwo.getTag();
			mBtnTwo.setImageResource(getButtonIcon(function));
		}
		if(mButtonInfos.size() >= 3){
			String function = (String) mBtnThree.getTag();
			mBtnThree.setImageResource(getButtonIcon(function));
		}
		if(mButtonInfos.size() >= 4){
			String function = (String) mBtnFour.getTag();
			mBtnFour.setImageResource(getButtonIcon(function));
		}
		if(mButtonInfos.size() >= 5){
			String function = (String) mBtnFive.getTag();
			mBtnFive.setImageResource(getButtonIcon(function));
		}
		if(mButtonInfos.size() >= 6){
			String function = (String) mBtnSix.getTag();
			mBtnSix.setImageResource(getButtonIcon(function));
		}
		if(mButtonInfos.size() >= 7){
			String function = (String) mBtnSeven.getTag();
			mBtnSeven.setImageResource(getButtonIcon(function));
		}
		// Only exactly eight buttons put a real function on the last slot; with more it keeps the
		// extend icon that initData set.
		if(mButtonInfos.size() == 8){
			String function = (String) mBtnExtend.getTag();
			mBtnExtend.setImageResource(getButtonIcon(function));
		}
		// Sorting and the adapter refresh run on the main thread about 10 ms later, after this
		// resume pass; the adapter is refreshed only if the popup has been opened at least once.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				sortExtendBtn();
				if(mCustomListAdapter != null){
					mCustomListAdapter.notifyDataSetChanged();
				}
			}
		}, 10);
	}

	/**
	 * Puts learned buttons (a non-empty code list) first and unlearned ones after, each group in
	 * preset order; Collections.sort is stable, so ties keep their earlier order. Example: A
	 * (index 3, unlearned), B (index 5, learned) and C (index 1, unlearned) become B, C, A.
	 */
	private void sortExtendBtn() {
		List<BLRmButtonInfo> learnList = new ArrayList<>();
		List<BLRmButtonInfo> unLearnList = new ArrayList<>();
		for (BLRmButtonInfo btnInfo : mExtendButtonInfos) {
			btnInfo.setOrderIndex(getFunctionIndex(btnInfo.getFunction()));
			// queryCodeList runs twice per button here, once for the null check and once for the
			// size.
			if(queryCodeList(btnInfo.getFunction()) != null && queryCodeList(btnInfo.getFunction()).size() > 0){
				learnList.add(btnInfo);
			}else{
				unLearnList.add(btnInfo);
			}
		}
		// Cleared and refilled rather than reassigned, because the adapter and the popup grid hold
		// this same list object.
		mExtendButtonInfos.clear();
		Collections.sort(learnList, new Comparator<BLRmButtonInfo>() {
			
			@Override
			public int compare(BLRmButtonInfo o1, BLRmButtonInfo o2) {
				// Indices are list positions or 0, so subtracting them cannot overflow.
				return o1.getOrderIndex() - o2.getOrderIndex();
			}
		});
		mExtendButtonInfos.addAll(learnList);
		Collections.sort(unLearnList, new Comparator<BLRmButtonInfo>() {
			
			@Override
			public int compare(BLRmButtonInfo o1, BLRmButtonInfo o2) {
				return o1.getOrderIndex() - o2.getOrderIndex();
			}
		});
		mExtendButtonInfos.addAll(unLearnList);
	}

	/**
	 * Returns the position of the first preset entry whose function string equals the given one,
	 * or 0 when there is no preset list or no match. Example: with [power, mode, timer], "mode"
	 * gives 1 and "sleep" gives 0, the same as the first preset.
	 */
	private int getFunctionIndex(String function) {
		if (mPreFunctions != null && mPreFunctions.size() > 0) {
			for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : mPreFunctions) {
				if(functionListBean.getFunction().equals(function)){
					return mPreFunctions.indexOf(functionListBean);
				}
			}
		}
		return 0;
	}

	private String getPid() {
		// The pid comes from the module's extend JSON; the result is null when extend is null or
		// parses to null, and then no product in initData matches.
		String extend = mModuleInfo.getExtend();
		if(extend != null){
			JSONObject jsonObject = JSONObject.parseObject(extend);
			if(jsonObject != null){
				return jsonObject.getString("pid");
			}
		}
		return null;
	}


	
	/**
	 * Returns without a dialog when the extend JSON carries a non-zero irid (fastjson getLongValue
	 * yields 0 for a missing key) or when no button has a code yet; in those cases the counter is
	 * left as it is and the check repeats on the next resume.
	 */
	private void showBackUpTip() {
		String extend = mModuleInfo.getExtend();
		if(extend != null){
			JSONObject jsonObject = JSONObject.parseObject(extend);
			if(jsonObject != null){
				if(jsonObject.getLongValue("irid") != 0){
					return;
				}
			}
		}
		if(!isHasButtonLearned()){
			return;
		}
		BLAlert.showDilog(this, null, getString(R.string.str_backup_tip), getString(R.string.str_goto_backup), getString(R.string.str_common_cancel), new BLAlert.DialogOnClickListener() {
			
			@Override
			public void onPositiveClick() {
				// Both answers store -1 for the module, so the prompt is never shown for it again;
				// only the positive answer also opens RmBackUpActivity.
				mIntoCount = -1;
				Editor editor = mBackUpPreferences.edit();
				editor.putInt(mModuleInfo.getModuleId(), -1);
				editor.commit();
				Intent intent = new Intent();
				intent.putExtra("INTENT_MODEL", mModuleInfo);
				intent.putExtra("INTENT_ROOM", mRoomInfo);
				intent.setClass(RmCustomPanelActivity.this, RmBackUpActivity.class);
				startActivity(intent);
			}
			
			@Override
			public void onNegativeClick() {
				mIntoCount = -1;
				Editor editor = mBackUpPreferences.edit();
				editor.putInt(mModuleInfo.getModuleId(), -1);
				editor.commit();
			}
		});
	}
	
	private void queryIrScoreStatus() {
		// Runs only for code sets whose irsource is "UserShared" and when mComponentName is null;
		// the irid from the extend JSON is passed as a decimal string to the async task.
		if(isFromUserBrand() && mComponentName == null){
			new RmQueryIrScoreTask(this, new RmQueryIrScoreTask.OnQueryIrScoreListener() {
				
				@Override
				public void onQuerySuccess(boolean result) {
					// A false result shows the rating view bound to this irid and a true one hides
					// it; showIrScoreTip acts only while the view is visible, so a false result is
					// what enables the press-count prompt.
					if(!result){
						mRmGradeCommonView.setIrid(getIrId());
						mRmGradeCommonView.setVisibility(View.VISIBLE);
					}else{
						mRmGradeCommonView.setVisibility(View.GONE);
					}
				}
			}).execute(getIrId());
		}
	}
	
	private boolean isFromUserBrand(){
		String extend = mModuleInfo.getExtend();
		if(extend != null){
			JSONObject jsonObject = JSONObject.parseObject(extend);
			if(jsonObject != null){
				String irsource = jsonObject.getString("irsource");
				// The comparison is exact and case-sensitive; any other source, a missing key or a
				// null extend gives false.
				if(irsource != null && irsource.equals("UserShared")){
					return true;
				}
			}
		}
		return false;
	}
	
	private String getIrId(){
		String extend = mModuleInfo.getExtend();
		if(extend != null){
			JSONObject jsonObject = JSONObject.parseObject(extend);
			if(jsonObject != null){
				// When extend exists but has no irid, getLongValue yields 0 and the result is "0";
				// it is null only when extend is null or parses to null.
				return jsonObject.getLongValue("irid") + "";
			}
		}
		return null;
	}
	
	/**
	 * Maps a function tag to an icon pair, choosing the learned drawable when queryCodeList
	 * returns a non-empty list and the unlearned one otherwise; several aliases share a pair.
	 * Example: "timer" with no codes gives custom_icon_timing_unlearn. The tag must not be null,
	 * since equals is called on it.
	 */
	private int getButtonIcon(String function) {
		if(function.equals("power")){
			if(queryCodeList("power") != null && queryCodeList("power").size() > 0){
				return R.drawable.custom_icon_power;
			}
			return R.drawable.custom_icon_power_unlearned;
		}else if(function.equals("on")
				|| function.equals("on1st")
				|| function.equals("on2nd")
				|| function.equals("on3rd")
				|| function.equals("allon")
				|| function.equals("start")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_open;
			}
			return R.drawable.custom_icon_open_unlearn;
		}else if(function.equals("off")
				|| function.equals("off1st")
				|| function.equals("off2nd")
				|| function.equals("off3rd")
				|| function.equals("alloff")
				|| function.equals("close")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_close;
			}
			return R.drawable.custom_icon_close_unlearn;
		}else if(function.equals("shake")){
			if(queryCodeList("shake") != null && queryCodeList("shake").size() > 0){
				return R.drawable.custom_icon_shake;
			}
			return R.drawable.custom_icon_shake_unlearned;
		}else if(function.equals("oscillating")){
			if(queryCodeList("oscillating") != null && queryCodeList("oscillating").size() > 0){
				return R.drawable.custom_icon_shake;
			}
			return R.drawable.custom_icon_shake_unlearned;
		}else if(function.equals("windspeed")){
			if(queryCodeList("windspeed") != null && queryCodeList("windspeed").size() > 0){
				return R.drawable.custom_icon_wind;
			}
			return R.drawable.custom_icon_wind_unlearn;
		}else if(function.equals("wind_speed")){
			if(queryCodeList("wind_speed") != null && queryCodeList("wind_speed").size() > 0){
				return R.drawable.custom_icon_wind;
			}
			return R.drawable.custom_icon_wind_unlearn;
		}else if(function.equals("up")){
			if(queryCodeList("up") != null && queryCodeList("up").size() > 0){
				return R.drawable.custom_icon_up_learned;
			}
			return R.drawable.custom_icon_up_unlearn;
		}else if(function.equals("down")){
			if(queryCodeList("down") != null && queryCodeList("down").size() > 0){
				return R.drawable.custom_icon_down;
			}
			return R.drawable.custom_icon_down_unlearn;
		}else if(function.equals("left")){
			if(queryCodeList("left") != null && queryCodeList("left").size() > 0){
				return R.drawable.custom_icon_left;
			}
			return R.drawable.custom_icon_left_unlearn;
		}else if(function.equals("right")){
			if(queryCodeList("right") != null && queryCodeList("right").size() > 0){
				return R.drawable.custom_icon_right;
			}
			return R.drawable.custom_icon_right_unlearn;
		}else if(function.equals("ok")){
			if(queryCodeList("ok") != null && queryCodeList("ok").size() > 0){
				return R.drawable.custom_icon_ok;
			}
			return R.drawable.custom_icon_ok_unlearn;
		}else if(function.equals("menu")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_menu;
			}
			return R.drawable.custom_icon_menu_unlearn;
		}else if(function.equals("volume_up") || function.equals("temperature_up") || function.equals("temperature_increase")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_voice_up;
			}
			return R.drawable.custom_icon_voice_up_unlearn;
		}else if(function.equals("volume_down") || function.equals("temperature_down") || function.equals("temperature_decrease")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_voice_down;
			}
			return R.drawable.custom_icon_voice_down_unlearn;
		}else if(function.equals("mode")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_mode;
			}
			return R.drawable.custom_icon_mode_unlearn;
		}else if(function.equals("medium_temperature") || function.equals("temperature_keeping")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_medium_temperature;
			}
			return R.drawable.custom_icon_meduim_temperature_unlearn;
		}else if(function.equals("confirm")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_confirm;
			}
			return R.drawable.custom_icon_confirm_unlearn;
		}else if(function.equals("reservation") || function.equals("reserve")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_reservation;
			}
			return R.drawable.custom_icon_reservation_unlearn;
		}else if(function.equals("auto")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_auto;
			}
			return R.drawable.custom_icon_auto_unlearn;
		}else if(function.equals("timing") || function.equals("timer")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_timing;
			}
			return R.drawable.custom_icon_timing_unlearn;
		}else if(function.equals("negative_ion") || function.equals("anion")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_negativie_ion;
			}
			return R.drawable.custom_icon_negativie_ion_unlearn;
		}else if(function.equals("sleep")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_sleep;
			}
			return R.drawable.custom_icon_sleep_unlearn;
		}else if(function.equals("lock")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_lock;
			}
			return R.drawable.custom_icon_lock_unlearn;
		}else if(function.equals("child_lock")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_child_lock;
			}
			return R.drawable.custom_icon_child_lock_unlearn;
		}else if(function.equals("wind_class") || function.equals("windtype") || function.equals("wind_type")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_wind_type;
			}
			return R.drawable.custom_icon_wind_type_unlearn;
		}else if(function.equals("mute")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_mute;
			}
			return R.drawable.custom_icon_mute_unlearn;
		}else if(function.equals("rise")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_rise;
			}
			return R.drawable.custom_icon_rise_unlearn;
		}else if(function.equals("decline")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_decline;
			}
			return R.drawable.custom_icon_decline_unlearn;
		}else if(function.equals("stop")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_stop;
			}
			return R.drawable.custom_icon_stop_unlearn;
		}else if(function.equals("recharge") || function.equals("charge")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_recharge;
			}
			return R.drawable.custom_icon_recharge_unlearn;
		}else if(function.equals("gear_position") || function.equals("position")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_gear;
			}
			return R.drawable.custom_icon_gear_unlearn;
		}else if(function.equals("air_dried") || function.equals("dry_air")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_air_dry;
			}
			return R.drawable.custom_icon_air_dry_unlearn;
		}else if(function.equals("drying") || function.equals("dry")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_drying;
			}
			return R.drawable.custom_icon_drying_unlearn;
		}else if(function.equals("sterilization")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_serilaization;
			}
			return R.drawable.custom_icon_serilaization_unlearn;
		}else if(function.equals("illumination") || function.equals("light")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_illumination;
			}
			return R.drawable.custom_icon_illumination_unlearn;
		}else if(function.equals("photograph") || function.equals("shutter")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_photo;
			}
			return R.drawable.custom_icon_photo_unlearn;
		}else if(function.equals("bright") || function.equals("light_increase")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_bright;
			}
			return R.drawable.custom_icon_bright_unlearn;
		}else if(function.equals("dim") || function.equals("light_decrease")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_dim;
			}
			return R.drawable.custom_icon_dim_unlearn;
		}else if(function.equals("red")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_red;
			}
			return R.drawable.custom_icon_red_unlearn;
		}else if(function.equals("blue")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_blue;
			}
			return R.drawable.custom_icon_blue_unlearn;
		}else if(function.equals("green")){
			if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
				return R.drawable.custom_icon_green;
			}
			return R.drawable.custom_icon_green_unlearn;
		}
		// Any tag not listed above, including "extend", falls back to the open icon pair. Example:
		// an unlisted "fan" with codes gives custom_icon_open.
		if(queryCodeList(function) != null && queryCodeList(function).size() > 0){
			return R.drawable.custom_icon_open;
		}
		return R.drawable.custom_icon_open_unlearn;
	}

	private void initData() {
		// The asset is parsed once per creation; an empty or missing file skips the preset lookup,
		// leaving mPreFunctions null.
		String content = BLFileUtils.readAssetsFile(this, "default_config.json");
		if (!TextUtils.isEmpty(content)) {
			CustomDefaultConfigInfo defaultConfigInfo = JSON.parseObject(content, CustomDefaultConfigInfo.class);
			List<CustomDefaultConfigInfo.ProductsBean> products = defaultConfigInfo.getProducts();
			for (CustomDefaultConfigInfo.ProductsBean productsBean : products) {
				// The loop does not stop at a match, so when several products share the pid the
				// last one's list wins; a null pid from getPid matches none.
				if (productsBean.getPid().equals(getPid())) {
					mPreFunctions = productsBean.getFunctionList();
				}
			}
		}
		try {
			// The query leaves out channel buttons, and each button's index is assigned before
			// sorting so the comparator sees the preset positions.
			mButtonInfos = new BLRmButtonInfoDao(getHelper()).queryBtnlistExceptChannel(mModuleInfo.getModuleId());
			for (BLRmButtonInfo btnInfo : mButtonInfos) {
				btnInfo.setOrderIndex(getFunctionIndex(btnInfo.getFunction()));
			}
			Collections.sort(mButtonInfos, new Comparator<BLRmButtonInfo>() {
				
				@Override
				public int compare(BLRmButtonInfo o1, BLRmButtonInfo o2) {
					
					return o1.getOrderIndex() - o2.getOrderIndex();
				}
			});
		} catch (SQLException e) {
			e.printStackTrace();
		}
		mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
		// Slot n is bound to button n-1 when there are at least n buttons: its layout is shown,
		// its label set, and its tag set to the function that onClick and refeshView read later.
		if(mButtonInfos.size() > 0){
			if(mButtonInfos.size() >= 1){
				BLRmButtonInfo rmButtonInfo = mButtonInfos.get(0);
				mBtnOneLayout.setVisibility(View.VISIBLE);
				// Curtain-specific names are used only for the first three slots; slots four to
				// eight always use the generic name lookup.
				if(isCurtain()){
					mBtnOneText.setText(BLRMConstants.getCurtainBtnNameByFunction(this, rmButtonInfo.getFunction()));
				}else{
					mBtnOneText.setText(BLRMConstants.getRmBtnNameByFuncation(this, rmButtonInfo.getFunction()));
				}
				mBtnOne.setTag(rmButtonInfo.getFunction());
			}
			if(mButtonInfos.size() >= 2){
				BLRmButtonInfo rmButtonInfo = mButtonInfos.get(1);
				mBtnTwoLayout.setVisibility(View.VISIBLE);
				if(isCurtain()){
					mBtnTwoText.setText(BLRMConstants.getCurtainBtnNameByFunction(this, rmButtonInfo.getFunction()));
				}else{
					mBtnTwoText.setText(BLRMConstants.getRmBtnNameByFuncation(this, rmButtonInfo.getFunction()));
				}
				mBtnTwo.setTag(rmButtonInfo.getFunction());
			}
			if(mButtonInfos.size() >= 3){
				BLRmButtonInfo rmButtonInfo = mButtonInfos.get(2);
				mBtnThreeLayout.setVisibility(View.VISIBLE);
				if(isCurtain()){
					mBtnThreeText.setText(BLRMConstants.getCurtainBtnNameByFunction(this, rmButtonInfo.getFunction()));
				}else{
					mBtnThreeText.setText(BLRMConstants.getRmBtnNameByFuncation(this, rmButtonInfo.getFunction()));
				}
				mBtnThree.setTag(rmButtonInfo.getFunction());
			}
			if(mButtonInfos.size() >= 4){
				BLRmButtonInfo rmButtonInfo = mButtonInfos.get(3);
				mBtnFourLayout.setVisibility(View.VISIBLE);
				mBtnFourText.setText(BLRMConstants.getRmBtnNameByFuncation(this, rmButtonInfo.getFunction()));
				mBtnFour.setTag(rmButtonInfo.getFunction());
			}
			if(mButtonInfos.size() >= 5){
				// The second row is revealed together with the fifth slot, so it stays hidden for
				// four or fewer buttons.
				mBtnSecondLine.setVisibility(View.VISIBLE);
				BLRmButtonInfo rmButtonInfo = mButtonInfos.get(4);
				mBtnFiveLayout.setVisibility(View.VISIBLE);
				mBtnFiveText.setText(BLRMConstants.getRmBtnNameByFuncation(this, rmButtonInfo.getFunction()));
				mBtnFive.setTag(rmButtonInfo.getFunction());
			}
			if(mButtonInfos.size() >= 6){
				BLRmButtonInfo rmButtonInfo = mButtonInfos.get(5);
				mBtnSixLayout.setVisibility(View.VISIBLE);
				mBtnSixText.setText(BLRMConstants.getRmBtnNameByFuncation(this, rmButtonInfo.getFunction()));
				mBtnSix.setTag(rmButtonInfo.getFunction());
			}
			if(mButtonInfos.size() >= 7){
				BLRmButtonInfo rmButtonInfo = mButtonInfos.get(6);
				mBtnSeventLayout.setVisibility(View.VISIBLE);
				mBtnSevenText.setText(BLRMConstants.getRmBtnNameByFuncation(this, rmButtonInfo.getFunction()));
				mBtnSeven.setTag(rmButtonInfo.getFunction());
			}
			if(mButtonInfos.size() >= 8){
				mBtnExtendLayout.setVisibility(View.VISIBLE);
				mBtnExtend.setVisibility(View.VISIBLE);
				
				// With exactly eight buttons the last slot holds the eighth one; with more, it
				// becomes an extend entry. Example: ten buttons put indices 7, 8 and 9 into
				// mExtendButtonInfos, so the popup shows three items.
				if(mButtonInfos.size() == 8){
					BLRmButtonInfo rmButtonInfo = mButtonInfos.get(7);
					mBtnExtendText.setText(BLRMConstants.getRmBtnNameByFuncation(this, rmButtonInfo.getFunction()));
					mBtnExtend.setTag(rmButtonInfo.getFunction());
				}else{
					mBtnExtendText.setText(getString(R.string.str_custom_extend));
					// The literal "extend" tag is what onClick checks to open the popup instead of
					// sending a code.
					mBtnExtend.setTag("extend");
					mBtnExtend.setImageDrawable(getResources().getDrawable(R.drawable.icon_extend));
					for(int i = 7;i < mButtonInfos.size();i++){
						mExtendButtonInfos.add(mButtonInfos.get(i));
					}
				}
			}
			
		}
		//仅从首页进入时累计进入次数
		if(mIsFromHomepage){
			setIntoCount();
		}
		// The learning hint goes first; the voice guide is reached from it only after that dialog
		// is confirmed, or directly when the hint flag is already closed.
		showLeanGuide();
	};
	
	private boolean isCurtain(){
		try {
			String data = mModuleInfo.getExtend();
			// The extend JSON is parsed on each call; any failure, such as a null extend, is
			// caught and gives false, so the generic button names are used.
			ModuleRelationInfo moduleRelationInfo = JSON.parseObject(data, ModuleRelationInfo.class);
			String pid = String.valueOf(moduleRelationInfo.getPid());
			return BLRMConstants.isCurtain(pid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void showLeanGuide(){
		// The flag key is "<moduleId>_leanHint". When the flag is open but every button already
		// has codes, neither dialog nor voice guide runs and the flag stays open, so the check
		// repeats on the next creation.
		if(AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId() + "_leanHint")){
			if(!allBtnLeanSuccess()){
				BLAlert.showDilog(this, null, getString(R.string.str_all_btn_unlean_hint), 
						getString(R.string.str_common_sure), null, new BLDialogOnClickListener(){
					@Override
					public void onPositiveClick() {
						super.onPositiveClick();
						AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId() + "_leanHint");
						showVoiceGuideIfNeed();
					}
				});
			}
		}else{
			showVoiceGuideIfNeed();
		}
	}
	
	private void showVoiceGuideIfNeed(){
		// The voice guide is gated by the "<moduleId>_voiceHint" flag, which is closed right after
		// showing, so it appears once per module and never while mComponentName is set.
		if(mComponentName == null && AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId() + "_voiceHint")){
			showVoiceGuide();
			AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId() + "_voiceHint");
		}
	}
	
	/**
	 * Returns false at the first panel button with no stored codes; an empty button list gives
	 * true, and so does a SQLException, since the catch falls through to the final return.
	 */
	private boolean allBtnLeanSuccess() {
		try {
			BLRmButtonInfoDao btnInfoDao = new BLRmButtonInfoDao(getHelper());
			for (BLRmButtonInfo btnInfo : mButtonInfos) {
				List<BLRmButtonCodeInfo> codeInfos = btnInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), btnInfo.getFunction());
				if(codeInfos == null || codeInfos.isEmpty()){
					return false;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return true;
	}

	private void setListener() {
		// All eight slots share onClick, where unbound slots are ignored because their tag is
		// still null.
		mBtnOne.setOnClickListener(this);
		mBtnTwo.setOnClickListener(this);
		mBtnThree.setOnClickListener(this);
		mBtnFour.setOnClickListener(this);
		mBtnFive.setOnClickListener(this);
		mBtnSix.setOnClickListener(this);
		mBtnSeven.setOnClickListener(this);
		mBtnExtend.setOnClickListener(this);
		// Cancelling only hides the rating view; mBtnClickCount is not reset, so later presses
		// keep counting while the view stays hidden.
		mRmGradeCommonView.setCancelListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View view) {
				mRmGradeCommonView.setVisibility(View.GONE);
				
			}
		});
	}

	@Override
	protected String[] titleMenu() {
		// The order of these four labels must match the index branches in onMoreMenuItemClick.
		return new String[] { getString(R.string.str_devices_remote_correction),
				getString(R.string.str_appliances_more_timing),
				getString(R.string.str_more_bakcup_code),
				getString(R.string.str_common_properties) };
	}

	@Override
	protected void onMoreMenuItemClick(int index) {
		// Index 0 passes null, which opens the panel edit screen rather than a single-button
		// study.
		if (index == 0) {
			toStudyIRCode(null);
		} else if (index == 1) {
			toTimeListActivity();
		} else if (index == 2){
			// Opening backup here also stores -1 for the module, so the automatic backup prompt is
			// not shown afterwards; with no learned button a hint dialog appears instead.
			if(isHasButtonLearned()){
				mIntoCount = -1;
				Editor editor = mBackUpPreferences.edit();
				editor.putInt(mModuleInfo.getModuleId(), -1);
				editor.commit();
				Intent intent = new Intent();
				intent.putExtra("INTENT_MODEL", mModuleInfo);
				intent.putExtra("INTENT_ROOM", mRoomInfo);
				intent.setClass(this, RmBackUpActivity.class);
				startActivity(intent);
			}else{
				showStudyHintAlet();
			}
		}else{
			toAttributeActivity();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both results continue into the study guide with the returned function array; after type
		// selection the type comes from the result (default -1), while after an RF match it is
		// fixed to 1. data is read directly, so a RESULT_OK reply must carry it.
		if(requestCode == REQUEST_TYPE_SELECT && resultCode == Activity.RESULT_OK){
			Intent intent = new Intent(this, RMBtnStduyGuideActivity.class);
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			intent.putExtra("INTENT_ROOM", mRoomInfo);
			intent.putExtra("INTENT_ARRAY", data.getStringArrayExtra("INTENT_ARRAY"));
			intent.putExtra("INTENT_TYPE", data.getIntExtra("INTENT_TYPE", -1));
			startActivity(intent);
		}else if(requestCode == REQUEST_RF_MATCH && resultCode == Activity.RESULT_OK){
			Intent intent = new Intent(this, RMBtnStduyGuideActivity.class);
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			intent.putExtra("INTENT_ROOM", mRoomInfo);
			intent.putExtra("INTENT_ARRAY", data.getStringArrayExtra("INTENT_ARRAY"));
			intent.putExtra("INTENT_TYPE", 1);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		// A null tag means the slot was never bound in initData.
		if(v.getTag() == null){
			return;
		}
		if(v.getTag().equals("extend")){
			showPopwindow();
		}else{
			sendCode((String) v.getTag());
		}
	}

	private void showPopwindow() {
		// The first child of the content view serves only as the anchor window for showAtLocation.
		View parent = ((ViewGroup) findViewById(R.id.content)).getChildAt(0);
        View pop = View.inflate(this, R.layout.rm_custom_panel_pop, null);
        GridView sceneGridView = (GridView) pop.findViewById(R.id.btn_grid_view);
		// A new adapter wraps the shared extend list each time, and is kept in mCustomListAdapter
		// so refeshView can notify it after re-sorting.
		mCustomListAdapter = new ButtonListAdapter(mExtendButtonInfos);
		sceneGridView.setAdapter(mCustomListAdapter);
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        // The popup covers the full display size, with a translucent background; both the cancel
        // button and the top area dismiss it.
        final PopupWindow popWindow = new PopupWindow(pop, displayWidth, displayHeight);
        popWindow.setAnimationStyle(R.style.DataSheetAnimation);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.setBackgroundDrawable(new ColorDrawable(0x30000000));
        popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        final RelativeLayout popBtnCacel = (RelativeLayout) pop.findViewById(R.id.pop_btn_cacel);
        popBtnCacel.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View view) {
				popWindow.dismiss();
			}
		});
        View topView = pop.findViewById(R.id.v_top);
        topView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View view) {
				popWindow.dismiss();
			}
		});
	}
	
	private void sendCode(String tag) {
		// The rating count advances only when sendIRCode reports a successful send.
		if(sendIRCode(tag)){
			showIrScoreTip();
		}
	}

	private void showIrScoreTip() {
		// Example: with the rating view visible, the fifth successful send calls showOpenView and
		// sets the count to -1; if the view is hidden, the count keeps rising and the check
		// repeats on every later press.
		if(isFromUserBrand() && mBtnClickCount != -1){
			mBtnClickCount++;
			if(mBtnClickCount >= 5){
				if(mRmGradeCommonView.getVisibility() == View.VISIBLE){
					mRmGradeCommonView.showOpenView();
					mBtnClickCount = -1;
				}
			}
		}
	}

	private void showStudyHintAlet() {
		BLAlert.showDilog(this, null, getString(R.string.str_no_button_study_tip), getString(R.string.str_common_sure), null, null);
	}

	@Override
	protected void toStudyIRCode(String function) {
		Intent intent = new Intent();
		intent.putExtra("INTENT_MODEL", mModuleInfo);
		intent.putExtra("INTENT_ROOM", mRoomInfo);
		if(function != null){
			String[] array  = {function};
			intent.putExtra("INTENT_ARRAY", array);
			try {
				String profileString = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());
				if(!TextUtils.isEmpty(profileString)){
					if(profileString.contains("irdastudy") && profileString.contains("rfscan")){
						BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
						List<BLRmButtonInfo> queryBtnlist = btnDao.queryBtnlist(mModuleInfo.getModuleId());
						if(queryBtnlist.size() > 0){
							BLRmButtonCodeInfoDao btnCodeDao = new BLRmButtonCodeInfoDao(getHelper());
							for (BLRmButtonInfo btnInfo : queryBtnlist) {
								List<BLRmButtonCodeInfo> queryCodeListbyBtnId = btnCodeDao.queryCodeListbyBtnId(btnInfo.getButtonId());
								if(queryCodeListbyBtnId != null && queryCodeListbyBtnId.size() > 0){
									String key = queryCodeListbyBtnId.get(0).getCode().substring(0, 2);
									int recvKey = Integer.parseInt(key, 16);
									if(recvKey >= 30 && recvKey <= 60){
										intent.putExtra("INTENT_TYPE", 0);
										intent.setClass(this, RMBtnStduyGuideActivity.class);
										startActivity(intent);
										return;
									}else{
										toRFMatchPage(array);
										return;
									}
								}
							}
						}
						// Reached when no button has a stored code yet; the user picks a remote
						// type and onActivityResult continues into the study guide.
						intent.putExtra("INTENT_DEVICE", mDeviceInfo);
						intent.setClass(this, RMDevRemoteTypeSelectActivity.class);
						startActivityForResult(intent, REQUEST_TYPE_SELECT);
						return;
					}else if(profileString.contains("irdastudy")){
						intent.putExtra("INTENT_TYPE", 0);
					}else if(profileString.contains("rfscan")){
						toRFMatchPage(array);
						return;
					}
				}
				intent.setClass(this, RMBtnStduyGuideActivity.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}else{
			intent.setClass(this, RmCustomPanelEditActivity.class);
		}
		startActivity(intent);
	}
	
	/**
	 * Started for a result so that REQUEST_RF_MATCH can move on into the study guide with type 1.
	 */
	private void toRFMatchPage(String[] array){
		Intent intent = new Intent(this, RMDevRFRemoteMatchActivity.class);
		intent.putExtra("INTENT_DEVICE", mDeviceInfo);
		intent.putExtra("INTENT_ARRAY", array);
		startActivityForResult(intent, REQUEST_RF_MATCH);
	}
	
	/**
	 * Checks buttons from queryBtnlist, not the queryBtnlistExceptChannel list used for the panel,
	 * and returns true at the first one whose function has codes; an empty list or a SQLException
	 * gives false.
	 */
	private boolean isHasButtonLearned(){
		try {
			List<BLRmButtonInfo> queryBtnlist = new BLRmButtonInfoDao(getHelper()).queryBtnlist(mModuleInfo.getModuleId());
			if(queryBtnlist != null && queryBtnlist.size() > 0){
				for (BLRmButtonInfo rmButtonInfo : queryBtnlist) {
					List<BLRmButtonCodeInfo> queryCodeList = queryCodeList(rmButtonInfo.getFunction());
					if(queryCodeList != null && queryCodeList.size() > 0){
						return true;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Keeps the list reference it is given, so the in-place re-sorting in sortExtendBtn is seen
	 * after notifyDataSetChanged.
	 */
	private class ButtonListAdapter extends BaseAdapter {
		List<BLRmButtonInfo> btnList = new ArrayList<>();
		public ButtonListAdapter(List<BLRmButtonInfo> btnList) {
			this.btnList = btnList;
		}
		
		@Override
		public int getCount() {
			return btnList.size();
		}

		@Override
		public BLRmButtonInfo getItem(int position) {
			return btnList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder  = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.rm_custom_pop_item_layout, null);
				holder.userButton = (Button) convertView.findViewById(R.id.custom_button);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			BLRmButtonInfo buttonInfo = getItem(position);
			holder.userButton.setText(BLRMConstants.getRmBtnNameByFuncation(RmCustomPanelActivity.this, buttonInfo.getFunction()));
			List<BLRmButtonCodeInfo> queryCodeList = queryCodeList(buttonInfo.getFunction());
			if(queryCodeList != null && queryCodeList.size() > 0){
				holder.userButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_panel_button_yellow_bg));
				holder.userButton.setTextColor(getResources().getColor(R.color.bl_yellow_color));
			}else{
				holder.userButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_panel_button_gray_bg));
				holder.userButton.setTextColor(getResources().getColor(R.color.bl_black_color));
			}
			holder.userButton.setTag(buttonInfo.getFunction());
			holder.userButton.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void doOnClick(View view) {
					String function = (String) view.getTag();
					sendCode(function);
				}
			});
			return convertView;
		}

		
		/**
		 * Caches the row's button so recycled rows skip findViewById.
		 */
		private class ViewHolder{
			Button userButton;
		}
	}
	
}
