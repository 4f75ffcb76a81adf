/*
 * Drives third-party sign-in and linked-account management for whichever Activity last fetched the
 * shared instance. That one instance holds the Facebook login manager, callback manager and
 * profile tracker, and uses the stored Activity for login, toasts and dialogs. Facebook sign-in
 * has two stages: the login callback stores the user id and token, and the profile tracker then
 * passes them, with name and picture, to the listener given to faceBookLogin. The first stage
 * fires only if the Activity forwards onActivityResult. WeChat login only sends an auth request,
 * and nothing here receives its reply. Bind-info query and unbind run account SDK calls in
 * AsyncTasks and report back through the listener interfaces.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLBindInfoResult;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.mvp.itfs.ThridAccountPauthListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Collections;
import java.util.List;

public class ThridAccoutOauthTools {

	public static String WECAHT_APPID    = "YOUR_WECHAT_APP_ID";
	public static String WECHAT_SECRET   = "YOUR_WECHAT_APP_SECRET";

	public static String TYPE_FACKBOOK = "facebook";
	public static String TYPE_TAOBAO   = "taobao";
	public static String TYPE_WECHAT   = "wechat";

	public static String WX_LOGIN_ACTION = "cn.com.broadlink.econtrol.plus.wechat.login";
	public static String WX_BIND_ACTION  = "cn.com.broadlink.econtrol.plus.wechat.bind";

	private static ThridAccoutOauthTools  instance;

	/**
	 * Each call rebinds mContext to the given Activity, so the most recent caller's Activity is
	 * used by every later login, toast and dialog. Synchronization keeps concurrent first calls
	 * from creating two instances.
	 */
	public  static synchronized ThridAccoutOauthTools getInstance(Activity mContext) {
		if(instance == null){
			instance = new ThridAccoutOauthTools();
		}
		instance.mContext = mContext;
		return instance;
	}

	//FackBook
	private LoginManager    mLoginManage;
	private ProfileTracker  mProfileTracker;
	private String          mFackBookId;
	private String          mFackBookToken;
	private CallbackManager callbackManager;
	private ThridAccountPauthListener mThridAccountPauthListener;
	private Activity        mContext;

	/**
	 * Facebook callbacks are registered here, so this happens only once for the cached instance.
	 */
	public ThridAccoutOauthTools() {
		initFackBook();
	}

	private void initFackBook(){

		mLoginManage    = LoginManager.getInstance();

		callbackManager = CallbackManager.Factory.create();

		mLoginManage.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// Id and token are only stored here; the listener hears about them later
						// from the profile tracker, which reads these fields.
						mFackBookId = loginResult.getAccessToken().getUserId();
						mFackBookToken = loginResult.getAccessToken().getToken();
						BLLog.d("ThridAccoutOauthTools","FackBook Id:" + mFackBookId);
					}

					@Override
					public void onCancel() {

					}

					@Override
					public void onError(FacebookException exception) {
						// Prefixing an empty string turns a null message into the text "null"
						// instead of passing null to the toast.
						BLCommonUtils.toastShow(mContext, "" + exception.getLocalizedMessage());
					}
				});

		mProfileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				// logOut in faceBookLogin can clear the profile and report a null one here, which
				// is ignored so no empty success is sent.
				if(currentProfile == null){
					return;
				}
				// Picture URI is requested at 200 by 200 pixels.
				String iconPath = currentProfile.getProfilePictureUri(200,200).toString();
				String name     = currentProfile.getName();
				BLLog.d("ThridAccoutOauthTools","FackBook iconPath:" + iconPath);
				BLLog.d("ThridAccoutOauthTools","FackBook name:" + name);

				if(mThridAccountPauthListener != null){
					// Id and token are whatever onSuccess last stored.
					mThridAccountPauthListener.onSuccess(mFackBookId,mFackBookToken,name,iconPath);
				}
			}
		};
	}

	public void  faceBookLogin(ThridAccountPauthListener thridAccountPauthListener){
		mThridAccountPauthListener = thridAccountPauthListener;
		// Tracking starts before login so the profile change from the new sign-in is caught.
		// Logging out first forces a fresh login and a profile change even when the same user was
		// signed in.
		mProfileTracker.startTracking();
		mLoginManage.logOut();
		mLoginManage.logInWithReadPermissions(mContext, Collections.emptyList());
	}

	/**
	 * Description：微信登录
	 */
	public void weChatLogin() {
		EControlApplication application = (EControlApplication) mContext.getApplication();

		// Without the WeChat app installed, a toast is shown and no request is sent.
		if(!application.mIwxApi.isWXAppInstalled()){
			BLCommonUtils.toastShow(mContext, mContext.getString(R.string.str_no_wechat_tip));
			return;
		}

		SendAuth.Req req = new SendAuth.Req();
		// The scope asks for user info. The state value travels with the request so the reply can
		// be matched to it.
		req.scope = "snsapi_userinfo";
		req.state = "ihc_wx_login";

		application.mIwxApi.sendReq(req);
	}

	/**
	 * The hosting Activity must forward its results here, or the Facebook login callbacks never
	 * run.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if(callbackManager != null){
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void queryOauthBindInfo(OnQueryOauthBindInfoListener listener){
		new QueryOauthBindInfoTask(listener).execute();
	}

	public void unBindAccount(BLBindInfoResult.BindInfo bindInfo, UnBindAccountListener listener){
		new UnBindAccountTask(bindInfo,listener).execute();
	}

	/**
	 * Tracking stops on every call. Context and listener are dropped only when the Activity is
	 * finishing, and faceBookLogin restarts tracking.
	 */
	public void onDestroy(){
		if(mProfileTracker != null){
			mProfileTracker.stopTracking();
		}
		if(mContext != null && mContext.isFinishing()){
			mContext = null;
			mThridAccountPauthListener = null;
		}
	}

	class QueryOauthBindInfoTask extends AsyncTask<Void, Void, BLBindInfoResult>{

		private OnQueryOauthBindInfoListener listener;

		public QueryOauthBindInfoTask(OnQueryOauthBindInfoListener listener) {
			super();
			this.listener = listener;
		}

		@Override
		protected BLBindInfoResult doInBackground(Void... params) {
			return BLAccount.queryOauthBindInfo();
		}

		@Override
		protected void onPostExecute(BLBindInfoResult result) {
			super.onPostExecute(result);
			// Error code 0 means success. A null result or any other code goes to OnQueryFail.
			if(result != null && result.getError() == 0){
				if(listener != null){
					listener.OnQuerySucess(result.getBindInfos());
				}
			}else{
				if(listener != null){
					listener.OnQueryFail();
				}
			}
		}
	}

	public interface OnQueryOauthBindInfoListener{
		public void OnQuerySucess(List<BLBindInfoResult.BindInfo> bindInfos);
		public void OnQueryFail();
	}

	class UnBindAccountTask extends AsyncTask<Void, Void, BLBaseResult>{

		private BLBindInfoResult.BindInfo bindInfo;
		private UnBindAccountListener unBindAccountListener;
		private BLProgressDialog progressDialog;

		public UnBindAccountTask(BLBindInfoResult.BindInfo bindInfo,
                                 UnBindAccountListener unBindAccountListener) {
			super();
			this.bindInfo = bindInfo;
			this.unBindAccountListener = unBindAccountListener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is built on mContext on the UI thread before the background call, and it
			// is dismissed in onPostExecute whatever the outcome.
			progressDialog = BLProgressDialog.createDialog(mContext);
			progressDialog.show();
		}

		@Override
		protected BLBaseResult doInBackground(Void... params) {
			// Third type and third id come from the bind record, and the third argument is passed
			// as null.
			return BLAccount.unbindOauthAccount(bindInfo.getThirdtype(), bindInfo.getThirdid(), null);
		}

		@Override
		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Success requires a non-null result with error code 0. Anything else reports
			// UnBindFail.
			if(result != null && result.getError() == 0){
				unBindAccountListener.UnBindSuccess();
			}else{
				unBindAccountListener.UnBindFail();
			}
		}
	}

	public interface UnBindAccountListener{
		public void UnBindSuccess();
		public void UnBindFail();
	}

	public interface OnBindAccountInfoListener{
		public void OnBindSuccess();
		public void OnBindFail();
	}

}
