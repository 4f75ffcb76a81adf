/*
 * Shows one family's rooms as a drag-sortable list and lets a family admin add, open, reorder and
 * delete rooms. Rooms are loaded from the local database into mMyRoomList on resume and when edit
 * mode ends. RoomAdapter draws that list, plus a trailing "add a room" row for admins outside edit
 * mode. In edit mode, drops reorder mMyRoomList and confirmed deletes move rooms into mRemoveList,
 * all in memory only. Save runs EditRoomTask, which sends the deletions and the full new order to
 * the cloud in one encrypted request; on success it writes the same changes to the database and
 * leaves edit mode.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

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
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RoomNameEditActivity;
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

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FamilyRoomListActivity extends TitleActivity {

    /**
     * Rooms shown, in display order; a room's index here becomes its saved order.
     */
    private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();
    /**
     * Rooms removed in the current edit session; cleared on entering edit mode, sent as "del"
     * entries and deleted locally after a successful save.
     */
    private List<BLRoomInfo> mRemoveList = new ArrayList<BLRoomInfo>();

    private DragSortListView mMyRoomGridView;
    private TextView         mMyRoomTView;

    private RoomAdapter      mMyRoomAdapter;

    /**
     * mInEdit switches rows between browse and edit controls and stops onResume from reloading;
     * mHaveEdit is set by a drop or delete and decides whether Cancel asks to save.
     */
    private boolean          mInEdit     = false;
    private boolean          mHaveEdit   = false;

    private BLFamilyInfo     mBlFamilyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_room_list_layout);
        setTitle(R.string.str_settings_place_room);
        setBackWhiteVisible();

        String familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        // mBlFamilyInfo is dereferenced by nearly every later step, so this lookup is expected to
        // find the family.
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);

        // Views must be found before listeners attach to them; the adapter is created in initView
        // and filled in onResume.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mMyRoomTView = (TextView) findViewById(R.id.my_room_view);
        mMyRoomGridView = (DragSortListView) findViewById(R.id.room_listview);
    }

    private void setListener() {
        // Only admins get this button, and it toggles: outside edit mode it enters edit mode,
        // inside it saves through EditRoomTask.
        if (AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo)){
            setRightButtonOnClickListener(R.string.str_common_edit, -1, new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    if (mInEdit) {
                        new EditRoomTask(FamilyRoomListActivity.this).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    } else {
                        intoEdit();
                    }

                }
            });
        }

        mMyRoomGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position equal to the list size is the "add a room" row, which getCount adds
                // only for admins outside edit mode. The editor opens in create mode (type 1) with
                // the next position; for 3 rooms, tapping index 3 sends INTENT_POSITION 3.
                if (!mInEdit && position == mMyRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(FamilyRoomListActivity.this, RoomNameEditActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID",mBlFamilyInfo.getFamilyId());
                    intent.putExtra("INTENT_TYPE", 1);
                    intent.putExtra("INTENT_POSITION", mMyRoomList.size());
                    startActivity(intent);
                } else if(!mInEdit && AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo)){
                    Intent intent = new Intent();
                    intent.setClass(FamilyRoomListActivity.this, RoomNameEditActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID",mBlFamilyInfo.getFamilyId());
                    intent.putExtra("INTENT_ROOM", mMyRoomList.get(position));
                    startActivity(intent);
                }
            }
        });

        mMyRoomGridView.setDropListener(new DragSortListView.DropListener() {

            @Override
            public void drop(int from, int to) {
                // Reorders in memory only. For [A,B,C] dropped from 0 to 2, removing A gives [B,C]
                // and inserting at 2 gives [B,C,A]; moveCheckState keeps the list view's check
                // states on the moved rows.
                if (from != to) {
                    BLRoomInfo item = mMyRoomList.get(from);
                    mMyRoomList.remove(item);
                    mMyRoomList.add(to, item);
                    mMyRoomAdapter.notifyDataSetChanged();
                    mMyRoomGridView.moveCheckState(from, to);
                    mHaveEdit = true;
                }
            }

        });
    }

    /**
     * Redraws rows with drag and delete controls, starts a fresh removal list, relabels the right
     * button Save and turns the left button into Cancel.
     */
    private void intoEdit() {
        mInEdit = true;
        mMyRoomAdapter.notifyDataSetChanged();
        mRemoveList.clear();

        setRightButtonText(R.string.str_common_save);
        setLeftButtonOnClickListener(R.string.str_common_cancel, -1, 0, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // With unsaved changes Cancel asks first: Save runs EditRoomTask, Don't save calls
                // existEdit, whose database reload discards the in-memory order and removals.
                if (mHaveEdit) {
                    BLAlert.showDilog(FamilyRoomListActivity.this, R.string.str_common_hint, R.string.str_appliances_save_the_changes,
                            R.string.str_common_save, R.string.str_common_do_not_save, new BLDialogOnClickListener() {

                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                    new EditRoomTask(FamilyRoomListActivity.this).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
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
     * Resets both flags, restores the Edit label and back button, and reloads from the database so
     * the list matches stored state again.
     */
    private void existEdit() {
        mHaveEdit = false;
        mInEdit = false;
        setRightButtonText(R.string.str_common_edit);
        setLeftButtonOnClickListener("", -1, getResources().getDrawable(R.drawable.btn_back_white), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                back();
            }
        });
        queryFamilyRoomData();
        mMyRoomAdapter.notifyDataSetChanged();
    }

    private void deleteRoom(final BLRoomInfo blRoomInfo) {
        try {
            // A room with an id can be deleted only if no device relation and no module in this
            // family points to it; a room with an empty id skips both checks and keeps the
            // previous isEmpty value.
            if (!TextUtils.isEmpty(blRoomInfo.getRoomId())) {
                FamilyDeviceRelationDao deviceRelationDao = new FamilyDeviceRelationDao(getHelper());
                isEmpty = deviceRelationDao.queryDeviceListByRoomId(blRoomInfo.getRoomId()).isEmpty();
                if (isEmpty) {
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                    isEmpty = blModuleInfoDao.queryModuleListByFamilyId(mBlFamilyInfo.getFamilyId(), blRoomInfo.getRoomId()).isEmpty();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // When deletable the dialog offers Delete and Cancel; otherwise it shows only a Sure
        // button with the cannot-delete message.
        String content = isEmpty ? getString(R.string.str_settings_place_confirm_delete_room)
                : getString(R.string.str_settings_place_cannot_delete_room_with_devices);
        BLAlert.showDilog(this, getString(R.string.str_settings_place_delete_room), content , isEmpty ? getString(R.string.str_common_delete)
                : null, getString(isEmpty ? R.string.str_common_cancel : R.string.str_common_sure), new BLDialogOnClickListener() {

            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                // Deletion is only staged here: the room moves to mRemoveList, and the database
                // and cloud change on Save.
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
        // Skipped in edit mode so returning to this screen does not replace the unsaved order and
        // removals with database data.
        if(!mInEdit){
            queryFamilyRoomData();
            mMyRoomAdapter.notifyDataSetChanged();
        }

    }


    /**
     * Shared between deleteRoom and its dialog callback; it starts true and holds the result of
     * the latest check.
     */
    boolean isEmpty      = true;
    /**
     * 查询家庭房间列表
     */
    private void queryFamilyRoomData() {
        try {
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            // Cleared and refilled in place because RoomAdapter reads this same list instance.
            mMyRoomList.clear();
            mMyRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
            List<?> moduleInfos = null;
            // Each room gets the size of its device-module list for this family, which getView
            // shows as the device count.
            for(BLRoomInfo blRoomInfo : mMyRoomList){
                moduleInfos = moduleInfoDao.queryDevModuleListByFamilyId(mBlFamilyInfo.getFamilyId(),blRoomInfo.getRoomId());
                blRoomInfo.setDeviceAndModuleCount(moduleInfos.size());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        // The header names the family; the list stays empty until onResume loads it.
        mMyRoomTView.setText(getString(R.string.str_settings_room_of_host, mBlFamilyInfo.getName()));
        mMyRoomAdapter = new RoomAdapter(this);
        mMyRoomGridView.setAdapter(mMyRoomAdapter);
    }

    /**
     * 删除数据库中的房间信息
     *
     * @param roomList 需要删除的房间列表
     */
    private void deleteRoomList(List<BLRoomInfo> roomList) {
        try {
            BLRoomInfoDao roomInfoDao = new BLRoomInfoDao(getHelper());
            roomInfoDao.deleteRoomList(roomList,mBlFamilyInfo.getFamilyId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** 跟新数据库中的房间信息 */
    private void updateRoomList() {
        try {
            BLRoomInfoDao roomInfoDao = new BLRoomInfoDao(getHelper());
            // Writes every shown room, including the orderIndex values set while EditRoomTask
            // built its request.
            roomInfoDao.updateRoomList(mMyRoomList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity weakly, shows a non-cancelable progress dialog, builds and sends the
     * request off the main thread, and applies the result on the main thread.
     */
    private static class EditRoomTask extends AsyncTask<Void, Void, EditRoomResult> {

        private final WeakReference<FamilyRoomListActivity> mReference;
        private BLProgressDialog blProgressDialog;

        private EditRoomTask(FamilyRoomListActivity activity) {
            mReference = new WeakReference<FamilyRoomListActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(mReference.get(),null);
            blProgressDialog.setCancelable(false);
            blProgressDialog.show();
        }

        @Override
        protected EditRoomResult doInBackground(Void... params) {
            RequestTimestampResult mTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mReference.get());
            // The request needs the timestamp and key from this call; without error 0 nothing is
            // sent and null is returned, so onPostExecute only dismisses the dialog and edit mode
            // stays open.
            if (mTimestampResult != null && mTimestampResult.getError() == 0) {
                if (mReference.get() == null) {
                    return null;
                }

                if (mReference.get().isFinishing()) {
                    return null;
                }

                EditRoomParam editRoomParam = new EditRoomParam();
                editRoomParam.setFamilyid(mReference.get().mBlFamilyInfo.getFamilyId());
                // The family's current version is sent, and the version in the reply is stored
                // after success for the next edit.
                editRoomParam.setVersion(mReference.get().mBlFamilyInfo.getVersion());
                editRoomParam.setUserid(AppContents.getUserInfo().getUserId());

                // Removed rooms become "del" entries, all added before the "modify" entries.
                for (BLRoomInfo blRoomInfo : mReference.get().mRemoveList) {
                    EditRoomInfo editRoomInfo = new EditRoomInfo();
                    editRoomInfo.setName(blRoomInfo.getName());
                    editRoomInfo.setRoomid(blRoomInfo.getRoomId());
                    editRoomInfo.setType(blRoomInfo.getType());
                    editRoomInfo.setAction("del");
                    editRoomParam.getManageinfo().add(editRoomInfo);
                }

                // Each remaining room becomes a "modify" entry ordered by its index; for [B,C,A],
                // B is 0, C is 1 and A is 2. The same index goes into orderIndex so the local
                // update stores that order too.
                for (int i = 0; i < mReference.get().mMyRoomList.size(); i++) {
                    EditRoomInfo editRoomInfo = new EditRoomInfo();
                    editRoomInfo.setName(mReference.get().mMyRoomList.get(i).getName());
                    editRoomInfo.setOrder(i);
                    editRoomInfo.setRoomid(mReference.get().mMyRoomList.get(i).getRoomId());
                    editRoomInfo.setType(mReference.get().mMyRoomList.get(i).getType());
                    mReference.get().mMyRoomList.get(i).setOrderIndex(i);
                    editRoomInfo.setAction("modify");
                    editRoomParam.getManageinfo().add(editRoomInfo);
                }

                // The JSON is AES-encrypted with the key from the timestamp call; the header is
                // signed with the MD5 of the JSON, a fixed string, the timestamp and the user id,
                // and also carries session, user and family id.
                String json = JSON.toJSONString(editRoomParam);
                byte[] body = BLEncryptUtils.aesNoPadding(mTimestampResult.getKey(), json);
                UserHeadParam userHeadParam = new UserHeadParam(mTimestampResult.getTimestamp(), BLEncryptUtils.MD5String(json
                        + "LOGIN_KEY_PLACEHOLDER" + mTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mReference.get().mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser httpAccesser = new FamilyHttpPostAccesser(mReference.get());
                httpAccesser.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {

                    @Override
                    public void success() {
                        // Called on the main thread, only after the cloud refused an outdated family and it was reloaded.
                        mReference.get().queryFamilyRoomData();
                        mReference.get().mMyRoomAdapter.notifyDataSetChanged();
                    }
                });
                // The parsed EditRoomResult goes to onPostExecute.
                return httpAccesser.execute(BLApiUrls.Family.EDIT_ROOM_LIST(), mReference.get().mBlFamilyInfo.getFamilyId(), userHeadParam,
                        body, EditRoomResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(EditRoomResult editRoomResult) {
            super.onPostExecute(editRoomResult);
            // Nothing is applied when the activity is gone or finishing.
            if (mReference.get() == null) {
                return;
            }

            if (mReference.get().isFinishing()) {
                return;
            }

            // On success, the home page is flagged to refresh rooms if it shows this family;
            // removals and the new order are written locally, the returned version is stored, and
            // edit mode ends. On failure, edit mode and the staged changes remain.
            if (editRoomResult != null && editRoomResult.getError() == 0) {
                if(mReference.get().mBlFamilyInfo.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())){
                    BLSettings.MEED_REFRESH_ROOM = true;
                }
                mReference.get().deleteRoomList(mReference.get().mRemoveList);
                mReference.get().updateRoomList();
                mReference.get().mBlFamilyInfo.setVersion(editRoomResult.getVersion());
                mReference.get().mApplication.mBLFamilyManager.updateFamilyInfo(mReference.get().getHelper(), mReference.get().mBlFamilyInfo);
                mReference.get().existEdit();
            }
            blProgressDialog.dismiss();
        }
    }

    /**
     * Reads mMyRoomList, mInEdit and the admin check straight from the activity, so callers must
     * call notifyDataSetChanged after changing any of them.
     */
    private class RoomAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public RoomAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Adds one row for "add a room" only for admins outside edit mode; 4 rooms give 5 rows
            // while browsing and 4 while editing.
            return mMyRoomList.size() + ((!mInEdit && AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo)) ? 1 : 0);
        }

        @Override
        public BLRoomInfo getItem(int position) {
            // Valid only for real room positions; the add row's index is past the list end, so
            // getView checks for it before calling this.
            return mMyRoomList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates a row once and keeps its child views in a ViewHolder tag, so recycled rows
            // skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.my_room_edit_item_layout, null);
                holder.roomNameView = (TextView) convertView.findViewById(R.id.room_name_view);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.delete_view);
                holder.moveView = (ImageView) convertView.findViewById(R.id.drag_handle);
                holder.infoView = (ImageView) convertView.findViewById(R.id.info_view);
                holder.roomDevicesCount = (TextView) convertView.findViewById(R.id.room_device_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.infoView.setVisibility(mInEdit ? View.GONE : View.VISIBLE);
            holder.moveView.setVisibility(mInEdit ? View.VISIBLE : View.GONE);
            holder.deleteView.setVisibility(mInEdit ? View.VISIBLE : View.GONE);
            // The info icon shows only on real rooms, outside edit mode, for admins.
            holder.infoView.setVisibility(!mInEdit && position != mMyRoomList.size() && AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo) ? View.VISIBLE : View.GONE);

            // Bound again on every call because a recycled row may now stand for a different
            // position.
            holder.deleteView.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    deleteRoom(getItem(position));
                }
            });

            // Delete is disabled while one room or none is left, so a family cannot lose its last
            // room here.
            if (mMyRoomList.size() <= 1) {
                holder.deleteView.setEnabled(false);
            } else {
                holder.deleteView.setEnabled(true);
            }

            // The extra last row shows the add text in the family colour and no device count.
            if (position == mMyRoomList.size()) {
                holder.roomNameView.setText(R.string.str_settings_add_a_room);
                holder.roomNameView.setTextColor(getResources().getColor(R.color.yellow_family));
                holder.roomDevicesCount.setText("");
            } else {
                holder.roomNameView.setText(getItem(position).getName());
                holder.roomNameView.setTextColor(getResources().getColor(R.color.black));
                // A count of 0 shows the no-device text, 1 the singular form, and anything else
                // the plural format with the number.
                if(getItem(position).getDeviceAndModuleCount() == 0){
                    holder.roomDevicesCount.setText(R.string.str_settings_no_device);
                }else if(getItem(position).getDeviceAndModuleCount() == 1){
                    holder.roomDevicesCount.setText(getString(R.string.str_settings_single_device, getItem(position).getDeviceAndModuleCount()));
                }else{
                    holder.roomDevicesCount.setText(getString(R.string.str_settings_devices, getItem(position).getDeviceAndModuleCount()));
                }
                if(!AppContents.getUserInfo().isFamilyAdmin(mBlFamilyInfo)) {
                    // non admin need only right-align room device-count from info-button
                    int paddingDpValue = 15;

                    // Converts 15 dp to pixels; at density 2.0 that is 30 px of right padding.
                    int paddingPixel = (int) (paddingDpValue * getResources().getDisplayMetrics().density);
                    holder.roomDevicesCount.setPadding(0,0,paddingPixel,0);
                }
            }

            return convertView;
        }

        class ViewHolder {
            TextView  roomNameView;
            ImageView moveView;
            ImageView deleteView;
            ImageView infoView;
            TextView  roomDevicesCount;
        }

    }

}
