/*
 * Moves one device into another room of a family, first on the server and then in the local
 * database. doInBackground fetches a timestamp and key, then posts a signed, encrypted request
 * that carries the family's current version. On error code 0, onPostExecute rewrites the device's
 * room relation and stores the version the server returned. It then saves the family, raises the
 * room-refresh flag and calls the listener. Any failure only closes the progress dialog.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.DevRoomMoveParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;

/**
 * @Description:更新设备房间
 */
public class DevRoomMoveTask extends AsyncTask<String, Void, FamilyEditResult>{
	private BaseActivity	context;
	private BLFamilyInfo	familyInfo;
	private BLDeviceInfo	deviceInfo;
	/**
	 * Set from the first execute() argument in doInBackground and read later by udpateInfo;
	 * AsyncTask makes that write visible to onPostExecute.
	 */
	private String 			roomId;
	private BLProgressDialog blProgressDialog;
	private OnMoveDevRoomListener onMoveDevRoomListener;
	
	public DevRoomMoveTask(BaseActivity context,BLFamilyInfo familyInfo,BLDeviceInfo deviceInfo){
		this.context = context;
		this.familyInfo = familyInfo;
		this.deviceInfo = deviceInfo;
	}
	
	public void setOnMoveDevRoomListener(OnMoveDevRoomListener onMoveDevRoomListener){
		this.onMoveDevRoomListener = onMoveDevRoomListener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		blProgressDialog = BLProgressDialog.createDialog(context, null);
		blProgressDialog.show();
	}
	
	@Override
	protected FamilyEditResult doInBackground(String... params) {
		roomId = params[0];
        RequestTimestampResult result = BLFamilyTimestampPresenter.getTimestamp(context);
        // A null timestamp result or a non-zero error skips the request, so onPostExecute gets
        // null and does nothing beyond dismissing the dialog.
        if( result != null && result.getError() == 0 ){
        	DevRoomMoveParam param = new DevRoomMoveParam();
        	param.setUserid( AppContents.getUserInfo().getUserId() );
        	param.setDid( deviceInfo.getDid() );
        	param.setFamilyid(familyInfo.getFamilyId());
        	param.setRoomid(roomId);
        	// The family's local version goes with the request; onPostExecute replaces it with the
        	// server's version, so the next edit sends the new one.
        	param.setVersion(familyInfo.getVersion());
			String requestJson = JSON.toJSONString(param);
        	// The signature is an MD5 over the same JSON that gets encrypted, followed by the
        	// salt, timestamp and user id, so the JSON must not change between signing and
        	// encryption.
        	UserHeadParam headParam = new UserHeadParam(result.getTimestamp(), 
            		BLEncryptUtils.MD5String(requestJson+"YOUR_SIGN_SALT"+result.getTimestamp()+AppContents.getUserInfo().getUserId()));
        	headParam.setLoginsession(AppContents.getUserInfo().getSession());
        	headParam.setUserid(AppContents.getUserInfo().getUserId());
        	headParam.setFamilyid(familyInfo.getFamilyId());
			// The key arrives as a string and is turned into bytes before AES without padding
			// encrypts the request JSON.
			byte[] postData = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(result.getKey()), requestJson);
			return new FamilyHttpPostAccesser(context).execute(
	        		BLApiUrls.Family.DEV_ROOM_EDIT(), familyInfo.getFamilyId(), headParam, postData, FamilyEditResult.class);
        }
        return null;
	}

	@Override
	protected void onPostExecute(FamilyEditResult result) {
		super.onPostExecute(result);
		blProgressDialog.dismiss();
		if( result != null && result.getError() == 0 ){
			// The relation is rewritten before the version is saved; an SQLException inside
			// udpateInfo is only printed, so the version, flag and listener still go ahead.
			udpateInfo();
			familyInfo.setVersion(result.getVersion());
			context.mApplication.mBLFamilyManager.updateFamilyInfo(context.getHelper(), familyInfo);
			BLSettings.MEED_REFRESH_ROOM = true;
			onMoveDevRoomListener.success();
		}
	}

	public interface OnMoveDevRoomListener{
		void success();
	}
	
	private void udpateInfo(){
		try {
			// Removes the stored relations for this device id, then inserts one relation that ties
			// it to this family and the new room.
			FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(context.getHelper());
			familyDeviceRelationDao.deleteRoomDeviceRelationByDeviceId(deviceInfo.getDid());
			FamilyDeviceRelation relation = new FamilyDeviceRelation();
			relation.setDeviceInfo(deviceInfo);
			relation.setFamilyId(familyInfo.getFamilyId());
			relation.setRoomId(roomId);
			familyDeviceRelationDao.create(relation);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
