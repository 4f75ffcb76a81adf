/*
 * Reacts to two broadcasts. A connectivity change makes the Ezviz SDK refresh its network state.
 * An OAuth success records the login time on the first success, then either starts a camera login
 * task or opens the product configuration screen depending on the static BLCameraInfo.toType, and
 * finally marks the Hik login flag as set.
 */
package cn.com.broadlink.econtrol.plus.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.camera.CameraLoginTask;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;

import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZAccessToken;
import com.videogo.util.LogUtil;

public class EzvizBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Created on the first OAuth success that targets camera detail and then kept, so later such
	 * broadcasts to the same receiver instance start no second task.
	 */
	private CameraLoginTask mGetCameraListTask;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// 网络切换通知功能接口
			EzvizAPI.getInstance().refreshNetwork();
		} else if (action.equals("com.videogo.action.OAUTH_SUCCESS_ACTION")) {
			// oauth获取accessToken成功
			EZOpenSDK ezOpenSDK = EZOpenSDK.getInstance();
			if (ezOpenSDK != null) {
				EZAccessToken ezAccessToken = ezOpenSDK.getEZAccessToken();
				LogUtil.infoLog("EzvizBroadcastReceiver", "expire:" + ezAccessToken.getExpire());

				// The time is stored only while the login flag is false; the flag is set true at
				// the end of this branch, so later successes keep the first recorded time.
				if (!AppContents.getSettingInfo().hikLogin()) {
					AppContents.getSettingInfo().setHikLoginTime(System.currentTimeMillis());
				}
			}
			
			if (BLCameraInfo.toType == BLCameraInfo.Type.TO_CAMERA_DETAIL) {
				if (mGetCameraListTask == null) {
					mGetCameraListTask = new CameraLoginTask(context, false);
					mGetCameraListTask.execute();
				}
			}else if(BLCameraInfo.toType == BLCameraInfo.Type.TO_ADD_PRODUCT){
				// Cleared before launching so a repeated OAuth success does not open the
				// configuration screen again.
				BLCameraInfo.toType = null;
				Intent intent2 = new Intent();
				// A receiver's context is not an Activity, so starting an activity from it needs a
				// new task.
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.setClass(context, ConfigStepActivity.class);
				context.startActivity(intent2);
			}
			
			AppContents.getSettingInfo().setHikLogin(true);
		}
	}
}
