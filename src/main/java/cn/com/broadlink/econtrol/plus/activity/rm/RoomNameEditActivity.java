package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyRoomRelation;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.EditRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.EditRoomParam;
import cn.com.broadlink.econtrol.plus.http.data.EditRoomResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.List;

/**
 * Renames an existing room (TYPE_EDIT) or adds a room to a family (TYPE_ADD). With any other
 * INTENT_TYPE, save and cancel do nothing.
 */
public class RoomNameEditActivity extends TitleActivity {

    /**
     * INTENT_TYPE为编辑类型TYPE_EDIT时需传INTENT_ROOM参数;新增模式可传INTENT_POSITION作为顺序排序
     */
    public static final int TYPE_EDIT = 0;
    public static final int TYPE_ADD = 1;

    private InputTextView mRoomNameView;

    private BLFamilyInfo mBlFamilyInfo;
    private BLRoomInfo mBlRoomInfo;

    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.room_name_edit_layout);
        setTitle(R.string.str_appliances_room_name);

        mBlRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        // The family is looked up by INTENT_FAMILY_ID. Every duplicate check and request below
        // uses it, so it must resolve to a family.
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(getIntent().getStringExtra("INTENT_FAMILY_ID"));
        // A missing extra defaults to TYPE_EDIT, and that mode requires INTENT_ROOM.
        mType = getIntent().getIntExtra("INTENT_TYPE", 0);

        findView();
        setListener();
        initView();
    }

    private void findView() {
        mRoomNameView = (InputTextView) findViewById(R.id.module_name_view);
        // Room names are limited to 25 characters.
        mRoomNameView.setMaxLength(25);
    }

    private void setListener() {

        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mType == TYPE_ADD) {
                    addRoom();
                } else if (mType == TYPE_EDIT) {
                    saveRoomName();
                }
            }
        });

        setLeftButtonOnClickListener(R.string.str_common_cancel, -1, 0, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

                if (mType == TYPE_ADD) {
                    back();
                } else if (mType == TYPE_EDIT) {
                    // In edit mode, cancel asks about saving only when the text differs from the
                    // stored name.
                    if (mRoomNameView.getTextString().equals(mBlRoomInfo.getName())) {
                        back();
                        return;
                    }
                    BLAlert.showDilog(RoomNameEditActivity.this, R.string.str_common_hint,
                            R.string.str_appliances_save_the_changes, R.string.str_common_save,
                            R.string.str_common_cancel, new BLDialogOnClickListener() {
                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                    saveRoomName();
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

        // Add mode starts with an empty field.
        if (mType == TYPE_EDIT) {
            mRoomNameView.setText(mBlRoomInfo.getName());
        }

        mRoomNameView.getEditText().setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * 验证房间的名称是否存在
     */
    private boolean existName(String roomName) {
        // Returns true when another room of this family already has the name. The comparison is
        // exact and case-sensitive. In edit mode the room being edited is skipped, so keeping its
        // own name is not a clash. A database error is logged and treated as no clash.
        FamilyRoomRelationDao familyRoomRelationDao;
        try {
            familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            List<BLRoomInfo> array = familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId());
            for (BLRoomInfo roomInfo : array) {

                if (mType == TYPE_EDIT) {

                    if (!mBlRoomInfo.getRoomId().equals(roomInfo.getRoomId())) {
                        if (roomName.equals(roomInfo.getName())) {
                            return true;
                        }
                    }

                } else if (mType == TYPE_ADD) {
                    if (roomName.equals(roomInfo.getName())) {
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    private void saveRoomName() {

        String roomName = mRoomNameView.getTextString();
        if (TextUtils.isEmpty(roomName)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
        } else if (roomName.equals(mBlRoomInfo.getName())) {
            super.back();
        } else if (existName(roomName)) {
            BLCommonUtils.toastShow(this, R.string.str_scene_rename);
        } else {
            SaveRoomTask saveRoomTask = new SaveRoomTask();
            saveRoomTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, roomName);
        }

    }

    private class SaveRoomTask extends AsyncTask<String, Void, EditRoomResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(RoomNameEditActivity.this, null);
            blProgressDialog.setCancelable(false);
            blProgressDialog.show();
        }

        @Override
        protected EditRoomResult doInBackground(String... params) {

            /************ 加密 ************/
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(RoomNameEditActivity.this);
            // Without a valid timestamp nothing is sent, onPostExecute receives null and the
            // screen stays open.
            if (timestamp == null || timestamp.getError() != 0) {
                return null;
            }

            EditRoomParam editRoomParam = new EditRoomParam();
            editRoomParam.setFamilyid(mBlFamilyInfo.getFamilyId());
            // Sends the locally stored family version. On success, the version returned by the
            // server replaces it in onPostExecute.
            editRoomParam.setVersion(mBlFamilyInfo.getVersion());
            editRoomParam.setUserid(AppContents.getUserInfo().getUserId());

            EditRoomInfo editRoomInfo = new EditRoomInfo();
            editRoomInfo.setName(params[0]);
            // A modify request keeps the room's order, id and type, so only the name changes.
            editRoomInfo.setOrder(mBlRoomInfo.getOrderIndex());
            editRoomInfo.setRoomid(mBlRoomInfo.getRoomId());
            editRoomInfo.setType(mBlRoomInfo.getType());
            editRoomInfo.setAction("modify");
            editRoomParam.getManageinfo().add(editRoomInfo);

            String json = JSON.toJSONString(editRoomParam);

            // The timestamp's key encrypts the body. The signature covers the same plain json plus
            // the timestamp and user id, so both must be built from this one string.
            byte[] data = BLEncryptUtils.aesNoPadding(timestamp.getKey(), json);

            UserHeadParam userHeadParam = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestamp.getTimestamp()
                    + AppContents.getUserInfo().getUserId()));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

            FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(RoomNameEditActivity.this);
            // On success the room is read back from the local database. If the room is no longer
            // in the family, the screen closes.
            familyHttpPostAccesser.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                @Override
                public void success() {
                    updateRoom();
                }
            });

            EditRoomResult result = familyHttpPostAccesser.execute(BLApiUrls.Family.EDIT_ROOM_LIST(),
                    mBlFamilyInfo.getFamilyId(), userHeadParam, data, EditRoomResult.class);

            return result;
        }

        @Override
        protected void onPostExecute(EditRoomResult result) {
            super.onPostExecute(result);

            if (null != result && result.getError() == 0) {
                // The room refresh flag is set only when this family is the one shown on the home
                // page.
                if (mBlFamilyInfo.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())) {
                    BLSettings.MEED_REFRESH_ROOM = true;
                }
                // 更新家庭版本号
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                // The local name is written only after the server has accepted the change.
                updateRoomInfo();
                back();
            }

            blProgressDialog.dismiss();
        }

    }

    /**
     * Replaces mBlRoomInfo with the stored row that has the same room id and shows its name. If no
     * such row exists in the family, the screen closes. SQL errors are only logged.
     */
    private void updateRoom() {
        FamilyRoomRelationDao familyRoomRelationDao;
        try {
            familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            List<BLRoomInfo> array = familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId());
            for (BLRoomInfo roomInfo : array) {
                if (roomInfo.getRoomId().equals(mBlRoomInfo.getRoomId())) {
                    mBlRoomInfo = roomInfo;
                    mRoomNameView.setText(mBlRoomInfo.getName());
                    return;
                }
            }
            back();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新本地的房间数据
     */
    private void updateRoomInfo() {
        try {
            BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(getHelper());
            // The name comes from the input field, not from the value sent in the request.
            mBlRoomInfo.setName(mRoomNameView.getTextString());
            blRoomInfoDao.createOrUpdate(mBlRoomInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void addRoom() {

        String roomName = mRoomNameView.getTextString();
        // Unlike rename, adding has no unchanged-name shortcut.
        if (TextUtils.isEmpty(roomName)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
        } else if (existName(roomName)) {
            BLCommonUtils.toastShow(this, R.string.str_scene_rename);
        } else {
            AddRoomTask addRoomTask = new AddRoomTask();
            addRoomTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, roomName);
        }

    }

    private class AddRoomTask extends AsyncTask<String, Void, EditRoomResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(RoomNameEditActivity.this, null);
            blProgressDialog.setCancelable(false);
            blProgressDialog.show();
        }

        @Override
        protected EditRoomResult doInBackground(String... params) {

            /************ 加密 ************/
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(RoomNameEditActivity.this);
            if (timestamp == null || timestamp.getError() != 0) {
                return null;
            }

            EditRoomParam editRoomParam = new EditRoomParam();
            editRoomParam.setFamilyid(mBlFamilyInfo.getFamilyId());
            editRoomParam.setVersion(mBlFamilyInfo.getVersion());
            editRoomParam.setUserid(AppContents.getUserInfo().getUserId());

            EditRoomInfo editRoomInfo = new EditRoomInfo();
            editRoomInfo.setName(params[0]);
            // New rooms are sent with type 0 and the order taken from INTENT_POSITION, which
            // defaults to 0.
            editRoomInfo.setType(0);
            editRoomInfo.setOrder(getIntent().getIntExtra("INTENT_POSITION", 0));
            editRoomInfo.setAction("add");
            editRoomParam.getManageinfo().add(editRoomInfo);

            String json = JSON.toJSONString(editRoomParam);

            byte[] data = BLEncryptUtils.aesNoPadding(timestamp.getKey(), json);

            UserHeadParam userHeadParam = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestamp.getTimestamp()
                    + AppContents.getUserInfo().getUserId()));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

            FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(RoomNameEditActivity.this);

            // Unlike the rename request, no success listener is set here. Local rows are written
            // in onPostExecute from the server's reply.
            EditRoomResult result = familyHttpPostAccesser.execute(BLApiUrls.Family.EDIT_ROOM_LIST(),
                        mBlFamilyInfo.getFamilyId(), userHeadParam, data, EditRoomResult.class);

            return result;
        }

        @Override
        protected void onPostExecute(EditRoomResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();

            if (null != result && result.getError() == 0) {
                if (mBlFamilyInfo.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())) {
                    BLSettings.MEED_REFRESH_ROOM = true;
                }
                // 更新家庭版本号
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                updateRoomInfo(result.getAddroom());
                Intent intent = new Intent();

                // INTENT_ID carries the first returned room id. It is left out when the reply
                // lists no rooms, but the result is still RESULT_OK.
                if (result.getAddroom() != null && result.getAddroom().size() > 0) {
                    intent.putExtra("INTENT_ID", result.getAddroom().get(0).getRoomid());
                }
                setResult(RESULT_OK, intent);
                back();
            }
        }

    }

    /**
     * 更新本地房间数据
     */
    private void updateRoomInfo(List<EditRoomInfo> arrayList) {
        // A null list means there is nothing to store. Each returned room is inserted only if its
        // row does not already exist, then linked to this family with createOrUpdate.
        if (arrayList == null)
            return;

        try {
            BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(getHelper());
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            for (int i = 0; i < arrayList.size(); i++) {
                BLRoomInfo blRoomInfo = new BLRoomInfo();
                blRoomInfo.setName(arrayList.get(i).getName());
                blRoomInfo.setOrderIndex(arrayList.get(i).getOrder());
                blRoomInfo.setRoomId(arrayList.get(i).getRoomid());
                blRoomInfo.setType(arrayList.get(i).getType());
                blRoomInfoDao.createIfNotExists(blRoomInfo);

                FamilyRoomRelation familyRoomRelation = new FamilyRoomRelation();
                familyRoomRelation.setFamilyId(mBlFamilyInfo.getFamilyId());
                familyRoomRelation.setRoomInfo(blRoomInfo);
                familyRoomRelationDao.createOrUpdate(familyRoomRelation);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
