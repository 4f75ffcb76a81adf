/*
 * Moves a module to another room of the current family. On every resume the rooms are reloaded
 * from the local database, each with a count of its modules, and the adapter puts a checkmark on
 * the module's current room. For family admins the adapter also adds an "add a room" row at the
 * end. Tapping a different room runs a chain of checks: checkRoomSameName stops a move into a room
 * that already holds a module with the same name and offers a rename, then checkType chooses a
 * confirmed move, a re-creation through the presenter, or a direct save. SaveTask sends the room
 * change to the family server, and only when it returns error 0 does it update the family version,
 * the local module row and the device relation, then hand the module back to the caller.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RoomNameEditActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModifyModuleRoomParam;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.alibaba.fastjson.JSON;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EditModuleRoomActivity extends TitleActivity{
	/**
	 * Request code for the rename screen; onActivityResult handles only this code. The add-room
	 * screen started with code 5 gets no handling there, and a new room shows up because onResume
	 * reloads the list.
	 */
	private static final int REQUEST_RENAME = 101;
	private TextView mFamilyHint;
	private ListView mRoomGirdView;
	/**
	 * The adapter holds this same list object, so queryFamilyRoomData refills it in place instead
	 * of replacing it, and the adapter sees the new rooms.
	 */
	private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();
	private RoomAdapter mMyRoomAdapter;
	private BLFamilyInfo mBlFamilyInfo;
	private BLRoomInfo mRoomInfo;
	private BLModuleInfo mModuleInfo;
	private BLDNADevice mDeviceInfo;
	/**
	 * Index into mMyRoomList of the room the user tapped. It is kept across the rename round trip
	 * and read again by saveChange and by the selectRoom callback in createRM, so it has to point
	 * at the same room after the list is reloaded.
	 */
	private int mSelectPosition;
	private BLModulePresenter mBLModulePresenter;
	/**
	 * Cached device behind the module, set by checkType; createRM later copies its fields into a
	 * BLDNADevice.
	 */
	private BLDeviceInfo mLocalDeviceInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_module_room_layout);
		setTitle(R.string.str_appliances_choose_room_please);
		setBackWhiteVisible();
		// The family comes from a static field on HomePageActivity, so that screen must set it
		// before this one opens.
		mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
		mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
		mBLModulePresenter = new BLModulePresenter(this, mBlFamilyInfo, getHelper());
		findView();
		setListener();
		init();
		// Sets the selected room id before the first load in onResume fills the list.
		mMyRoomAdapter.notifyDataSetChanged(mRoomInfo.getRoomId());
	}

	private void findView() {
		mFamilyHint = (TextView) findViewById(R.id.tv_family_hint);
		mRoomGirdView = (ListView) findViewById(R.id.room_listview);
	}

	private void setListener() {

		mRoomGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A position equal to the list size can only be the extra "add a room" row, which
				// getCount adds for admins only.
				if (position == mMyRoomList.size()) {
					Intent intent = new Intent();
					intent.setClass(EditModuleRoomActivity.this, RoomNameEditActivity.class);
					intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
					intent.putExtra("INTENT_TYPE", 1);
					intent.putExtra("INTENT_POSITION", mMyRoomList.size());
					startActivityForResult(intent, 5);
				} else {
					// Tapping the room the module is already in does nothing.
					if(!mMyRoomList.get(position).getRoomId().equals(mRoomInfo.getRoomId())){
						checkRoomSameName(position);
					}
				}
			}
		});
	}

	private void init() {
		mFamilyHint.setText(getString(R.string.str_settings_room_of_host, mBlFamilyInfo.getName()));
		mMyRoomAdapter = new RoomAdapter(this, mBlFamilyInfo, mMyRoomList);
		mRoomGirdView.setAdapter(mMyRoomAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		queryFamilyRoomData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The renamed module replaces the local copy, and the same-name check runs again for the
		// remembered room, so a new name that still collides brings the dialog back.
		if (resultCode == RESULT_OK && requestCode == REQUEST_RENAME) {
			mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODEL");
			checkRoomSameName(mSelectPosition);
		}
	}

	private void queryFamilyRoomData() {

		if (mBlFamilyInfo != null) {
			try {
				FamilyRoomRelationDao mFamilyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
				mMyRoomList.clear();
				mMyRoomList.addAll(mFamilyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));

				BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
				// The loop variable shadows the mRoomInfo field, so counting modules per room
				// leaves the field untouched.
				for (BLRoomInfo mRoomInfo : mMyRoomList) {
					mRoomInfo.setDeviceAndModuleCount(moduleInfoDao.queryDevModuleListByFamilyId(
							mBlFamilyInfo.getFamilyId(), mRoomInfo.getRoomId()).size());
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		try {
			// Reloads the module by id so a rename saved elsewhere is seen; if the row is gone,
			// queryForId yields null.
			mModuleInfo = new BLModuleInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// The module no longer exists locally, so the user is sent to the home page for this
		// family and this screen closes.
		if (mModuleInfo == null) {
			Intent i = new Intent();
			i.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
			i.setClass(this, HomePageActivity.class);
			startActivity(i);
			back();
			return;
		}

		try {
			// The current room follows the room id stored on the module, so after a successful
			// save the checkmark moves to the new room.
			mRoomInfo = new BLRoomInfoDao(getHelper()).queryForId(mModuleInfo.getRoomId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		mMyRoomAdapter.notifyDataSetChanged(mRoomInfo.getRoomId());
	}

	/**
	 * Case-sensitive name check against every module in the target room. For example, moving "Fan"
	 * into a room that has "Fan" opens the rename dialog, while a room with "fan" lets the move go
	 * on.
	 */
	private void checkRoomSameName(int pos) {
		mSelectPosition = pos;
		try {
			List<BLModuleInfo> moduleList = new BLModuleInfoDao(getHelper()).queryDevModuleListByFamilyId(mBlFamilyInfo.getFamilyId(), mMyRoomList.get(pos).getRoomId());
			for(final BLModuleInfo mInfo : moduleList){
				if(mInfo.getName().equals(mModuleInfo.getName())){
					BLAlert.showDilog(this,
							getString(R.string.str_common_hint),
							getString(R.string.str_device_same_name_rename, mMyRoomList.get(pos).getName(), mInfo.getName()),
							getString(R.string.str_device_rename), getString(R.string.str_common_cancel),
							new BLDialogOnClickListener() {
								@Override
								public void onPositiveClick() {
									super.onPositiveClick();
									Intent intent = new Intent(EditModuleRoomActivity.this, CommonModuleEditNameActivity.class);
									intent.putExtra("INTENT_MODEL", mModuleInfo);
									startActivityForResult(intent, REQUEST_RENAME);
								}
							});
					// Stops at the first match, so checkType is reached only when no module in the
					// target room has the same name.
					return;
				}
			}
			checkType();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void checkType(){
		String did = "";
		// A sub-device is looked up by its own id; otherwise the module's device id is used.
		if(TextUtils.isEmpty(mModuleInfo.getSubDevId())){
			did = mModuleInfo.getDid();
		}else{
			did = mModuleInfo.getSubDevId();
		}
		mLocalDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
		BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mLocalDeviceInfo.getPid());
		// RM-type modules and sub-device profiles need the user to confirm the move before saving.
		// Profiles that isRMDevice accepts are re-created instead, and every other module is saved
		// at once.
		if(BLModuleType.isRmModule(mModuleInfo.getType()) == true || (profileInfo != null && profileInfo.getIssubdev() == 1)) {
			BLAlert.showDilog(this, R.string.str_common_hint,
					R.string.str_device_rm_control_move_hint, R.string.str_device_move, R.string.str_common_cancel, new BLDialogOnClickListener() {
						@Override
						public void onPositiveClick() {
							super.onPositiveClick();
							saveChange();
						}
					});
		}else if (profileInfo != null && BLDevSrvConstans.isRMDevice(profileInfo)) {
			createRM();
		} else {
			saveChange();
		}
	}

	private void saveChange(){

		// Reloads first so that mSelectPosition indexes fresh data. The reload sets mRoomInfo to
		// the current room, and the next line replaces it with the target room, which SaveTask
		// then sends.
		queryFamilyRoomData();
		mRoomInfo = mMyRoomList.get(mSelectPosition);
		mMyRoomAdapter.notifyDataSetChanged(mRoomInfo.getRoomId());

		SaveTask mSaveTask = new SaveTask(this);
		// Runs on the application's shared executor rather than AsyncTask's default one.
		mSaveTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	private void createRM() {
		BLAlert.showDilog(this, R.string.str_common_hint,
				R.string.str_device_rm_move_hint, R.string.str_device_move, R.string.str_common_cancel, new BLDialogOnClickListener() {
					@Override
					public void onPositiveClick() {
						super.onPositiveClick();
						// The presenter gets the module's flag, name, icon, type and follow
						// setting, and asks back through the callbacks below for the device, the
						// target room and the content list.
						mBLModulePresenter.createModule(null, mModuleInfo.getFlag(), mModuleInfo.getName(),
								mModuleInfo.getIconPath(), mModuleInfo.getType(), mModuleInfo.getFollowDev(), null, new BLModuleModel.CreateModuleInterfacer() {
									@Override
									public BLDNADevice deviceInfo() {
										// Stored in a field because moduleContet reads it later,
										// so that callback relies on deviceInfo having run first.
										mDeviceInfo = new BLDNADevice();
										mDeviceInfo.setDid(mLocalDeviceInfo.getDid());
										mDeviceInfo.setPid(mLocalDeviceInfo.getPid());
										mDeviceInfo.setMac(mLocalDeviceInfo.getMac());
										mDeviceInfo.setKey(mLocalDeviceInfo.getKey());
										mDeviceInfo.setType(mLocalDeviceInfo.getDeviceType());
										mDeviceInfo.setLock(mLocalDeviceInfo.isLock());
										mDeviceInfo.setName(mLocalDeviceInfo.getName());
										mDeviceInfo.setPassword(mLocalDeviceInfo.getPassword());
										mDeviceInfo.setId(mLocalDeviceInfo.getTerminalId());
										mDeviceInfo.setExtend(mLocalDeviceInfo.getExtend());
										mDeviceInfo.setpDid(mLocalDeviceInfo.getPdid());
										return mDeviceInfo;
									}

									@Override
									public BLRoomInfo selectRoom() {
										return mMyRoomList.get(mSelectPosition);
									}

									@Override
									public void moduleContet(List<ModuleInfo.ModuleContent> contentList) {
										// With no parent id the device stands alone, giving did =
										// own id and sdid = null. With parent "P" and own id "S",
										// the content gets did "P" and sdid "S".
										String did = TextUtils.isEmpty(mDeviceInfo.getpDid()) ? mDeviceInfo.getDid() : mDeviceInfo.getpDid();
										String sub_did = TextUtils.isEmpty(mDeviceInfo.getpDid()) ? null : mDeviceInfo.getDid();
										ModuleInfo.ModuleContent mModuleContent = new ModuleInfo.ModuleContent();
										mModuleContent.setDid(did);
										mModuleContent.setSdid(sub_did);
										contentList.add(mModuleContent);
									}

									@Override
									public void updateFamilyInfo() {
										queryFamilyRoomData();
									}

									@Override
									public void createSuccess(BLModuleInfo mModuleInfo) {
										// The parameter shadows the field, so the module returned
										// to the caller is the newly created one, not the
										// original.
										mRoomInfo = mMyRoomList.get(mSelectPosition);
										mMyRoomAdapter.notifyDataSetChanged(mRoomInfo.getRoomId());
										// Sets the same shared room-refresh flag that a successful
										// save sets.
										BLSettings.MEED_REFRESH_ROOM = true;
										Intent intent = new Intent();
										intent.putExtra("INTENT_MODULE", mModuleInfo);
										setResult(RESULT_OK, intent);
										back();
									}

									// On failure nothing happens and the screen stays open.
									@Override
									public void createFail() {
									}
								});
					}
				});
	}

	/**
	 * Runs only after the server has accepted the move. It writes the new room id into the module
	 * row, and for non-RM modules with followDev 1 it also moves the device's family relation to
	 * that room.
	 */
	private void modifyModeInfo(){
		try {
			mModuleInfo.setRoomId(mRoomInfo.getRoomId());
			BLModuleInfoDao mBLModuleInfoDao = new BLModuleInfoDao(getHelper());
			mBLModuleInfoDao.createOrUpdate(mModuleInfo);
			if(!BLModuleType.isRmModule(mModuleInfo.getType()) && mModuleInfo.getFollowDev() == 1){
				FamilyDeviceRelationDao mFamilyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
				String did = TextUtils.isEmpty(mModuleInfo.getSubDevId()) ? mModuleInfo.getDid() : mModuleInfo.getSubDevId();
				mFamilyDeviceRelationDao.updateDeviceRoom(did, mRoomInfo.getRoomId());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	private class RoomAdapter extends BaseAdapter {

		private BLFamilyInfo mFamilyInfo;
		private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();
		private LayoutInflater mInflater;
		private Context mContext;
		/**
		 * Room id that gets the checkmark; null means no row is checked.
		 */
		private String mSelectRoomId;

		private RoomAdapter(Context context, BLFamilyInfo familyInfo, List<BLRoomInfo> roomList) {
			mFamilyInfo = familyInfo;
			mMyRoomList = roomList;
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		/**
		 * Stores the id before refreshing so that getView draws the checkmark on the matching row.
		 */
		private void notifyDataSetChanged(String roomId) {
			mSelectRoomId = roomId;
			super.notifyDataSetChanged();
		}

		@Override
		public BLRoomInfo getItem(int position) {

			// The add-room row has no room behind it, so getItem returns null for it and getView
			// must not read it.
			if (position == mMyRoomList.size()) {
				return null;
			} else {
				return mMyRoomList.get(position);
			}
		}

		@Override
		public int getCount() {
			// One extra row for the add-room entry when the current user is a family admin;
			// otherwise the count is exactly the number of rooms.
			return mMyRoomList.size() + (AppContents.getUserInfo().isFamilyAdmin(mFamilyInfo) ? 1 : 0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.edit_module_room_item_layout, null);
				holder.roomNameView = (TextView) convertView.findViewById(R.id.room_name_view);
				holder.chooseView = (ImageView) convertView.findViewById(R.id.choose_view);
				holder.devicesCountView = (TextView) convertView.findViewById(R.id.tv_devices_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Recycled rows may still carry the add-room row's colour, so black is set again
			// before each bind.
			holder.roomNameView.setTextColor(mContext.getResources().getColor(R.color.black));
			if (position == mMyRoomList.size()) {
				holder.roomNameView.setText(R.string.str_settings_add_a_room);
				holder.roomNameView.setTextColor(mContext.getResources().getColor(R.color.yellow_family));
				holder.devicesCountView.setVisibility(View.INVISIBLE);
				holder.chooseView.setVisibility(View.INVISIBLE);
			} else {
				holder.roomNameView.setText(getItem(position).getName());
				holder.roomNameView.setTextColor(mContext.getResources().getColor(R.color.black));
				if (mSelectRoomId != null && mSelectRoomId.equals(getItem(position).getRoomId())) {
					holder.chooseView.setVisibility(View.VISIBLE);
					holder.chooseView.setImageResource(R.drawable.icon_list_checkmark);
				} else {
					holder.chooseView.setVisibility(View.INVISIBLE);
				}

				holder.devicesCountView.setVisibility(View.VISIBLE);

				// Picks the text by count: 0 shows the no-device text, 1 the single form, and 2 or
				// more the plural form with the number.
				if (getItem(position).getDeviceAndModuleCount() == 0) {
					holder.devicesCountView.setText(R.string.str_settings_no_device);
				} else if (getItem(position).getDeviceAndModuleCount() == 1) {
					holder.devicesCountView.setText(getString(R.string.str_settings_single_device,
							getItem(position).getDeviceAndModuleCount()));
				} else {
					holder.devicesCountView.setText(mContext.getString(R.string.str_settings_devices, getItem(
							position).getDeviceAndModuleCount()));
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView roomNameView;
			ImageView chooseView;
			TextView devicesCountView;
		}
	}

	/**
	 * Holds the activity only weakly, so a finished screen can be collected while the request is
	 * still running; each step checks that it still exists.
	 */
	private static class SaveTask extends AsyncTask<Void, Void, FamilyEditResult> {

		private final WeakReference<EditModuleRoomActivity> mReference;
		BLProgressDialog progressDialog;

		private SaveTask(EditModuleRoomActivity context) {
			mReference = new WeakReference<EditModuleRoomActivity>(context);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mReference.get() != null) {
				// The dialog is created only if the activity is alive, and onPostExecute dismisses
				// it.
				progressDialog = BLProgressDialog.createDialog(mReference.get(), R.string.saving);
				progressDialog.show();
			}
		}

		@Override
		protected FamilyEditResult doInBackground(Void... params) {

			if (mReference.get() != null) {

				EditModuleRoomActivity mActivity = mReference.get();
				// A timestamp and key must be fetched first. If that fails or returns a non-zero
				// error, null is returned and onPostExecute just dismisses the dialog.
				RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mActivity);
				if (timestampResult != null && timestampResult.getError() == 0) {

					ModifyModuleRoomParam modiFyRoomInfo = new ModifyModuleRoomParam();
					modiFyRoomInfo.setFamilyid(mActivity.mBlFamilyInfo.getFamilyId());
					modiFyRoomInfo.setModuleid(mActivity.mModuleInfo.getModuleId());
					modiFyRoomInfo.setRoomid(mActivity.mRoomInfo.getRoomId());
					modiFyRoomInfo.setUserid(AppContents.getUserInfo().getUserId());
					// Sends the family version the app currently holds; onPostExecute stores the
					// version the server replies with.
					modiFyRoomInfo.setVersion(mActivity.mBlFamilyInfo.getVersion());
					String param = JSON.toJSONString(modiFyRoomInfo);
					// The JSON body is AES-encrypted with the key that came back from the
					// timestamp request.
					byte[] body = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), param);

					// request signature: MD5 over body, salt, timestamp and user id
					UserHeadParam headParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(param + "YOUR_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
					// Session, user and family ids ride in the header next to the timestamp and
					// signature.
					headParam.setLoginsession(AppContents.getUserInfo().getSession());
					headParam.setUserid(AppContents.getUserInfo().getUserId());
					headParam.setFamilyid(mActivity.mBlFamilyInfo.getFamilyId());

					FamilyHttpPostAccesser postAccesser = new FamilyHttpPostAccesser(mActivity);
					// If the accesser reports a family data update, the room list is reloaded from
					// the database.
					postAccesser.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
						@Override
						public void success() {
							mActivity.queryFamilyRoomData();
						}
					});
					// Returns the parsed server reply, which onPostExecute checks on the UI
					// thread.
					return postAccesser.execute(BLApiUrls.Family.MODFIY_MODULE_ROOM(), mActivity.mBlFamilyInfo.getFamilyId(), headParam, body, FamilyEditResult.class);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(FamilyEditResult result) {
			super.onPostExecute(result);
			if (mReference.get() != null) {
				EditModuleRoomActivity mActivity = mReference.get();
				progressDialog.dismiss();
				if (result != null) {

					// Only error 0 commits the change. Any other result leaves the screen open
					// with no local change.
					if (result.getError() == 0) {
						BLSettings.MEED_REFRESH_ROOM = true;
						// Keeps the server's new family version so the next edit request carries
						// it.
						mActivity.mBlFamilyInfo.setVersion(result.getVersion());
						mActivity.mApplication.mBLFamilyManager.updateFamilyInfo(mActivity.getHelper(), mActivity.mBlFamilyInfo);
						// The local module and device rows change only after the server has
						// accepted the move, so the local data stays in step with the server's
						// answer.
						mActivity.modifyModeInfo();
						Intent intent = new Intent();
						intent.putExtra("INTENT_MODULE", mActivity.mModuleInfo);
						mActivity.setResult(RESULT_OK, intent);
						mActivity.back();
					}
				}

			}
		}
	}

}
