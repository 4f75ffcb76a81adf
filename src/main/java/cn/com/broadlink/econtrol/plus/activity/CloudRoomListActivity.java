/*
 * Lets the user pick a room from a list of default cloud rooms and add it to a family. onCreate
 * shows rows cached in the local CloudRoomInfo table at once, then QueryCloudTask fetches the
 * default rooms from the server, replaces the table and refreshes the list. Tapping an unselected
 * row stores it in mChooseRoom and starts SaveRoomTask. That task gets a timestamp and key, sends
 * an encrypted add-room request, and on success stores the new family version, rooms and relations
 * locally. It then returns the first new room id to the caller and finishes. mChooseRoom is shared
 * by the click handler, the adapter and the save task.
 */
package cn.com.broadlink.econtrol.plus.activity;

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

    private ListView mRoomListView;

    /**
     * The adapter is built on this same list object, so queryLocalCloudRoomData must change it in
     * place; assigning a new list would leave the adapter showing stale rows.
     */
    private List<CloudRoomInfo> mCloudRoomList = new ArrayList<CloudRoomInfo>();

    private CloudRoomInfo       mChooseRoom;

    private BLFamilyInfo        mBlFamilyInfo;

    private MyRoomAdapter       mMyRoomAdapter;

    /**
     * Sent as the order of the added room; no code in this class changes it, so each request sends
     * 0.
     */
    private int                 mMaxOrder      = 0;
    
    BLProgressDialog            mBlProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_room_list_layout);
        setTitle(R.string.str_appliances_other_room);
        setBackWhiteVisible();
        setSwipeBackEnable(false);
        String familyid = getIntent().getStringExtra("INTENT_FAMILY_ID");
        // The family is looked up once by id, and SaveRoomTask and updateRoomInfo read its id and
        // version without null checks.
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyid);
        // A single dialog is reused by each SaveRoomTask run and dismissed in onDestroy so it does
        // not outlive the activity.
        mBlProgressDialog = BLProgressDialog.createDialog(this, null);
        findView();
        setListener();

        // Cached rows are loaded before the adapter is created so the list shows data before the
        // network query finishes.
        queryLocalCloudRoomData();
        mMyRoomAdapter = new MyRoomAdapter(this, mCloudRoomList);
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
                // Identity comparison: tapping the selected row again clears the selection without
                // a request, while any other row becomes selected and starts a save.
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

    private void queryLocalCloudRoomData() {
        try {
            CloudRoomInfoDao mDao = new CloudRoomInfoDao(getHelper());

            // Clearing first keeps rows from being duplicated when this runs again after
            // QueryCloudTask refreshes the table.
            mCloudRoomList.clear();

            mCloudRoomList.addAll(mDao.queryRoomByType());

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (mBlProgressDialog != null) {
            mBlProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * For each added room, builds a local room record and links it to this family; a null list
     * does nothing, and an SQLException skips the remaining rooms.
     */
    private void updateRoomInfo(List<EditRoomInfo> addRoom) {
        if (null != addRoom) {
            try {
                BLRoomInfoDao mDao = new BLRoomInfoDao(getHelper());
                FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());

                for (int i = 0; i < addRoom.size(); i++) {
                    BLRoomInfo roomInfo = new BLRoomInfo();
                    roomInfo.setName(addRoom.get(i).getName());
                    roomInfo.setOrderIndex(addRoom.get(i).getOrder());
                    roomInfo.setRoomId(addRoom.get(i).getRoomid());

                    roomInfo.setType(addRoom.get(i).getType());

                    // createIfNotExists keeps any existing row, while the relation below is
                    // created or updated.
                    mDao.createIfNotExists(roomInfo);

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

    private class MyRoomAdapter extends ArrayAdapter<CloudRoomInfo> {

        public MyRoomAdapter(Context context, List<CloudRoomInfo> objects) {
            super(context, 0, objects);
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

            // Selection is matched by type, not identity, so every row whose type equals the
            // chosen room's type shows the checkmark; with two rows of the same type, both are
            // checked.
            if (mChooseRoom != null && mChooseRoom.getType() == getItem(position).getType()) {
                holder.chooseView.setVisibility(View.VISIBLE);
                holder.chooseView.setImageResource(R.drawable.icon_list_checkmark);
            } else {
                holder.chooseView.setVisibility(View.INVISIBLE);
            }

            // The info icon is always hidden in this list.
            holder.infoView.setVisibility(View.INVISIBLE);

            return convertView;
        }

        class ViewHolder {
            TextView  roomNameView;
            ImageView chooseView;
            ImageView infoView;

        }
    }

    private class SaveRoomTask extends AsyncTask<Void, Void, EditRoomResult> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user cannot leave it while the request is
            // running.
            mBlProgressDialog.setCancelable(false);
            mBlProgressDialog.show();
        }

        @Override
        protected EditRoomResult doInBackground(Void... params) {
            RequestTimestampResult reqResult = BLFamilyTimestampPresenter.getTimestamp(CloudRoomListActivity.this);
            EditRoomResult result = null;
            // If the timestamp call fails or returns a non-zero error, result stays null and
            // onPostExecute only dismisses the dialog.
            if ((null != reqResult) && (reqResult.getError() == 0)) {
                EditRoomParam roomParam = new EditRoomParam();
                roomParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                // The family's current version is sent, and onPostExecute stores the version the
                // server returns.
                roomParam.setVersion(mBlFamilyInfo.getVersion());
                roomParam.setUserid(AppContents.getUserInfo().getUserId());

                EditRoomInfo roomInfo = new EditRoomInfo();
                roomInfo.setName(mChooseRoom.getName());
                roomInfo.setType(mChooseRoom.getType());
                roomInfo.setOrder(mMaxOrder);
                roomInfo.setAction("add");
                roomParam.getManageinfo().add(roomInfo);

                String json = JSON.toJSONString(roomParam);
                // The JSON body is encrypted with the key returned alongside the timestamp.
                byte[] bytes = BLEncryptUtils.aesNoPadding(reqResult.getKey(), json);

                // The signature is the MD5 of the JSON, a fixed string, the timestamp and the user
                // id joined in that order, so it must be computed from the same JSON that was
                // encrypted.
                UserHeadParam head = new UserHeadParam(reqResult.getTimestamp(), BLEncryptUtils.MD5String(json + "YOUR_MD5_SALT" + reqResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                head.setLoginsession(AppContents.getUserInfo().getSession());
                head.setUserid(AppContents.getUserInfo().getUserId());
                head.setFamilyid(mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser accesser = new FamilyHttpPostAccesser(CloudRoomListActivity.this);
                result = accesser.execute(BLApiUrls.Family.EDIT_ROOM_LIST(), mBlFamilyInfo.getFamilyId(), head, bytes, EditRoomResult.class);

            }
            return result;
        }

        @Override
        protected void onPostExecute(EditRoomResult result) {
            super.onPostExecute(result);
            mBlProgressDialog.dismiss();
            if ((null != result) && (result.getError() == 0)) {
                // The home screen is flagged to reload rooms only when this family is the one it
                // currently shows.
                if (mBlFamilyInfo.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())) {
                    BLSettings.MEED_REFRESH_ROOM = true;
                }

                // The new version is persisted before the rooms, so a later request sends the
                // version the server now expects.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                updateRoomInfo(result.getAddroom());
                
                Intent intent = new Intent();
                // The caller receives the id of the first added room under INTENT_ID.
                intent.putExtra("INTENT_ID", result.getAddroom().get(0).getRoomid());
                setResult(RESULT_OK, intent);
                finish();

            }

        }

    }

    private class QueryCloudTask extends AsyncTask<Void, Void, QueryCloudRoomResult> {

        @Override
        protected QueryCloudRoomResult doInBackground(Void... params) {

            BLHttpGetAccessor mAccesser = new BLHttpGetAccessor(CloudRoomListActivity.this);
            BaseHeadParam head = new BaseHeadParam();
            head.setLanguage(BLCommonUtils.getLanguage());
            // A GET with only a language header and no body, so the default room names come back
            // in the app's language.
            return mAccesser.execute(BLApiUrls.AppManager.QUERY_DEFAULT_ROOM(), head, null, QueryCloudRoomResult.class);
        }

        @Override
        protected void onPostExecute(QueryCloudRoomResult result) {
            super.onPostExecute(result);
            if ((null != result) && (result.getError() == 0)) {

                try {
                    CloudRoomInfoDao mDao = new CloudRoomInfoDao(getHelper());
                    // Clearing before inserting makes the table hold only the latest server list;
                    // the list is then reloaded from it and redrawn.
                    mDao.clearTable();
                    mDao.intsertCloudData(result.getDefineroom());

                    queryLocalCloudRoomData();
                    mMyRoomAdapter.notifyDataSetChanged();

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        }

    }

}
