/*
 * Runs email or phone login for the account screen and lets the user branch off to third-party
 * login, password recovery or sign-up. Text watchers on the account and password fields enable the
 * login button only while both inputs pass a local format check. A click starts LoginTask, which
 * calls BLAccount.login off the UI thread. On success it stores the user in AppContents, syncs
 * cloud family data into the local database, and opens either the home page or the welcome page.
 * Every screen change goes through toActivity, which attaches the host activity's notify URL when
 * one is set.
 */
package cn.com.broadlink.econtrol.plus.activity.account.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.WelcomeHomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountForgotPasswordActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class LoginFragement extends AccountBaseFragemt {

    private InputTextView           mAccoutView;

    private Button                  mLoginBtn;

    private Button                  mRegisterBtn;
    private Button                  mForgotBtn;

    private ImageButton             mFaceBookLoginBtn;

    private ImageButton             mWeChatLoginBtn;

    private BLPasswordEditView      mPwdEdit;

    private AccountMainActivity     mActivity;

    private FrameLayout             mThirdPlatformLayout;

    private LoginTask               mLoginTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an AccountMainActivity or this cast throws. The reference is kept for
        // third-party logins, switching fragments, the notify URL and the gesture-password flag.
        mActivity = (AccountMainActivity) getActivity();
    }

    @Override
    public void onDestroyView() {
        // A login still running in the background owns a visible progress dialog, so it is
        // dismissed here together with the view.
        if (mLoginTask != null && mLoginTask.mBLProgressDialog != null) {
            mLoginTask.mBLProgressDialog.dismiss();
        }
        super.onDestroyView();
    }
    
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_fragment_layout, container, false);
        // setListener and initView both use the fields that findView fills, so findView must run
        // first.
        findView(v);
        setListener();
        initView();
        return v;
    }

    private void findView(View contentView) {
        mAccoutView = (InputTextView) contentView.findViewById(R.id.account_view);
        mLoginBtn = (Button) contentView.findViewById(R.id.btn_login);
        mForgotBtn = (Button) contentView.findViewById(R.id.btn_forget);
        mRegisterBtn = (Button) contentView.findViewById(R.id.btn_register);
        mFaceBookLoginBtn = (ImageButton) contentView.findViewById(R.id.btn_login_facebook);
        mWeChatLoginBtn = (ImageButton) contentView.findViewById(R.id.btn_login_wechat);
        mPwdEdit = (BLPasswordEditView) contentView.findViewById(R.id.pwd_edit);
        mThirdPlatformLayout = (FrameLayout) contentView.findViewById(R.id.third_platform_layout);
    }

    private void setListener() {
        mFaceBookLoginBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
            	// In a Chinese locale this button starts a Taobao web login instead of Facebook,
            	// and initView swaps its icon to match.
            	if (BLCommonUtils.isZh(getActivity())) {
            		mActivity.taobaoWebLogin();
				}else{
					mActivity.faceBookLogin();
				}
            }
        });

        mWeChatLoginBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
            	mActivity.weChatLogin();
            }
        });

        mAccoutView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each watcher re-checks both fields, reading the other field's current text, so
                // the button is enabled only while the pair is valid.
                mLoginBtn.setEnabled(checkInputNameAndPassword(mAccoutView.getTextString(), mPwdEdit
                        .getEtPwd().getText().toString()));
            }
        });

        mPwdEdit.setOnTextChangeListener(new BLPasswordEditView.BLOnTextChangedListener() {
            @Override
            public void onTextChanged(Editable editable) {
                mLoginBtn.setEnabled(checkInputNameAndPassword(mAccoutView.getTextString(),
                        editable.toString()));
            }
        });

        mLoginBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String userName = mAccoutView.getTextString();
                String userPassword = mPwdEdit.getEtPwd().getText().toString();
                // An AsyncTask instance can be executed only once, so each click builds a new one.
                // It is kept in a field so onDestroyView can reach its dialog.
                mLoginTask = new LoginTask();
                mLoginTask.execute(userName, userPassword);
            }
        });

        mForgotBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toActivity(AccountForgotPasswordActivity.class);
            }
        });

        mRegisterBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                SignUpFragment signUpFragment = new SignUpFragment();
                // Sign-up is shown as a fragment inside the same host activity rather than as a
                // new activity.
                mActivity.addFragment(signUpFragment, false, AccountMainActivity.BottomBar.Login);
            }
        });
    }

    private boolean checkInputNameAndPassword(String username, String password) {
        // The user name must be non-empty and accepted by isEmail or isPhone. The password needs
        // at least 6 characters and no Chinese characters, so "abc12" (5 characters) keeps the
        // button disabled and "abc123" passes.
        return username.length() > 0 && (BLCommonUtils.isEmail(username) || BLCommonUtils.isPhone(username)) && password.length() >= 6 && !BLCommonUtils.strContainCNChar(password);
    }

    private void initView() {
        mAccoutView.setTextHint(R.string.str_account_hint_account);
        mAccoutView.getEditText().setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The field is prefilled with the user name stored in AppContents.
        mAccoutView.setText(AppContents.getUserInfo().getUserName());
        
        if (BLCommonUtils.isZh(getActivity())) {
        	mFaceBookLoginBtn.setImageResource(R.drawable.icon_login_taobao);
		}else{
			mFaceBookLoginBtn.setImageResource(R.drawable.icon_login_facebook);
		}
    }

    private class LoginTask extends AsyncTask<String, Void, Boolean> {

    	/**
    	 * Created in onPreExecute and read by onDestroyView through mLoginTask.
    	 */
    	private BLProgressDialog mBLProgressDialog;
        private String           userName;
        private String           userPassword;

        private BLLoginResult     loginResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBLProgressDialog = BLProgressDialog.createDialog(getActivity(), R.string.str_account_loggingin);
            mBLProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params holds the user name and then the password, in the order passed to execute.
            loginResult = null;
            userName = params[0];
            userPassword = params[1];
            loginResult = BLAccount.login(userName, userPassword);
            // Error code 0 means the login worked. A null result or any other code skips the local
            // setup and returns false.
            if (loginResult != null && loginResult.getError() == 0) {
                AppContents.getUserInfo().login(loginResult.getUserid(), userName, userPassword,
                        loginResult.getNickname(), loginResult.getIconpath(), loginResult.getSex(),
                        loginResult.getBirthday(), loginResult.getLoginsession(),
                        loginResult.getPwdflag(), loginResult.getCountrycode());
                // The family manager is bound to the new user id before the sync. The sync's
                // Boolean picks the target page in onPostExecute: true opens the home page, false
                // opens the welcome page.
                mApplication.mBLFamilyManager.init(getHelper(), AppContents.getUserInfo().getUserId());
                return mApplication.mBLFamilyManager.checkoutCloudBaseFamilyDataToDB(getHelper());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean checkout) {
            super.onPostExecute(checkout);
            // If the fragment has been detached, getActivity() is null and nothing is shown. The
            // progress dialog has already been dismissed in onDestroyView on that path.
            if (mBLProgressDialog != null && getActivity() != null) {
            	mBLProgressDialog.dismiss();
                // There are three outcomes. Success navigates and finishes the host. A server
                // error code goes to loginErrAlert. A null result from BLAccount.login is reported
                // as a network error.
                if (loginResult != null && loginResult.getError() == 0 && checkout != null) {
                	// The host's flag asks for the stored gesture password to be cleared on a
                	// fresh login.
                	if (mActivity.mClearGesturePassword) {
                		AppContents.getSettingInfo().setGesturePassword(null);
					}
                	
                    if (checkout) {
                        toActivity(HomePageActivity.class);
                    } else {
                        toActivity(WelcomeHomePageActivity.class);
                    }
                    // The account activity is finished so Back does not return to the login form.
                    getActivity().finish();
                } else if (loginResult != null && loginResult.getError() != 0) {
                    loginErrAlert(loginResult);
                } else {
                    BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);
                }
            }
        }
    }

    private void loginErrAlert(BLLoginResult result) {
        // -1006 / -1008: wrong user name or password
        if (result.getError() == BLHttpErrCode.ERR_WRONG_PASSWORD || result.getError() == BLHttpErrCode.ERR_NO_ACCOUNT) {
            // The dialog's positive button leads to password recovery; only that button has a
            // handler here. Any other error code is shown as a toast with text from BLHttpErrCode.
            BLAlert.showDilog(getActivity(), getString(R.string.str_trouble_logging_in),
                    getString(R.string.str_trouble_logging_in_hint),
                    getString(R.string.str_get_started),
                    getString(R.string.str_try_again),
                    new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            toActivity(AccountForgotPasswordActivity.class);
                        }
                    });
        } else {
            BLCommonUtils.toastShow(getActivity(),
                    BLHttpErrCode.getErrorMsg(getActivity(), result.getError()));
        }
    }
    
    /**
     * The page id is always set to PAGE_HOME, and the notify URL is added only when non-empty. The
     * forgot-password screen receives these extras too.
     */
    private <T> void toActivity(Class<T> cls) {
        Intent intent = new Intent();
        String notifyUrl = mActivity.getNotifyUrl();
        if (!TextUtils.isEmpty(notifyUrl)) {
            intent.putExtra("INTENT_URL", notifyUrl);
        }
        intent.putExtra("INTENT_PAGE_ID", HomePageActivity.PAGE_HOME);
        intent.setClass(getActivity(), cls);
        startActivity(intent);
    }
}
