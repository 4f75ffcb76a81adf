/*
 * Shows one family's rooms as a drag-sortable list. A family admin can open a room for renaming,
 * add a room, or enter an edit mode to reorder and delete rooms. queryFamilyRoomData fills
 * mMyRoomList from the local DAOs, and RoomAdapter reads that same list directly. Drops and staged
 * deletes change the list in place. While mInEdit is true, changes only build up in mMyRoomList
 * and mRemoveList. EditRoomTask sends one request with all deletions and every remaining room's
 * order. Only on a zero error code does it write the local database and call existEdit, which
 * reloads from the database.
 */
package cn.com.broadlink.econtrol.plus.activity;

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
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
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
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.mobeta.android.dslv.DragSortListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FamilyRoomListActivity extends TitleActivity {
    /**
     * Rooms currently shown, in display order. Adapter rows index straight into this list, and on
     * save its order becomes each room's stored order.
     */
    private List<BLRoomInfo> mMyRoomList        = new ArrayList<BLRoomInfo>();
    /**
     * Rooms deleted during the current edit session. The list is cleared on entering edit mode and
     * sent with action "del" on save.
     */
    private List<BLRoomInfo> mRemoveList        = new ArrayList<BLRoomInfo>();

    private DragSortListView mMyRoomGridView;
    private TextView         mMyRoomTView;

    private BLFamilyInfo     mBlFamilyInfo;
    /**
     * mInEdit switches the adapter between browse rows and edit rows. In browse mode admins also
     * get an extra add row; edit rows show drag and delete handles. mHaveEdit records whether a
     * drop or delete happened, so Cancel knows whether to ask before discarding.
     */
    private boolean          mInEdit            = false;
    private boolean          mHaveEdit          = false;

    private RoomAdapter      mMyRoomAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.family_room_list_layout);
        setTitle(R.string.str_settings_place_room);
        setBackWhiteVisible();
        // getIntentData
        String familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        // Every later step reads mBlFamilyInfo, so this lookup must run before the view setup
        // below.
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        // The order matters. setListener and initView use the views found here, and the adapter
        // built in initView must exist before onResume calls notifyDataSetChanged.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mMyRoomTView = (TextView) findViewById(R.id.my_room_view);
        mMyRoomGridView = (DragSortListView) findViewById(R.id.room_listview);
    }

    private void setListener() {
        // Only family admins get this button, and it toggles. The first press enters edit mode; a
        // press while editing saves through EditRoomTask.
        if (AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo)) {
            setRightButtonOnClickListener(R.string.str_common_edit, -1, new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    if (mInEdit) {
                        new EditRoomTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    } else {
                        intoEdit();
                    }
                }
            });
        }

        mMyRoomGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the list size is the trailing add row, which the adapter
                // shows only to admins outside edit mode. It opens the editor in create mode (type
                // 1) with the next position. With 3 rooms, rows 0–2 are rooms and row 3 adds one.
                if (!mInEdit && position == mMyRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(FamilyRoomListActivity.this, RoomNameEditActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    intent.putExtra("INTENT_TYPE", 1);
                    intent.putExtra("INTENT_POSITION", mMyRoomList.size());
                    startActivity(intent);
                } else if (!mInEdit && AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo)) {
                    Intent intent = new Intent();
                    intent.setClass(FamilyRoomListActivity.this, RoomNameEditActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    intent.putExtra("INTENT_ROOM", mMyRoomList.get(position));
                    startActivity(intent);
                }
            }
        });

        mMyRoomGridView.setDropListener(new DragSortListView.DropListener(){

            @Override
            public void drop(int from, int to) {
                // Moves the room inside mMyRoomList so the list matches the dragged order. For
                // example, a drop from 0 to 2 on [A,B,C] removes A to give [B,C], then inserts at
                // 2 to give [B,C,A]. The new order is only stored on save.
                if (from != to) {
                    BLRoomInfo item = mMyRoomList.get(from);
                    mMyRoomList.remove(item);
                    mMyRoomList.add(to, item);
                    mMyRoomAdapter.notifyDataSetChanged();
                    // Keeps DragSortListView's checked-item state in step with the moved row.
                    mMyRoomGridView.moveCheckState(from, to);
                    mHaveEdit = true;
                }
            }
        });
    }

    /**
     * Redrawing with mInEdit set hides the add row and shows drag and delete handles. The removal
     * list starts empty for this session. The right button becomes Save and the left button
     * becomes Cancel.
     */
    private void intoEdit() {
        mInEdit = true;
        mMyRoomAdapter.notifyDataSetChanged();
        mRemoveList.clear();
        setRightButtonText(R.string.str_common_save);
        setLeftButtonOnClickListener(R.string.str_common_cancel, -1, 0, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Cancel with unsaved changes offers two choices: save, which runs the same
                // EditRoomTask, or discard. Without changes it just leaves edit mode.
                if (mHaveEdit) {
                    BLAlert.showDilog(FamilyRoomListActivity.this, R.string.str_common_hint,
                            R.string.str_appliances_save_the_changes, R.string.str_common_save,
                            R.string.str_common_do_not_save, new BLDialogOnClickListener() {

                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                    new EditRoomTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                                }

                                @Override
                                public void onNegativeClick() {
                                    super.onNegativeClick();
                                    existEdit();
                                }
                            });
                } else {
                    existEdit();
                }
            }
        });
    }

    /**
     * Leaves edit mode and restores the back button. Reloading from the database drops any unsaved
     * reorder or delete, because those existed only in mMyRoomList.
     */
    private void existEdit() {
        mHaveEdit = false;
        mInEdit = false;
        setRightButtonText(R.string.str_common_edit);
        setLeftButtonOnClickListener("", -1,
                getResources().getDrawable(R.drawable.btn_back_white), new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        back();
                    }
                });
        queryFamilyRoomData();
        mMyRoomAdapter.notifyDataSetChanged();
    }
    
    /**
     * Holds the result of the last check in deleteRoom as a field, so the dialog callback below
     * can read it after deleteRoom returns.
     */
    boolean isEmpty = true;
    private void deleteRoom(final BLRoomInfo blRoomInfo) {
        // Starts as true, so a room with an empty id skips both queries and counts as empty. If a
        // query throws, the value it held before the throw stays.
        isEmpty = true;
        try {
            if (!TextUtils.isEmpty(blRoomInfo.getRoomId())) {
                FamilyDeviceRelationDao relationDao = new FamilyDeviceRelationDao(getHelper());
                // A room counts as empty only if it has no device relations and also no modules in
                // this family. The module query runs only when the device check passes.
                isEmpty = relationDao.queryDeviceListByRoomId(blRoomInfo.getRoomId()).isEmpty();
                if (isEmpty) {
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                    isEmpty = blModuleInfoDao.queryModuleListByFamilyId(mBlFamilyInfo.getFamilyId(), blRoomInfo.getRoomId()).isEmpty();
                }
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        
        String message = "";
        if (isEmpty) {
            message = getString(R.string.str_settings_place_confirm_delete_room);
        } else {
            message = getString(R.string.str_settings_place_cannot_delete_room_with_devices);
        }
        // For an empty room the dialog offers Delete and Cancel. Otherwise it passes no positive
        // label and uses the OK text for the other button, so nothing gets deleted.
        BLAlert.showDilog(FamilyRoomListActivity.this, getString(R.string.str_settings_place_delete_room),
                message, isEmpty ? getString(R.string.str_common_delete) : null, isEmpty ? getString(R.string.str_common_cancel) : getString(R.string.str_common_sure),
                new BLDialogOnClickListener() {
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // The delete is only staged: the room leaves the visible list and joins
                        // mRemoveList. The database and server change only when EditRoomTask
                        // succeeds.
                        if (isEmpty) {
                            mMyRoomList.remove(blRoomInfo);
                            mRemoveList.add(blRoomInfo);
                            mMyRoomAdapter.notifyDataSetChanged();
                            mHaveEdit = true;
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading while editing would overwrite staged reorders and deletes. So the refresh on
        // return, for example from RoomNameEditActivity, happens only outside edit mode.
        if (!mInEdit) {
            queryFamilyRoomData();
            mMyRoomAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refills mMyRoomList in place from the family's room relations, then stores on each room the
     * size of its device/module list. On SQLException the list may be left cleared or only partly
     * counted.
     */
    private void queryFamilyRoomData() {
        try {
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            mMyRoomList.clear();
            mMyRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
            
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            for (BLRoomInfo roomInfo : mMyRoomList) {
                int count = blModuleInfoDao.queryDevModuleListByFamilyId(mBlFamilyInfo.getFamilyId(), roomInfo.getRoomId()).size();
                roomInfo.setDeviceAndModuleCount(count);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        mMyRoomTView.setText(this.getString(R.string.str_settings_room_of_host, mBlFamilyInfo.getName()));

        mMyRoomAdapter = new RoomAdapter(this);
        mMyRoomGridView.setAdapter(mMyRoomAdapter);
    }

    /**
     * Shows mMyRoomList plus an optional add row, and reads the activity's edit flag and admin
     * check each time it binds a row.
     */
    private class RoomAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public RoomAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count is the number of rooms, plus one add row only for admins outside edit
            // mode. For 4 rooms, a browsing admin sees 5 rows; in edit mode or as a non-admin, 4.
            return mMyRoomList.size() + ((mInEdit || !AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo)) ? 0 : 1);
        }

        @Override
        public BLRoomInfo getItem(int position) {
            return mMyRoomList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Inflates and caches child views once per row view, then reuses them through the tag
            // when the list recycles rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.my_room_edit_item_layout, null);
                viewHolder.roomNameView = (TextView) convertView.findViewById(R.id.room_name_view);
                viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.delete_view);
                viewHolder.moveView = (ImageView) convertView.findViewById(R.id.drag_handle);
                viewHolder.infoView = (ImageView) convertView.findViewById(R.id.info_view);
                viewHolder.roomDevicesCount = (TextView) convertView.findViewById(R.id.room_device_count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // 是否显示移动图标
            viewHolder.infoView.setVisibility(mInEdit ? View.GONE : View.VISIBLE);
            viewHolder.moveView.setVisibility(mInEdit ? View.VISIBLE : View.GONE);
            viewHolder.deleteView.setVisibility(mInEdit ? View.VISIBLE : View.GONE);
            // Sets the final visibility of the info icon: shown only to admins, outside edit mode,
            // and never on the add row.
            viewHolder.infoView.setVisibility(!mInEdit && position != mMyRoomList.size() && AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo) ? View.VISIBLE : View.GONE);
            // The listener is set again on every bind, so a recycled row deletes the room at its
            // current position.
            viewHolder.deleteView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    deleteRoom(getItem(position));
                }
            });

            // With one room or none left the delete handle is disabled, so the last room cannot be
            // staged for deletion.
            if (mMyRoomList.size() <= 1) {
                viewHolder.deleteView.setEnabled(false);
            } else {
                viewHolder.deleteView.setEnabled(true);
            }

            // The add row shows a prompt in the family colour with an empty count. Room rows show
            // the name and a count text picked by whether the count is 0, 1 or more.
            if (position == mMyRoomList.size()) {
                viewHolder.roomNameView.setText(R.string.str_settings_add_a_room);
                viewHolder.roomNameView.setTextColor(getResources().getColor(R.color.yellow_family));
                viewHolder.roomDevicesCount.setText("");
            } else {
                viewHolder.roomNameView.setText(getItem(position).getName());
                viewHolder.roomNameView.setTextColor(getResources().getColor(R.color.black));
                if (getItem(position).getDeviceAndModuleCount() == 0) {
                    viewHolder.roomDevicesCount.setText(R.string.str_settings_no_device);
                } else if (getItem(position).getDeviceAndModuleCount() == 1) {
                    viewHolder.roomDevicesCount.setText(FamilyRoomListActivity.this.getString(R.string.str_settings_single_device,
                            getItem(position).getDeviceAndModuleCount()));
                } else {
                    viewHolder.roomDevicesCount.setText(FamilyRoomListActivity.this.getString(R.string.str_settings_devices,
                            getItem(position).getDeviceAndModuleCount()));
                }
                
                if (!AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo)) {
                    // Converts 15 dp to pixels by screen density; at density 3.0 that gives 45 px
                    // of right padding for non-admins.
                    int padding = (int) (getResources().getDisplayMetrics().density * 15);
                    viewHolder.roomDevicesCount.setPadding(0, 0, padding, 0);
                }
            }

            return convertView;
        }

        class ViewHolder {
            TextView roomNameView;
            TextView roomDevicesCount;
            ImageView deleteView;
            ImageView moveView;
            ImageView infoView;
        }
    }

    /**
     * Removes the staged rooms for this family from the local database. It is called only after
     * the server has accepted the edit.
     */
    private void deleteRoomList(List<BLRoomInfo> roomInfoList) {
        try {
            BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(getHelper());
            blRoomInfoDao.deleteRoomList(roomInfoList, mBlFamilyInfo.getFamilyId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes back every room in mMyRoomList, including the order indexes set in doInBackground.
     */
    private void updateRoomList() {
        try {
            BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(getHelper());
            blRoomInfoDao.updateRoomList(mMyRoomList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves an edit session. A non-cancelable progress dialog blocks input while the request is
     * built and sent off the UI thread; local changes are applied only on success.
     */
    private class EditRoomTask extends AsyncTask<Void, Void, EditRoomResult> {
        private BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(FamilyRoomListActivity.this, null);
            blProgressDialog.setCancelable(false);
            blProgressDialog.show();
        }

        @Override
        protected EditRoomResult doInBackground(Void... params) {
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilyRoomListActivity.this);
            EditRoomResult editRoomResult = null;
            // A timestamp result with error 0 supplies the key and timestamp. Otherwise nothing is
            // sent and null is returned, so onPostExecute only closes the dialog.
            if (null != requestTimestampResult && requestTimestampResult.getError() == 0) {
                EditRoomParam editRoomParam = new EditRoomParam();
                editRoomParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                editRoomParam.setVersion(mBlFamilyInfo.getVersion());
                editRoomParam.setUserid(AppContents.getUserInfo().getUserId());
                // Deleted rooms go first with action "del". Then every remaining room is sent as
                // "modify" with its list index as its order: after a drag to [B,C,A], B gets 0, C
                // gets 1 and A gets 2.
                for (BLRoomInfo roomInfo : mRemoveList) {
                    EditRoomInfo editRoomInfo = new EditRoomInfo();
                    editRoomInfo.setName(roomInfo.getName());
                    editRoomInfo.setRoomid(roomInfo.getRoomId());
                    editRoomInfo.setType(roomInfo.getType());
                    editRoomInfo.setAction("del");
                    editRoomParam.getManageinfo().add(editRoomInfo);
                }
                for (int i = 0; i < mMyRoomList.size(); i++) {
                    EditRoomInfo editRoomInfo = new EditRoomInfo();
                    editRoomInfo.setName(mMyRoomList.get(i).getName());
                    editRoomInfo.setOrder(i);
                    editRoomInfo.setRoomid(mMyRoomList.get(i).getRoomId());
                    editRoomInfo.setType(mMyRoomList.get(i).getType());
                    // Writes the same index into the in-memory room, so updateRoomList stores the
                    // order the server received.
                    mMyRoomList.get(i).setOrderIndex(i);  //当保存的时候修改数据
                    editRoomInfo.setAction("modify");
                    editRoomParam.getManageinfo().add(editRoomInfo);
                }

                String json = JSON.toJSONString(editRoomParam);
                // AES-encrypts the JSON body with the key from the timestamp request. The header
                // carries the timestamp, an MD5 signature over the JSON, a fixed string, the
                // timestamp and the user id, plus the session, user and family ids.
                byte[] data = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), json);
                UserHeadParam userHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(), BLEncryptUtils.MD5String(json
                        + "SIGN_SALT_PLACEHOLDER" + requestTimestampResult.getTimestamp()
                        + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser familyUsualRequest = new FamilyHttpPostAccesser(FamilyRoomListActivity.this);
                //刷新
                familyUsualRequest.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                    
                    // When the accesser reports a successful load, reloads the rooms from the
                    // database and redraws the list.
                    @Override
                    public void success() {
                        queryFamilyRoomData();
                        mMyRoomAdapter.notifyDataSetChanged();
                    }
                });
                editRoomResult = familyUsualRequest.execute(BLApiUrls.Family.EDIT_ROOM_LIST(), mBlFamilyInfo.getFamilyId(),
                        userHeadParam, data, EditRoomResult.class);
            }
            return editRoomResult;
        }

        @Override
        protected void onPostExecute(EditRoomResult result) {
            super.onPostExecute(result);
            // On success, flags the home page to refresh rooms if it shows this family. It then
            // applies the deletes and the new order locally and stores the server's new family
            // version, which later requests send. Finally it leaves edit mode.
            if (null != result && result.getError() == 0) {
                // 当前家庭
                if (mBlFamilyInfo.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())){
                    BLSettings.MEED_REFRESH_ROOM = true;
                }
                deleteRoomList(mRemoveList);
                updateRoomList();
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                existEdit();
            }
            // The dialog closes whatever the result. On failure the screen stays in edit mode with
            // the staged changes intact.
            blProgressDialog.dismiss();
        }
    }
}
