/*
 * Reloads a single family from the cloud and replaces its local copy. doInBackground wraps the
 * family id from execute() in a one-entry version list and loads cloud data for it. If anything
 * came back, onPostExecute deletes the stored family and writes the loaded data. It then clears
 * cached module status, sets the room-refresh flag and calls the listener.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLFamilyInfoDao;
import cn.com.broadlink.econtrol.plus.http.data.FamilyDataInfo;
import cn.com.broadlink.econtrol.plus.http.data.MyFamilyVersionInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FamilyDataUpdateSingleTask extends AsyncTask<String, Void, List<FamilyDataInfo>>{
	
	private String 			familyid;
	private BaseActivity 	activity;
	private BLFamilyManager blFamilyManager;
	private BLProgressDialog blProgressDialog;
	private OnLoadListener mOnLoadListener;

	public FamilyDataUpdateSingleTask(BaseActivity activity, BLFamilyManager blFamilyManager){
		this.activity = activity;
		this.blFamilyManager = blFamilyManager;
	}
	
	public void setOnLoadListener(OnLoadListener onLoadListener){
		this.mOnLoadListener = onLoadListener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		blProgressDialog = BLProgressDialog.createDialog(activity,R.string.str_common_data_updating);
		blProgressDialog.show();
	}

	@Override
	protected List<FamilyDataInfo> doInBackground(String... params) {
		familyid = params[0];
		// Only the family id is set on the version entry; no version number goes with it.
		List<MyFamilyVersionInfo> list = new ArrayList<MyFamilyVersionInfo>();
		MyFamilyVersionInfo info = new MyFamilyVersionInfo();
		info.setFamilyid(familyid);
		list.add(info);
		return blFamilyManager.loadCloudFamilyData(list);
	}
	@Override
	protected void onPostExecute(List<FamilyDataInfo> result) {
		super.onPostExecute(result);
		if( result != null ){
			BLFamilyInfoDao familyDeviceRelationDao;
			try {
				familyDeviceRelationDao = new BLFamilyInfoDao(activity.getHelper());
				// A non-null empty list still deletes the stored family and then writes nothing.
				// An SQLException stops the remaining steps and skips the listener.
				familyDeviceRelationDao.deleteFamilyById(familyid);
				blFamilyManager.createOrUpdateFamilyDate(activity.getHelper(), result);
				BLModuleStatusUtils.getInstance().deleteCaCheModuleStatus();
				BLSettings.MEED_REFRESH_ROOM = true;
				if( mOnLoadListener != null ){
					mOnLoadListener.success();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// The dialog closes in every case, after the database work.
		blProgressDialog.dismiss();
	}
	
	public interface OnLoadListener{
		public void success();
	}
	
}
