/*
 * Lets the user pick one of the cloud's predefined room types and add it as a new room to the
 * family whose id arrives in the intent. The screen first shows the room types cached in the local
 * database, then replaces them with a fresh list fetched from the server in QueryCloudTask.
 * Tapping a new entry starts SaveRoomTask, which asks the family server to add the room, stores
 * the returned rooms locally and finishes with the new room id as the result. The list field is
 * shared by the adapter, the click handler and both reload paths, so it is refilled in place,
 * never replaced.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.CloudRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.CloudRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyRoomRelation;
import cn.com.broadlink.econtrol.plus.http.BLHttpGetAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.EditRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.EditRoomParam;
import cn.com.broadlink.econtrol.plus.http.data.EditRoomResult;
import cn.com.broadlink.econtrol.plus.http.data.QueryCloudRoomResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CloudRoomListActivity extends TitleActivity {
    private ListView                             mRoomListView;
    /**
     * Backing list for the adapter; it is cleared and refilled in place so the adapter keeps
     * seeing the same instance.
     */
    private List<CloudRoomInfo>                  mCloudRoomList = new ArrayList<CloudRoomInfo>();

    private MyRoomAdapter                        mMyRoomAdapter;

    /**
     * Currently selected room type, or null when nothing is selected; it is read by the adapter to
     * draw the checkmark and by SaveRoomTask to build the request.
     */
    private CloudRoomInfo                        mChooseRoom;
    private BLFamilyInfo                         mBlFamilyInfo;

    /**
     * Order index sent with a newly added room, computed in queryLocalCloudRoomData from the
     * family's existing rooms.
     */
    private int                                  mMaxOrder      = 0;

    BLProgressDialog                             mBlProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_room_list_layout);
        setTitle(R.string.str_appliances_other_room);
        setBackWhiteVisible();
        setSwipeBackEnable(false);
        // The family must be loaded before queryLocalCloudRoomData, which reads its id to compute
        // mMaxOrder.
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(getIntent().getStringExtra("INTENT_FAMILY_ID"));
        mBlProgressDialog = BLProgressDialog.createDialog(this, null);
        findView();
        setListener();
        // Cached data is shown at once; the network query below refreshes it afterwards, so the
        // screen is filled even when the request fails.
        queryLocalCloudRoomData();
        mMyRoomAdapter = new MyRoomAdapter(this, this.mCloudRoomList);

        mRoomListView.setAdapter(mMyRoomAdapter);
        new QueryCloudTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);

    }

    private void findView() {
        mRoomListView = (ListView) findViewById(R.id.room_listview);

    }

    private void setListener() {
        mRoomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CloudRoomInfo info = mCloudRoomList.get(position);
                // Rows are compared by identity: tapping the already selected row clears the
                // selection without any request, while tapping any other row selects it and
                // immediately starts the save.
                if (mChooseRoom != null && info == mChooseRoom) {
                    mChooseRoom = null;
                } else {
                    mChooseRoom = info;
                    new SaveRoomTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
                mMyRoomAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reloads the cached room types and recomputes mMaxOrder from the family's rooms. The order is
     * the last listed room's index plus one, e.g. a last index of 4 gives 5, and a family with no
     * rooms gives 0. On SQLException the list may be left cleared and mMaxOrder keeps its previous
     * value.
     */
    private void queryLocalCloudRoomData() {
        try {
            CloudRoomInfoDao cloudRoomInfoDao = new CloudRoomInfoDao(getHelper());
            mCloudRoomList.clear();
            mCloudRoomList.addAll(cloudRoomInfoDao.queryRoomByType());
            List<BLRoomInfo> familyRooms = new FamilyRoomRelationDao(getHelper()).queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId());
            mMaxOrder = familyRooms.isEmpty() ? 0 : familyRooms.get(familyRooms.size() - 1).getOrderIndex() + 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity if it is destroyed
        // while a save is still running.
        if (mBlProgressDialog != null) {
            mBlProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Renders each room type with its name and a checkmark for the selection; the item layout's
     * info icon is always hidden on this screen.
     */
    private class MyRoomAdapter extends ArrayAdapter<CloudRoomInfo> {

        public MyRoomAdapter(Context context, List<CloudRoomInfo> list) {
            super(context, 0, list);
        }

        class ViewHolder {
            TextView  roomNameView;

            ImageView chooseView;

            ImageView infoView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.my_room_choose_item_layout, null);
                holder.roomNameView = (TextView) convertView.findViewById(R.id.room_name_view);
                holder.chooseView = (ImageView) convertView.findViewById(R.id.choose_view);
                holder.infoView = (ImageView) convertView.findViewById(R.id.info_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.roomNameView.setText(getItem(position).getName());
            // The checkmark follows the chosen room's type, not its identity, so every row sharing
            // that type shows as checked.
            if (mChooseRoom != null && mChooseRoom.getType() == getItem(position).getType()) {
                holder.chooseView.setVisibility(View.VISIBLE);
                holder.chooseView.setImageResource(R.drawable.icon_list_checkmark);
            } else {
                holder.chooseView.setVisibility(View.INVISIBLE);
            }

            holder.infoView.setVisibility(View.INVISIBLE);

            return convertView;
        }
    }

    /**
     * Fetches the server's default room list, sending only a language header. Results are handled
     * on the UI thread after the request completes.
     */
    private class QueryCloudTask extends AsyncTask<Void, Void, QueryCloudRoomResult> {

        @Override
        protected QueryCloudRoomResult doInBackground(Void... params) {

            BLHttpGetAccessor blHttpGetAccessor = new BLHttpGetAccessor(CloudRoomListActivity.this);

            BaseHeadParam param = new BaseHeadParam();
            param.setLanguage(BLCommonUtils.getLanguage());

            return blHttpGetAccessor.execute(BLApiUrls.AppManager.QUERY_DEFAULT_ROOM(), param, null,
                    QueryCloudRoomResult.class);
        }

        @Override
        protected void onPostExecute(QueryCloudRoomResult result) {
            super.onPostExecute(result);
            // A null result or a nonzero error code leaves the cached table and the shown list
            // untouched.
            if (result != null && result.getError() == 0) {
                try {
                    CloudRoomInfoDao cloudRoomInfoDao = new CloudRoomInfoDao(getHelper());
                    // The table is emptied before the insert so that room types dropped on the
                    // server do not linger in the cache.
                    cloudRoomInfoDao.clearTable();
                    cloudRoomInfoDao.intsertCloudData(result.getDefineroom());

                    // Reloading from the database, rather than using the response directly, keeps
                    // the shown list and mMaxOrder consistent with what was stored.
                    queryLocalCloudRoomData();
                    mMyRoomAdapter.notifyDataSetChanged();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves the rooms reported as added by the server and links each one to this family. A null
     * list does nothing; an SQLException stops the loop, so rooms after the failing one are not
     * stored.
     */
    private void updateRoomInfo(List<EditRoomInfo> addroom) {
        if (addroom == null) {
            return;
        }
        try {
            BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(getHelper());
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            for (int i = 0; i < addroom.size(); i++) {
                BLRoomInfo blRoomInfo = new BLRoomInfo();
                blRoomInfo.setName(addroom.get(i).getName());
                blRoomInfo.setOrderIndex(addroom.get(i).getOrder());
                blRoomInfo.setRoomId(addroom.get(i).getRoomid());
                blRoomInfo.setType(addroom.get(i).getType());

                // createIfNotExists leaves an existing row with the same key as it is, while the
                // family relation below is always created or updated.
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

    /**
     * Sends an "add" request for mChooseRoom to the family server and, on success, updates local
     * state and closes the screen.
     */
    private class SaveRoomTask extends AsyncTask<Void, Void, EditRoomResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user cannot change the selection or leave
            // while the request is running.
            mBlProgressDialog.setCancelable(false);
            mBlProgressDialog.show();
        }

        @Override
        protected EditRoomResult doInBackground(Void... params) {

            // A timestamp and key must be obtained first; if that fails, doInBackground returns
            // null and onPostExecute only dismisses the dialog.
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(CloudRoomListActivity.this);
            EditRoomResult baseResult = null;
            if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
                EditRoomParam editRoomParam = new EditRoomParam();
                editRoomParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                // The family's current version is sent with the edit; the server returns a new
                // version that onPostExecute stores for the next edit.
                editRoomParam.setVersion(mBlFamilyInfo.getVersion());
                editRoomParam.setUserid(AppContents.getUserInfo().getUserId());

                EditRoomInfo editRoomInfo = new EditRoomInfo();
                editRoomInfo.setName(mChooseRoom.getName());
                editRoomInfo.setType(mChooseRoom.getType());
                // Only one room is ever added per request, placed after the family's existing
                // rooms by the order computed earlier.
                editRoomInfo.setOrder(mMaxOrder);
                editRoomInfo.setAction("add");
                editRoomParam.getManageinfo().add(editRoomInfo);
                String jsonAddDeviceParam = JSON.toJSONString(editRoomParam);
                // The body is encrypted with the key that came with the timestamp, while the
                // signature below is computed over the unencrypted JSON.
                byte[] data = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), jsonAddDeviceParam);
                // Request signature: MD5 of body, cloud key, timestamp and user id
                UserHeadParam userHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(), BLEncryptUtils.MD5String(
                        jsonAddDeviceParam + "YOUR_CLOUD_KEY" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));

                // Session, user id and family id travel in the header alongside the signed
                // timestamp.
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser blHttpPostAccesser = new FamilyHttpPostAccesser(CloudRoomListActivity.this);
                baseResult = blHttpPostAccesser.execute(BLApiUrls.Family.EDIT_ROOM_LIST(), mBlFamilyInfo.getFamilyId(), userHeadParam, data, EditRoomResult.class);
            }
            return baseResult;
        }

        @Override
        protected void onPostExecute(EditRoomResult result) {
            super.onPostExecute(result);
            mBlProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // Only when this family is the one shown on the home page is a room refresh
                // flagged there.
                if (mBlFamilyInfo.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())) {
                    BLSettings.MEED_REFRESH_ROOM = true;
                }
                
                // The version is saved to the family record before the rooms, so later edits use
                // the server's new version.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                
                updateRoomInfo(result.getAddroom());
                Intent intent = new Intent();
                // The caller receives the id of the first room the server reports as added, under
                // the key "INTENT_ID".
                intent.putExtra("INTENT_ID", result.getAddroom().get(0).getRoomid());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

}
