/*
 * Lets the user name a new room in a family or rename an existing one, checking the name locally
 * before sending the change to the server. onCreate reads the room, family and mode from the
 * launching Intent. The Save button routes by mode to addRoom or saveRoomName, which validate the
 * name and then start an AsyncTask. Each task fetches a timestamp and key, turns a one-entry
 * manage list into JSON with fastjson, AES-encrypts it, signs it with an MD5 digest and posts it.
 * On success the family version and the local database are updated and the screen closes.
 * mBlRoomInfo and mBlFamilyInfo are shared by the UI callbacks, both tasks and the database
 * helpers.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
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
import java.util.Iterator;
import java.util.List;

public class RoomNameEditActivity extends TitleActivity {

    /**
     * Set from the INTENT_TYPE extra and defaults to TYPE_EDIT when the extra is absent; any value
     * other than the two constants makes both Save and Cancel do nothing.
     */
    private int           mType;

    public static final int TYPE_ADD = 1;
    public static final int TYPE_EDIT = 0;

    /**
     * Room being renamed. In add mode it holds whatever the INTENT_ROOM extra carries, possibly
     * null, and the add path never reads it.
     */
    private BLRoomInfo mBlRoomInfo;
    /**
     * Its version goes into every request and is replaced by the version the server returns after
     * a successful change.
     */
    private BLFamilyInfo      mBlFamilyInfo;

    private InputTextView     mRoomNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.room_name_edit_layout);
        setTitle(R.string.str_appliances_room_name);

        mBlRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        // The family manager resolves the id passed as INTENT_FAMILY_ID to stored family info.
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(getIntent().getStringExtra("INTENT_FAMILY_ID"));
        mType = getIntent().getIntExtra("INTENT_TYPE", TYPE_EDIT);

        findView();
        setListener();
        initView();
    }

    private void findView() {
        mRoomNameView = (InputTextView) findViewById(R.id.module_name_view);

        // initView runs after this and sets the limit to 50, which is the value that stays in
        // effect.
        mRoomNameView.setMaxLength(25);
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Save dispatches on the mode read in onCreate; both targets validate the name
                // before any request is made.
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
                    // In edit mode, cancelling with an unchanged name closes at once; otherwise a
                    // dialog offers to save, which re-runs saveRoomName's checks, or to discard
                    // and go back.
                    if(mRoomNameView.getTextString().equals(mBlRoomInfo.getName())){
                        back();
                    } else {
                        BLAlert.showDilog(RoomNameEditActivity.this, R.string.str_common_hint, R.string.str_appliances_save_the_changes, R.string.str_common_save, R.string.str_common_cancel, new BLDialogOnClickListener(){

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
            }
        });
    }

    /**
     * Init the data
     */
    private void initView() {
        if (mType == TYPE_EDIT) {
            // Only edit mode pre-fills the current name; add mode starts with an empty field.
            mRoomNameView.setText(mBlRoomInfo.getName());
        }
        mRoomNameView.getEditText().setTextColor(getResources().getColor(R.color.black));
        mRoomNameView.setMaxLength(50);
    }

    /**
     * Returns true when another room of the same family already has exactly this name, compared
     * case-sensitively with String.equals. Example: the family has "Kitchen" and "Bedroom";
     * renaming Bedroom to "Kitchen" returns true, while renaming it to "Bedroom" skips itself by
     * id and returns false. On SQLException the trace is printed and false is returned, so the
     * name counts as free.
     */
    private boolean existName(String name) {
        boolean isExist = false;
        try {
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            List<BLRoomInfo> roomList = familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId());
            for (BLRoomInfo roomInfo : roomList) {
                if (mType == TYPE_EDIT) {
                    if (mBlRoomInfo.getRoomId().equals(roomInfo.getRoomId())) {
                        continue; // Ignore is the same room
                    }

                    if (name.equals(roomInfo.getName())) {
                        isExist = true;
                        break;
                    }
                } else if (mType == TYPE_ADD) {
                    if (name.equals(roomInfo.getName())) {
                        isExist = true;
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return isExist;
    }

    /**
     * Checks run in this order: an empty name shows a hint, an unchanged name closes the screen
     * with no request, and a duplicate name shows a rename hint. Only a new, unique name starts
     * SaveRoomTask, passed as its single parameter.
     */
    private void saveRoomName() {
        String name = mRoomNameView.getTextString();
        if (TextUtils.isEmpty(name)) {
            BLCommonUtils.toastShow(RoomNameEditActivity.this, R.string.str_settings_enter_place_name);
        } else if (name.equals(mBlRoomInfo.getName())) {
            super.back();
        } else if (existName(name)) {
            BLCommonUtils.toastShow(RoomNameEditActivity.this, R.string.str_scene_rename);
        } else {
            new SaveRoomTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, name);
        }
    }

    /**
     * Sends a "modify" request for the current room. A non-cancelable progress dialog blocks input
     * while it runs on FULL_TASK_EXECUTOR.
     */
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
            // 提交房间信息修改
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(RoomNameEditActivity.this);
            EditRoomResult editRoomResult = null;
            // The timestamp result supplies both the AES key and the timestamp used in the digest,
            // so when it is null or reports an error, nothing is sent and null is returned.
            if (timestampResult != null && timestampResult.getError() == 0) {
                EditRoomParam editRoomParam = new EditRoomParam();
                editRoomParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                editRoomParam.setVersion(mBlFamilyInfo.getVersion());
                editRoomParam.setUserid(AppContents.getUserInfo().getUserId());

                EditRoomInfo editRoomInfo = new EditRoomInfo();
                editRoomInfo.setName(params[0]);
                // Order, id and type are copied from the existing room, so the request changes
                // only the name.
                editRoomInfo.setOrder(mBlRoomInfo.getOrderIndex());
                editRoomInfo.setRoomid(mBlRoomInfo.getRoomId());
                editRoomInfo.setType(mBlRoomInfo.getType());
                editRoomInfo.setAction("modify");

                editRoomParam.getManageinfo().add(editRoomInfo);

                // The same JSON string is used twice: encrypted as the body and as plain input to
                // the digest.
                String postData = com.alibaba.fastjson.JSON.toJSONString(editRoomParam);
                byte[] encrypt = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), postData);

                StringBuffer digestData = new StringBuffer();
                // The digest is the MD5 of the JSON, a fixed salt, the timestamp and the user id,
                // joined in that order; the same timestamp is also placed in the header.
                digestData.append(postData).append("YOUR_DIGEST_SALT").append(timestampResult.getTimestamp()).append(AppContents.getUserInfo().getUserId());
                String digest = BLEncryptUtils.MD5String(digestData.toString());

                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), digest);
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser baseHttpPostAccesser = new FamilyHttpPostAccesser(RoomNameEditActivity.this);
                // The success callback reloads this room from the database through updateRoom; it
                // is registered before execute is called.
                baseHttpPostAccesser.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                    // reload the room from db
                    @Override
                    public void success() {
                        updateRoom();
                    }
                });

                // The encrypted body and signed header are posted to the edit-room URL for this
                // family and parsed into an EditRoomResult.
                editRoomResult = baseHttpPostAccesser.execute(BLApiUrls.Family.EDIT_ROOM_LIST(), mBlFamilyInfo.getFamilyId(), baseHeadParam, encrypt, EditRoomResult.class);
            }
            return editRoomResult;
        }

        @Override
        protected void onPostExecute(EditRoomResult result) {
            super.onPostExecute(result);

            if (result != null && result.getError() == 0) {
                // The shared MEED_REFRESH_ROOM flag is set only when the changed family is the one
                // held by HomePageActivity.
                if (mBlFamilyInfo.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())) {
                    BLSettings.MEED_REFRESH_ROOM = true;
                }
                // The server's new version is stored locally so that the next request sends it.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                // Writes the name from the input field into mBlRoomInfo and the database before
                // closing.
                updateRoomInfo();
                back();
            }
            // Runs on both success and failure; on failure the screen stays open so the user can
            // retry.
            blProgressDialog.dismiss();
        }
    }

    /**
     * Looks up the family's stored rooms for one with the same id, replaces mBlRoomInfo with it
     * and shows its name. If no room with that id remains, the screen closes. On SQLException the
     * trace is printed and the screen is left as it is.
     */
    private void updateRoom() {
        try {
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            List<BLRoomInfo> roomList = familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId());
            for (BLRoomInfo roomInfo : roomList) {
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
     * The name comes from the input field, not from the server reply; createOrUpdate inserts the
     * row when its id is not yet stored.
     */
    private void updateRoomInfo() {
        try {
            BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(getHelper());
            mBlRoomInfo.setName(mRoomNameView.getTextString());
            blRoomInfoDao.createOrUpdate(mBlRoomInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same checks as saveRoomName except the unchanged-name case, which does not apply to a new
     * room.
     */
    private void addRoom() {
        String name = mRoomNameView.getTextString();
        if (TextUtils.isEmpty(name)) {
            BLCommonUtils.toastShow(RoomNameEditActivity.this, R.string.str_settings_enter_place_name);
        } else if (existName(name)) {
            BLCommonUtils.toastShow(RoomNameEditActivity.this, R.string.str_scene_rename);
        } else {
            new AddRoomTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, name);
        }
    }

    /**
     * Differs from SaveRoomTask in its entry: no room id, type 0, order from the INTENT_POSITION
     * extra, action "add". It also registers no success callback; the new id comes from the
     * server's addroom list.
     */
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
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(RoomNameEditActivity.this);
            EditRoomResult result = null;
            if (timestampResult != null && timestampResult.getError() == 0) {

                EditRoomParam editRoomParam = new EditRoomParam();
                editRoomParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                editRoomParam.setVersion(mBlFamilyInfo.getVersion());
                editRoomParam.setUserid(AppContents.getUserInfo().getUserId());

                EditRoomInfo editRoomInfo = new EditRoomInfo();
                editRoomInfo.setName(params[0]);
                editRoomInfo.setType(0);
                // INTENT_POSITION defaults to 0 when the caller does not supply it.
                editRoomInfo.setOrder(getIntent().getIntExtra("INTENT_POSITION", 0));
                editRoomInfo.setAction("add");

                editRoomParam.getManageinfo().add(editRoomInfo);

                String postData = com.alibaba.fastjson.JSON.toJSONString(editRoomParam);
                byte[] encrypt = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), postData);
                StringBuffer digestData = new StringBuffer();
                digestData.append(postData).append("YOUR_DIGEST_SALT").append(timestampResult.getTimestamp()).append(AppContents.getUserInfo().getUserId());
                String digest = BLEncryptUtils.MD5String(digestData.toString());

                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), digest);
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser baseHttpPostAccesser = new FamilyHttpPostAccesser(RoomNameEditActivity.this);
                result = baseHttpPostAccesser.execute(BLApiUrls.Family.EDIT_ROOM_LIST(), mBlFamilyInfo.getFamilyId(), baseHeadParam, encrypt, EditRoomResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(EditRoomResult result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the result is checked, so on failure the user stays
            // on this screen with the typed name.
            blProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                if (mBlFamilyInfo.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())) {
                    BLSettings.MEED_REFRESH_ROOM = true;
                }
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                // Stores each room the server reports as added and links it to this family.
                updateRoomInfo(result.getAddroom());
                Intent intent = new Intent();
                // Only the first added room's id goes back to the caller as INTENT_ID. With an
                // empty list the result is still RESULT_OK but carries no id.
                if (result.getAddroom().size() > 0) {
                    intent.putExtra("INTENT_ID", result.getAddroom().get(0).getRoomid());
                }
                setResult(RESULT_OK, intent);
                back();
            }
        }
    }

    /**
     * For each server entry it builds a BLRoomInfo from the name, order, id and type and inserts
     * it only if not already stored. It then links the room to this family with createOrUpdate on
     * the relation. A null list does nothing. An SQLException stops the loop, so entries after the
     * failing one are not written.
     */
    private void updateRoomInfo(List<EditRoomInfo> addList) {
        if (addList != null) {
            try {
                BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(getHelper());
                FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
                for (int i = 0; i < addList.size(); i++) {

                    BLRoomInfo roomInfo = new BLRoomInfo();

                    roomInfo.setName(addList.get(i).getName());
                    roomInfo.setOrderIndex(addList.get(i).getOrder());
                    roomInfo.setRoomId(addList.get(i).getRoomid());
                    roomInfo.setType(addList.get(i).getType());
                    blRoomInfoDao.createIfNotExists(roomInfo);

                    FamilyRoomRelation familyRoomRelation = new FamilyRoomRelation();
                    familyRoomRelation.setFamilyId(mBlFamilyInfo.getFamilyId());
                    familyRoomRelation.setRoomInfo(roomInfo);
                    familyRoomRelationDao.createOrUpdate(familyRoomRelation);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
