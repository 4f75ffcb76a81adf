/*
 * Draws and stores the gesture lock pattern in one of three modes chosen by the INTENT_TYPE and
 * INTENT_CODE extras: set a new pattern (the default), change it, or only verify it. Each drawn
 * pattern is hashed with SHA-1 before it is compared or saved, so the stored value and the fields
 * below hold hashes. A new pattern must be drawn twice, identically. Change mode first requires
 * the stored pattern and then continues as the new-pattern flow.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.NinePointLineView;
import cn.com.broadlink.econtrol.plus.view.NinePointView;

/**
 * 描        述: 设置或者修改手势密码界面
 */
public class GesturePasswordSetActivity extends TitleActivity {
	/**
	 * True by default, which means a new pattern is set. False means the stored pattern must be
	 * drawn first.
	 */
	private boolean mSetNewPassword = true;
	private TextView      mDrawHintView;
	/**
	 * Hash of the first draw of a new pattern. It is null until that draw and is reset to null
	 * when a confirming draw does not match.
	 */
	private String mFirstPassword;
	/**
	 * Non-null once the stored pattern has been matched; from then on every draw goes to
	 * setNewPassword.
	 */
	private String mOldPassword;

	private NinePointView     mShowNineView;

	private NinePointLineView mGerstureView;
	
	/**
	 * Only applies in change mode: after the stored pattern matches, the screen returns RESULT_OK
	 * instead of asking for a new pattern.
	 */
	private boolean mVersifyGesturePassword = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_password_set_layout);
		setTitleBackgroundColor(Color.TRANSPARENT);
		
		mSetNewPassword = getIntent().getBooleanExtra("INTENT_TYPE", true);
		mVersifyGesturePassword = getIntent().getBooleanExtra("INTENT_CODE", false);
		
		findView();
		setListener();
		initView();
		
		setSwipeBackEnable(false);
	}

	private void findView() {
		mDrawHintView = (TextView) findViewById(R.id.draw_password_hint);
		mShowNineView = (NinePointView) findViewById(R.id.small_nine_view);
		mGerstureView = (NinePointLineView) findViewById(R.id.password_lock);
	}

	private void setListener() {
		mGerstureView.setOnEndDrawListener(new NinePointLineView.OnEndDrawListener() {

			@Override
			public void drawEnd(String value) {
				// An empty draw is ignored and changes no state.
				if (null == value || value.equals("")) {
					return;
				} else {
					mShowNineView.setNineValue(value);
					String nineSHA = BLEncryptUtils.SHA1(value);
					if (mSetNewPassword) {
						setNewPassword(nineSHA);
					} else {
						changePassword(nineSHA);
					}
				}
			}
		});
	}
	
	private void changePassword(String value) {
		if(mOldPassword == null) {
			// A wrong pattern shows an alert and leaves mOldPassword null, so the next draw is
			// checked as the old pattern again.
			if(value.equals(AppContents.getSettingInfo().getGesturePassword())) {
				if(mVersifyGesturePassword) {
					setResult(RESULT_OK, null);
					back();
				} else {
					mOldPassword = value;
					mDrawHintView.setText(R.string.str_settings_enter_new_gesture_password);
				}
			} else {
				BLAlert.showDilog(this, null, getString(R.string.str_settings_enter_err_original_gesture_password),getString(R.string.str_common_sure), null, null);
			}
		} else {
			setNewPassword(value);
		}
	}
	
	private void setNewPassword(String value) {
		if(mFirstPassword == null) {
			// Example: the first draw is stored here and the hint asks for it again. A second
			// equal draw saves the hash. A different draw shows an alert whose OK resets to the
			// first step.
			mFirstPassword = value;
			mDrawHintView.setText(R.string.str_settings_set_unlocking_pattern_again);
		} else {
			if(mFirstPassword.equals(value)) {
				AppContents.getSettingInfo().setGesturePassword(value);
				BLProgressDialog pd = BLProgressDialog.createDialog(this, null);
				// In change mode mSetNewPassword is false, so the "modified" message is shown
				// instead.
				if(mSetNewPassword) {
					pd.toastShow(getString(R.string.str_settings_set_gesture_successfully), R.drawable.icon_ok);
				} else {
					pd.toastShow(getString(R.string.str_settings_modify_gesture_password_successfully), R.drawable.icon_ok);
				}
				pd.show();

				// The screen closes only after the confirmation dialog is dismissed.
				pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						back();
					}
				});
			} else {
				BLAlert.showDilog(this, null, getString(R.string.str_settings_err_password_verify), getString(R.string.str_common_sure), null, new BLDialogOnClickListener(){
					@Override
					public void onPositiveClick() {
						super.onPositiveClick();
						mFirstPassword = null;
						mDrawHintView.setText(R.string.str_settings_set_unlocking_pattern);
						mShowNineView.clearView();
					}
				});
			}
		}
	}
	
	private void initView() {
		setBackVisible(0, 0, R.drawable.btn_back_black);
		if (mSetNewPassword) {
			setTitle(R.string.str_settings_set_gesture,getResources().getColor(R.color.bl_black_color));
			mDrawHintView.setText(R.string.str_settings_set_unlocking_pattern);
		} else {
			if(mVersifyGesturePassword) {
				setTitle(R.string.str_settings_gesture_cancel,getResources().getColor(R.color.bl_black_color));
			} else {
				setTitle(R.string.str_settings_modify_gesture_password,getResources().getColor(R.color.bl_black_color));
			}
			mDrawHintView.setText(R.string.str_settings_enter_original_gesture_password);
		}
	}

}
