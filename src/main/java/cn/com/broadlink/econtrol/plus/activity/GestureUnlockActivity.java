/*
 * Lock screen that unlocks the app with the gesture pattern. A drawn pattern is hashed with SHA-1
 * and compared with the stored hash. On a match, the family manager is initialised for the current
 * user. The home page then opens at once if local family data exists; otherwise family data is
 * first pulled from the cloud. The INTENT_URL extra, when present, is passed on to whichever
 * screen opens next. Forgetting the pattern leads to the account screen, and backing out also
 * finishes the application.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.NinePointLineView;
import cn.com.broadlink.econtrol.plus.view.NinePointView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class GestureUnlockActivity extends BaseActivity {

	private NinePointView     mShowNineView;
	private NinePointLineView mGerstureView;
	
	private Button            mForgetPasswordButton;
	/**
	 * Optional URL received on launch and passed to the next screen only when it is non-empty.
	 */
	private String            mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_unlock_layout);

		mUrl = getIntent().getStringExtra("INTENT_URL");
		
		findView();
		setListener();
		setSwipeBackEnable(false);
	}

	private void findView() {
		mShowNineView = (NinePointView) findViewById(R.id.small_nine_view);
		mGerstureView = (NinePointLineView) findViewById(R.id.password_lock);
		mForgetPasswordButton = (Button) findViewById(R.id.btn_forget_password);
	}

	private void setListener() {
		mGerstureView.setOnEndDrawListener(new NinePointLineView.OnEndDrawListener() {

			@Override
			public void drawEnd(String value) {
				// The preview shows every draw, including wrong ones, before the check runs.
				mShowNineView.setNineValue(value);
				checkPassword(value);
			}

		});
		
		mForgetPasswordButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				// The account screen gets the same action flag and URL that a successful unlock
				// passes to the home page.
				intent.putExtra("INTENT_ACTION", true);
				if(!TextUtils.isEmpty(mUrl)) {
					intent.putExtra("INTENT_URL", mUrl);
				}
				intent.setClass(GestureUnlockActivity.this, AccountMainActivity.class);
				startActivity(intent);
				back();
			}
		});
	}

	private void checkPassword(String value) {
		if (TextUtils.isEmpty(value)) {
			return;
		} else {
			String nineSHA = BLEncryptUtils.SHA1(value);
			if (nineSHA.equals(AppContents.getSettingInfo().getGesturePassword())) {
				// hasLocalFamilyData is asked only after init has bound the manager to this user's
				// id.
				mApplication.mBLFamilyManager.init( getHelper(), AppContents.getUserInfo().getUserId());
				if (!mApplication.mBLFamilyManager.hasLocalFamilyData()) {
					CheckCloudDataTask checkCloudDateTask = new CheckCloudDataTask();
					// Cloud data is fetched off the main thread on the application's executor, and
					// this screen stays open until it finishes.
					checkCloudDateTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
				} else {
					Intent intent = new Intent();
					intent.putExtra("INTENT_ACTION", true);
					if(!TextUtils.isEmpty(mUrl)) {
						intent.putExtra("INTENT_URL", mUrl);
					}
					intent.setClass(this, HomePageActivity.class);
					startActivity(intent);
					back();
				}
			} else {
				// On a mismatch, either button of the alert clears the preview so the user can
				// draw again.
				BLAlert.showDilog(this, null, getString(R.string.str_settings_enter_err_original_gesture_password), getString(R.string.str_common_sure), null, new BLDialogOnClickListener(){

					@Override
					public void onPositiveClick() {
						super.onPositiveClick();
						mShowNineView.clearView();
					}

					@Override
					public void onNegativeClick() {
						super.onNegativeClick();
						mShowNineView.clearView();
					}
				});
			}
		}
	}
	
	/**
	 * Copies the user's base family data from the cloud into the database, then chooses the next
	 * screen from the Boolean result.
	 */
	class  CheckCloudDataTask extends AsyncTask<Void, Void, Boolean> {

    	BLProgressDialog blProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(GestureUnlockActivity.this, null);
			blProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return mApplication.mBLFamilyManager.checkoutCloudBaseFamilyDataToDB(getHelper());
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			blProgressDialog.dismiss();
			// A null result shows a network error and keeps the lock screen open, so the user can
			// unlock again to retry.
			if (result == null) {
				BLCommonUtils.toastShow(GestureUnlockActivity.this, R.string.str_err_network);
			}else {
				Intent intent = new Intent();
				if(!TextUtils.isEmpty(mUrl)) {
					intent.putExtra("INTENT_URL", mUrl);
				}
				// True opens the home page and false opens the welcome page; neither path sets the
				// action flag that the local-data path sends.
				if(result){
					intent.setClass(GestureUnlockActivity.this, HomePageActivity.class);
				}else {
					intent.setClass(GestureUnlockActivity.this, WelcomeHomePageActivity.class);
				}
				startActivity(intent);
				finish();
			}
		}
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back here does more than return: after the default handling, mApplication.finish is also
		// called.
		mApplication.finish();
	}
}
