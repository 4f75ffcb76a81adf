/*
 * Prepares a newly found device for the add-device screens. In the background it looks up product
 * info if none was given, pairs a device that has no pDid and downloads the device UI script. The
 * Boolean result is null when the lookup or pairing fails, false when the download fails and true
 * to go on. On true, switchActivity reads the local profile by pid and may start a thread that
 * writes the user's peak-time setting to the device. It then opens the smart-plug or common
 * configuration screen, or runs the camera flow: serial lookup, verification-code dialog, then an
 * add task whose result code picks the next step.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.activity.sp.SPJoinUpActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.camera.AddEzvizDevTask;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.ezcam.EZBaseHttpResult;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.fragment.CameraHomeFragment;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserPeakTimeInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLPairResult;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

public class DeviceConfigTask extends AsyncTask<BLDNADevice, Void, Boolean>{
	
	private BaseActivity mContext;

    private BLDNADevice mConfigDeviceInfo;

    private BLProgressDialog blProgressDialog;
    
    private BLRoomInfo mRoomInfo;

    /**
     * May be null at construction; doInBackground then fills it from the product query before any
     * screen receives it as INTENT_MODEL.
     */
    private ProductInfoResult.ProductDninfo mProductinfo;
    
    private EControlApplication	mApplication;
	
	public DeviceConfigTask(BaseActivity context,BLRoomInfo roomInfo, ProductInfoResult.ProductDninfo productinfo){
		this.mContext = context;
		this.mProductinfo = productinfo;
		this.mRoomInfo = roomInfo;
		mApplication = (EControlApplication) context.getApplication();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		blProgressDialog = BLProgressDialog.createDialog(mContext, null);
		blProgressDialog.show();
	}

	@Override
	protected Boolean doInBackground(BLDNADevice... params) {
		mConfigDeviceInfo = params[0];
		// A missing device returns false, so the user sees the resource-download failure toast
		// rather than the network one.
		if(mConfigDeviceInfo == null){
			return false;
		}
		if(mProductinfo == null){
	        ProductInfoResult infoResult = BLProductManager.getInstance().queryProducInfo(mContext, mConfigDeviceInfo.getPid());
	        if (null == infoResult || !infoResult.isSuccess() || infoResult.getProductinfo() == null) {
	            // Returns null, not false, so onPostExecute reports a network error.
	            return null;
	        }
	        mProductinfo = infoResult.getProductinfo();
		}
		//配对
		if(TextUtils.isEmpty(mConfigDeviceInfo.getpDid())){
			BLPairResult result = null;
			// Each failed attempt retries at once with no delay; after the fifth failure (i == 4)
			// the task returns null. On success the returned id and key are copied onto the device
			// before the script download.
			for(int i = 0 ; i < 5 ; i++){
				result = BLLet.Controller.pair(mConfigDeviceInfo);
				if(result.succeed()){
					mConfigDeviceInfo.setId(result.getId());
					mConfigDeviceInfo.setKey(result.getKey());
					break;
				}
				if(i == 4){
					return null;
				}
			}
		}
		//下载网络模块资源
		return mApplication.mBLSDKUtils.downLoadDevUiScriptSync(mConfigDeviceInfo.getPid());	
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		blProgressDialog.dismiss();		
		if (result == null) {
            BLCommonUtils.toastShow(mContext, R.string.err_network);
        } else if (result == true) {
        	switchActivity(mConfigDeviceInfo);
        }else{
        	BLCommonUtils.toastShow(mContext, R.string.downing_res_fail);
        }
	}
	
	private void switchActivity(BLDNADevice device){
		// Without a local profile for the pid nothing further happens, not even a toast. Only the
		// first entry of getSuids() is checked for the tmrtsk interface.
		BLDevProfileInfo bluetoothInfo = BLProfileTools.queryProfileInfoByPid(device.getPid());
		if (bluetoothInfo != null) {
			if (bluetoothInfo.getSuids().get(0).getIntfsList().contains("tmrtsk")) {
				// The peak-time thread runs alongside the screen change and does not hold it up.
				new SavePeakTimeThread(device).start();
			}
            // The hard-coded pid is tested before the smart-plug category, so that product takes
            // the camera flow whatever its services list says.
            if(mConfigDeviceInfo.getPid().equals("00000000000000000000000021270000")) {
                //萤石摄像头（辅助配网）
                addEzCamera();
            }else if(BLDevSrvConstans.isSPCategory(bluetoothInfo.getSrvs())){
				toSmartPlugConfigActivity();
			}else{
				toCommonConfigActivity();
			}			
		}
	}

    /**
     * 添加萤石摄像头
     */
    private void addEzCamera() {
        new AsyncTask<Void, Void, String>() {

            BLProgressDialog progressDialog;

            @Override
            protected String doInBackground(Void... params) {

                int i = 0;
                // The device is added to the SDK controller before passthrough; the serial-number
                // query is then sent up to three times, stopping at the first success.
                BLLet.Controller.addDevice(mConfigDeviceInfo);
                BLPassthroughResult crossServiceResult = null;
                for (i = 0; i < 3; i++) {
                    crossServiceResult = BLLet.Controller.dnaPassthrough(mConfigDeviceInfo.getDid(), null, CameraAccessTokenHelper.getInstance().getSerialNum());
                    if (crossServiceResult != null && crossServiceResult.succeed()) {
                        break;
                    }
                }

                if (crossServiceResult != null && crossServiceResult.succeed()) {
                    CameraHomeFragment.SerialNumberInfo serialNumberInfo = CameraAccessTokenHelper.getInstance().getSerialNum(crossServiceResult.getData());
                    if (serialNumberInfo != null && serialNumberInfo.getCode() == 0) {
                        // The access token fetch is tried up to three times, but its outcome does
                        // not change the return value: the serial number is returned once the
                        // parsed code is 0.
                        for (i = 0; i < 3; i++) {
                            EZBaseHttpResult result = CameraAccessTokenHelper.getInstance().getAccessTokenSync(mContext);
                            if (result != null && result.isSuccess()) {
                                break;
                            }
                        }
                        return serialNumberInfo.getSerial_number();
                    }
                }
                // A failed passthrough or a non-zero code gives null, which onPostExecute turns
                // into the serial-number failure toast.
                return null;
            }

            @Override
            public void onPreExecute() {
                progressDialog = BLProgressDialog.createDialog(mContext, null);
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(result)) {
                    showEzCamVrfCodeDlg(result);
                } else {
                    BLCommonUtils.toastShow(mContext, R.string.get_serial_nul_fail);
                }
            }

        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Empty input is ignored and cancel does nothing, so the flow just stops there; a non-empty
     * code goes to doAddDev with the same serial.
     */
    private void showEzCamVrfCodeDlg(final String mSerialNo) {
        String title = mContext.getString(R.string.verify_code_title);
        String message = null;
        String tip = null;
        String mSureStr = mContext.getString(R.string.str_common_sure);
        String mCancelStr = mContext.getString(R.string.str_common_cancel);
        BLAlert.showEditDilog(mContext, title, tip, message, null, mSureStr, mCancelStr, new BLAlert.BLEditDialogOnClickListener() {

            @Override
            public void onClinkCacel(String tag) {
            }

            @Override
            public void onClink(String enchyData) {
                if (!TextUtils.isEmpty(enchyData)) {
                    doAddDev(mSerialNo, enchyData);
                }
            }
        });
    }

    private void doAddDev(final String mSerialNo, final String verificationCode) {
        new AddEzvizDevTask(mContext, new AddEzvizDevTask.TaskLisener() {

            BLProgressDialog progressDialog;

            @Override
            public void onPreExecute() {
                progressDialog = BLProgressDialog.createDialog(mContext, null);
                progressDialog.show();
            }

            @Override
            public void onPostExecute(BLDNADevice device,int result) {
                progressDialog.dismiss();
                // Code 200 opens the common config screen with the serial as INTENT_EXTEND, but
                // only when a device came back. The listed codes show the unbind prompt, 20019
                // shows the family-unbind prompt and 120010 reopens the code dialog for another
                // try. Any other code only closes the progress dialog.
                if (result == 200) {
                    if(device!=null){
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_DEVICE", device);
                        intent.putExtra("INTENT_ROOM", mRoomInfo);
                        intent.putExtra("INTENT_MODEL", mProductinfo);
                        intent.putExtra("INTENT_EXTEND", mSerialNo);
                        intent.setClass(mContext, AddModuleCommActivity.class);
                        mContext.startActivity(intent);
                    }
                }else if(result == 120022 || result == 120024 || result == 105001|| result == 120013){
                    CameraAccessTokenHelper.getInstance().showCameraNeedUnbind(mContext, null);
                }else if(result == 20019){
                    CameraAccessTokenHelper.getInstance().showCameraNeedUnbindFromFamily(mContext, null);
                } else if (result == 120010) {// 辅助配网，设备验证码错误
                    showEzCamVrfCodeDlg(mSerialNo);
                }
            }

        }, mSerialNo, verificationCode, mConfigDeviceInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
	 *智能插座配网
	 */
	private void toSmartPlugConfigActivity(){
		Intent intent = new Intent();
		intent.putExtra("INTENT_DEVICE", mConfigDeviceInfo);
		intent.putExtra("INTENT_ROOM", mRoomInfo);
		intent.putExtra("INTENT_MODEL", mProductinfo);
		intent.setClass(mContext, SPJoinUpActivity.class);
		mContext.startActivity(intent);
	}
	
	/**
	 *通用配网
	 */
	private void toCommonConfigActivity(){
		Intent intent = new Intent();
		intent.putExtra("INTENT_MODEL", mProductinfo);
		intent.putExtra("INTENT_DEVICE", mConfigDeviceInfo);
		intent.putExtra("INTENT_ROOM", mRoomInfo);
		intent.setClass(mContext, AddModuleCommActivity.class);
		mContext.startActivity(intent);	
	}
	
	/**
	 * Sends the stored peak-time window to the device. The constructor runs on the caller's thread
	 * and builds the control parameter only when a peak time is set. run() then tries the control
	 * call up to three times, and does nothing if no parameter was built.
	 */
	private class SavePeakTimeThread extends Thread {

		private BLDNADevice deviceInfo;
		private BLStdControlParam controlParam ;
		public SavePeakTimeThread(BLDNADevice deviceInfo) {
			this.deviceInfo = deviceInfo;
			UserPeakTimeInfo peakTimeInfo = AppContents.getSettingInfo()
					.getPeakTimeInfo();
			if (peakTimeInfo != null	&& !TextUtils.isEmpty(peakTimeInfo.getPvetime())) {
				// The setting holds start and end joined by a dash: a value "A-B" splits into
				// start "A" and end "B".
				String[] startToEnd = peakTimeInfo.getPvetime().split("-");
				controlParam = BLDevCtrDataUtils.setPeakTime(startToEnd[0], startToEnd[1]);
			}
		}

		@Override
		public void run() {
			super.run();
			if( controlParam != null ){
				for (int i = 0; i < 3; i++) {
					BLStdControlResult controlResult = BLLetWrapperUtil.dnaCtrl(deviceInfo.getPid(), deviceInfo.getDid(), null, controlParam);
					if( controlResult != null && controlResult.succeed() ){
						break;
					}
				}
			}
		}

	}

    /**
     * Posts the toast to the UI thread, so this can be called from a background thread.
     */
    private void showMessage(final String msg) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BLCommonUtils.toastShow(mContext, msg);
            }
        });
    }
}
