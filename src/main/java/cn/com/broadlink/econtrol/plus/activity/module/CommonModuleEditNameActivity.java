/*
 * Lets the user rename a module and saves the new name to the cloud, then to the local database.
 * The module arrives as the serializable "INTENT_MODEL" extra. Save, and the save choice in the
 * cancel dialog, both run saveName(), which checks the name and starts EditModuleTask. The task
 * sends an edited copy of the module to the cloud off the main thread. On success it writes the
 * name into the activity's module, stores it, updates the family version and returns the module to
 * the caller as "INTENT_MODEL".
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.service.PicHttpMethod;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

public class CommonModuleEditNameActivity extends TitleActivity {

	/**
	 * The module being renamed; the task's success callback may replace it with a fresh database
	 * row before onPostExecute writes the new name into it and sends it back.
	 */
	private BLModuleInfo		mModuleInfo;

	private InputTextView		mITVName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_module_edit_name_layout);
		this.setTitle(R.string.str_product_name);
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		findView();
		setListener();
		initView();
	}

	private void findView() {
		mITVName = (InputTextView) findViewById(R.id.itv_name);
	}

	private void setListener() {
		setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				saveName();
			}
		});
		// 返回
		setLeftButtonOnClickListener(R.string.str_common_cancel, -1, 0, new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// An unchanged name leaves at once; a changed one asks whether to save first, and
				// saving there goes through the same checks as the Save button.
				if (mITVName.getTextString().equals(mModuleInfo.getName())) {
					back();
				} else {
					BLAlert.showDilog(CommonModuleEditNameActivity.this,
							R.string.str_common_hint,
							R.string.str_appliances_save_the_changes,
							R.string.str_common_save,
							R.string.str_common_cancel,
							new BLDialogOnClickListener() {

								@Override
								public void onPositiveClick() {
									super.onPositiveClick();
									saveName();
								}

								@Override
								public void onNegativeClick() {
									super.onNegativeClick();
									back();
								}

							});
				}
			}
		});

	}

	private void initView() {
		mITVName.setText(mModuleInfo.getName());
		mITVName.getEditText().setTextColor(getResources().getColor(R.color.black));
		// Names are capped at 25 characters in the input itself, so checkInput never sees longer
		// text.
		mITVName.setMaxLength(25);
	}

	private void saveName() {
		String name = mITVName.getTextString();
		// An unchanged name makes no network request and just closes the screen.
		if (name.equals(mModuleInfo.getName())) {
			back();
		} else if (checkInput(name)) {
			new EditModuleTask(this, mModuleInfo).execute(mITVName.getTextString());
		}
	}

	private boolean checkInput(String name) {
		// The text is not trimmed, so a name of only spaces passes this check.
		if (name.equals("")) {
			Toast.makeText(this, R.string.err_null_name, Toast.LENGTH_SHORT).show();
			return false;
		}
		// Duplicates are looked up only among modules in this module's room.
		if (BLModuleUtils.nameExist(getHelper(), mModuleInfo.getRoomId(), name)) {
			Toast.makeText(this, R.string.str_device_add_duplicate_name_hint, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Holds the activity weakly so a closed screen is not kept alive by the request; each callback
	 * checks the reference before using it.
	 */
	private static class EditModuleTask extends AsyncTask<String, Void, FamilyEditResult> {

		private final WeakReference<CommonModuleEditNameActivity>	mReference;

		private BLProgressDialog		progressDialog;

		/**
		 * A copy of the module with all fields set, so the new name goes to the cloud while the
		 * activity's module keeps the old one until the save succeeds.
		 */
		private BLModuleInfo			moduleInfoTmp;

		private BLFamilyInfo			mBlFamilyInfo;

		private EditModuleTask(CommonModuleEditNameActivity reference, BLModuleInfo mode_info) {
			mReference = new WeakReference<CommonModuleEditNameActivity>(reference);
			progressDialog = BLProgressDialog.createDialog(mReference.get(), R.string.saving);
			// The family is read from HomePageActivity's static field once, when the task is
			// built; its version is updated after a successful save.
			mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
			
			moduleInfoTmp = new BLModuleInfo();
			moduleInfoTmp.setName(mode_info.getName());
			moduleInfoTmp.setRoomId(mode_info.getRoomId());
			moduleInfoTmp.setIconPath(mode_info.getIconPath());
			moduleInfoTmp.setDid(mode_info.getDid());
			moduleInfoTmp.setFamilyId(mode_info.getFamilyId());
			moduleInfoTmp.setFlag(mode_info.getFlag());
			moduleInfoTmp.setFollowDev(mode_info.getFollowDev());
			moduleInfoTmp.setModuleId(mode_info.getModuleId());
			moduleInfoTmp.setOrderIndex(mode_info.getOrderIndex());
			moduleInfoTmp.setSceneType(mode_info.getSceneType());
			moduleInfoTmp.setSubDevId(mode_info.getSubDevId());
			moduleInfoTmp.setType(mode_info.getType());
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mReference.get() != null) {
				progressDialog.show();
			}

		}

		@Override
		protected FamilyEditResult doInBackground(String... params) {
			// A null name leaves the copy with the old name.
			if (params[0] != null) {
				moduleInfoTmp.setName(params[0]);
			}
			if (mReference.get() != null) {
				return PicHttpMethod.updateModuleInfoCloud(mReference.get(), mBlFamilyInfo, moduleInfoTmp,
						new FamilyDataUpdateSingleTask.OnLoadListener() {
							@Override
							public void success() {
								try {
									// Re-reads the module by id; if it is no longer in the local
									// database, the user is sent to the home page for this family
									// and this screen closes.
									BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(mReference.get().getHelper());
									BLModuleInfo moduleInfo = moduleInfoDao.queryForId(mReference.get().mModuleInfo.getModuleId());
									if (moduleInfo == null) {
										Intent intent = new Intent(mReference.get(), HomePageActivity.class);
										intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
										mReference.get().startActivity(intent);
										mReference.get().back();
									} else {
										mReference.get().mModuleInfo = moduleInfo;
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
						});
			}
			else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(FamilyEditResult result) {
			super.onPostExecute(result);
			if (mReference.get() != null) {
				CommonModuleEditNameActivity activity = mReference.get();
				progressDialog.dismiss();
				// A null result means the request was not made or returned nothing and is reported
				// as a network error; a non-zero error code shows the server's message.
				if (result == null) {
					BLCommonUtils.toastShow(activity, R.string.str_err_network);

				} else if (result.getError() != 0) {
					BLCommonUtils.toastShow(activity, result.getMsg());
				} else {
					try {
						BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(activity.getHelper());
						if (activity.mITVName.getTextString() != null) {
							// The name is taken from the input again, not from the copy, and
							// written into the activity's module before it is stored.
							activity.mModuleInfo.setName(activity.mITVName.getTextString());
						}
						moduleInfoDao.createOrUpdate(activity.mModuleInfo);
						// Storing the server's new family version alongside the family info keeps
						// the local copy in step with the cloud.
						mBlFamilyInfo.setVersion(result.getVersion());
						activity.mApplication.mBLFamilyManager.updateFamilyInfo(activity.getHelper(), mBlFamilyInfo);
						// Tells other screens that room data changed and must be reloaded.
						BLSettings.MEED_REFRESH_ROOM = true;
						Intent data = new Intent();
						data.putExtra("INTENT_MODEL", activity.mModuleInfo);
						activity.setResult(Activity.RESULT_OK, data);
						activity.back();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
