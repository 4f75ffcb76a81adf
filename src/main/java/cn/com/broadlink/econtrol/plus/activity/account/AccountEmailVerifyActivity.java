/*
 * Collects an emailed verification code and submits it to change the account's email, with a
 * countdown that blocks resending for MAX_TIME seconds. onCreate reads the email and password from
 * intent extras, binds the views, installs listeners and starts the countdown. A java.util.Timer
 * fires once a second, but each tick is posted to the UI thread, which decrements mDelayTime and
 * updates the hint. At zero, stopDeleyTimer resets the counter and shows the resend text. Both
 * background tasks run on the application's shared executor and handle success, an expired
 * session, a server error and a null result separately.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.Timer;
import java.util.TimerTask;

public class AccountEmailVerifyActivity extends TitleActivity {
	
	/**
	 * Countdown length in seconds; mDelayTime equals this only while no countdown is running, and
	 * the resend listener relies on that.
	 */
	private static final int MAX_TIME = 60;
	private TextView mVerifyHintView;
	private TextView mTimeHintView;
	private Button mSubmitButton;
	private EditText mVerifyCodeView;
	private String  mEamilString;
	private String  mSmsId;
	private String  mPassWord;
	private Timer   mVerfiyCodeDelayTimer;
	/**
	 * Counts down from MAX_TIME and is only changed on the UI thread, either by a timer tick or by
	 * stopDeleyTimer.
	 */
	private int     mDelayTime = MAX_TIME;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_email_verify_layout);
		setTitle(R.string.str_settings_safety_email);
		setBackWhiteVisible();
		mEamilString = getIntent().getStringExtra("INTENT_EMAIL");
		mSmsId       = getIntent().getStringExtra("INTENT_ID");
		mPassWord    = getIntent().getStringExtra("INTENT_PASSWORD");
		findView();
		initView();
		setListener();
		// Starting the countdown on entry blocks the resend link from the moment the screen opens.
		startDelayTimer();
	}

	private void findView()
	{
		mVerifyHintView = (TextView)  findViewById(R.id.verify_code_hint);
		mTimeHintView   = (TextView)  findViewById(R.id.time_hint_view);
		mVerifyCodeView = (EditText)  findViewById(R.id.input_verifycode_view);
		mSubmitButton   = (Button)    findViewById(R.id.btn_submit);
	}
	
	private void setListener() {
		
		mSubmitButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				String verifyCode = mVerifyCodeView.getText().toString();
				if(checkVerfiyCode(verifyCode)){
					// A new task is created per click because an AsyncTask instance can run only
					// once.
					new VerfiyPhoneNumTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, verifyCode);
				}
			}
		});
		
		mTimeHintView.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// Resend is only allowed once the countdown has finished
				if(mDelayTime == MAX_TIME)
				{
					new GetVerifyCodeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mEamilString);
				}
			}
		});
	}
	
	/**
	 * Rejects only an empty code, with a toast; any non-empty text is sent to the server.
	 */
	private boolean checkVerfiyCode(String verifyCode)
	{
		if(TextUtils.isEmpty(verifyCode)){
			BLCommonUtils.toastShow(this, R.string.str_account_signup_verify_code);
			return false;
		}
		return true;
	}
	
	private void initView()
	{
		String verifyHintString  = getString(R.string.str_settings_safety_email_pin_code_sent, mEamilString);
		String verifyEmailString = getString(R.string.str_verify_email);
		// Passes the full hint, the substring to colour and the green colour value to
		// BLCommonUtils.setTextColor.
		mVerifyHintView.setText(BLCommonUtils.setTextColor(verifyHintString, verifyEmailString, getResources().getColor(R.color.green)));
	}

	/**
	 * The null check stops a second timer from starting while one is running, so a repeat call
	 * does nothing until stopDeleyTimer clears the field.
	 */
	private void startDelayTimer() {
		
		if(mVerfiyCodeDelayTimer == null)
		{
			mVerfiyCodeDelayTimer = new Timer();
			mTimeHintView.setTextColor(getResources().getColor(R.color.gray));
			// Delay 0 and period 1000 ms: the first tick runs at once, so the text goes 59, 58 …
			// 0, and the sixtieth tick reaches 0 and stops the timer.
			mVerfiyCodeDelayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Timer callbacks run on a background thread, so the view update and the
					// counter change are posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDelayTime--;
							mTimeHintView.setText(getString(R.string.str_account_signup_waiting_for_verify_code, mDelayTime));
							if(mDelayTime == 0){
								stopDeleyTimer();
							}
						}
					});
				}
			}, 0, 1000);
		}
	}

	/**
	 * Cancelling and nulling the timer lets startDelayTimer create a fresh one. Restoring MAX_TIME
	 * re-enables the resend listener. onDestroy also calls this.
	 */
	private void stopDeleyTimer() {
		
		if(mVerfiyCodeDelayTimer != null){
			mVerfiyCodeDelayTimer.cancel();
			mVerfiyCodeDelayTimer = null;
		}
		mDelayTime = MAX_TIME;
		mTimeHintView.setText(R.string.str_account_resend_sms);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopDeleyTimer();
	}

	/**
	 * Asks the server to send a new code to the given email, with a progress dialog shown until
	 * the result arrives.
	 */
	class GetVerifyCodeTask extends AsyncTask<String, Void, BLBaseResult> {

		private String email;
		BLProgressDialog blProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(AccountEmailVerifyActivity.this, null);
			blProgressDialog.show();
		}

		@Override
		protected BLBaseResult doInBackground(String... params) {
			email = params[0];
			return BLAccount.sendModifyVCode(email);
		}

		@Override
		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			blProgressDialog.dismiss();
			// Error code 0 means success; only then does the countdown restart.
			if (result != null && result.getError() == 0) {
				startDelayTimer();

			} else if (result != null && (result.getError() == BLHttpErrCode.ERR_SESSION_INVALID || result.getError() == BLHttpErrCode.ERR_SESSION_OTHER || result.getError() == BLHttpErrCode.ERR_SESSION)) {
				// Session no longer valid: log out and return to the account screen
				AppContents.getUserInfo().loginOut();
				HomePageActivity.mBlFamilyInfo = null;
				// FLAG_ACTIVITY_CLEAR_TOP removes any activities above AccountMainActivity if it
				// is already in the stack.
				AccountEmailVerifyActivity.this.startActivity(new Intent(AccountEmailVerifyActivity.this, AccountMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

			} else if (result != null) {
				BLCommonUtils.toastShow(AccountEmailVerifyActivity.this, BLHttpErrCode.getErrorMsg(AccountEmailVerifyActivity.this, result.getError()));
			} else {
				BLCommonUtils.toastShow(AccountEmailVerifyActivity.this, R.string.str_err_network);
			}
		}
	}
	
	/**
	 * Submits the entered code to change the email, passing mPassWord as two separate arguments.
	 */
	private class VerfiyPhoneNumTask extends AsyncTask<String, Void, BLBaseResult>
	{
		BLProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(AccountEmailVerifyActivity.this, null);
			progressDialog.show();
		}
		
		@Override
		protected BLBaseResult doInBackground(String... params) {
			// params[0] is the verification code taken from the input field.
			return BLAccount.modifyEmail(mEamilString, params[0], mPassWord, mPassWord);
		}
		
		@Override
		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			
			if (result != null && result.getError() == 0) {
				// On success, the next screen opens only in the dismiss listener, so the user sees
				// the success message before leaving.
				progressDialog.toastShow(getString(R.string.str_main_settings_satety_modify_email_success), R.drawable.icon_ok);
				progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Intent intent = new Intent();
						intent.setClass(AccountEmailVerifyActivity.this, AccountEmailShowActivity.class);
						intent.putExtra("INTENT_EMAIL", mEamilString);
						// The new address is sent to AccountEmailShowActivity. CLEAR_TOP drops any
						// activities above an existing instance of that screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						back();
					}
				});
			} 
			else if (result != null && (result.getError() == BLHttpErrCode.ERR_SESSION_INVALID || result.getError() == BLHttpErrCode.ERR_SESSION_OTHER || result.getError() == BLHttpErrCode.ERR_SESSION)) {
				
				// Unlike GetVerifyCodeTask, this branch also shows the server's error message
				// before logging out.
				BLCommonUtils.toastShow(AccountEmailVerifyActivity.this, BLHttpErrCode.getErrorMsg(AccountEmailVerifyActivity.this, result.getError()));
				AppContents.getUserInfo().loginOut();
				HomePageActivity.mBlFamilyInfo = null;
				AccountEmailVerifyActivity.this.startActivity(new Intent(AccountEmailVerifyActivity.this, AccountMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				// The dialog is dismissed only after the logout and the navigation request.
				progressDialog.dismiss();
			} 
			else if (result != null) {
				progressDialog.dismiss();
				BLCommonUtils.toastShow(AccountEmailVerifyActivity.this, BLHttpErrCode.getErrorMsg(AccountEmailVerifyActivity.this, result.getError()));
			} 
			else {
				progressDialog.dismiss();
				BLCommonUtils.toastShow(AccountEmailVerifyActivity.this, R.string.str_err_network);
			}
		}
	}

}
