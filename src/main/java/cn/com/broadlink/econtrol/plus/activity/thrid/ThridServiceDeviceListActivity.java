/*
 * Lists the local modules bound to one third-party service, which arrives as a
 * ThridDeviceBoundInfo under the "INTENT_OBJECT" extra. initData looks up each module id from that
 * object in the module table, and ModuleRoomAdapter shows each module's icon, its name and the
 * name of its room. Room rows are read on demand and cached per adapter. The guide button opens
 * the service's voice help page in BaseCordovaActivity. Both the guide button and initData read
 * the object set in onCreate.
 */
package cn.com.broadlink.econtrol.plus.activity.thrid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ThridDeviceBoundInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThridServiceDeviceListActivity extends TitleActivity {

    /**
     * Set once in onCreate from the intent; initData reads its module ids and the guide button
     * reads its voice help page URL.
     */
    private ThridDeviceBoundInfo mThridDeviceBoundInfo;

    private ListView mDeviceListView;

    private Button mVoiceCtrlGuideBtn;

    private ModuleRoomAdapter mModuleRoomAdapter;

    /**
     * The same list instance is handed to the adapter, so modules added here appear once
     * notifyDataSetChanged is called.
     */
    private List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.thrid_service_device_list_layout);
        setBackWhiteVisible();
        setTitle(getIntent().getStringExtra("INTENT_TITLE"));
        mThridDeviceBoundInfo = getIntent().getParcelableExtra("INTENT_OBJECT");
        // The adapter must exist before initData runs, because initData ends by notifying it; keep
        // initView ahead of initData.
        findView();
        initView();
        setListener();
        initData();
    }

    private void findView() {
        mDeviceListView = findViewById(R.id.device_listview);
        mVoiceCtrlGuideBtn = findViewById(R.id.btn_voice_ctrl_guide);
    }

    private void setListener() {
        mVoiceCtrlGuideBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_TITLE", getString(R.string.str_voice_ctrl_guide));
                // The web activity loads whatever page the bound-service object supplies and
                // titles it with the voice guide string.
                intent.putExtra("INTENT_URL", mThridDeviceBoundInfo.getVoicehelppage());
                intent.setClass(ThridServiceDeviceListActivity.this, BaseCordovaActivity.class);
                startActivity(intent);                
            }
        });
    }

    private void initView() {
        mModuleRoomAdapter = new ModuleRoomAdapter(this, mModuleList, getHelper());
        mDeviceListView.setAdapter(mModuleRoomAdapter);
    }

    /**
     * Each module id is resolved by primary key, and ids with no row are skipped: for ids [a, b,
     * c] where b has no row, the list shows a and c in that order. If a query throws, the modules
     * found before it stay in the list.
     */
    private void initData() {
        List<String> moduleList = mThridDeviceBoundInfo.getModulelist();
        if (moduleList != null) {
            try {
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                for (String moduleId : moduleList) {
                    BLModuleInfo moduleInfo = moduleInfoDao.queryForId(moduleId);
                    if (moduleInfo != null) {
                        mModuleList.add(moduleInfo);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Runs even when the object has no module list, so the screen then shows an empty list.
        mModuleRoomAdapter.notifyDataSetChanged();
    }

    /**
     * Binds BLModuleInfo rows and resolves each module's room through BLRoomInfoDao, keeping rooms
     * in mRoomMap keyed by room id so repeated rooms are read from the database once.
     */
    private class ModuleRoomAdapter extends ArrayAdapter<BLModuleInfo> {

        private LayoutInflater             mInflater;
        private BLImageLoaderUtils         mBlImageLoaderUtils;
        private BLRoomInfoDao              mDao;
        private HashMap<String, BLRoomInfo> mRoomMap = new HashMap<String, BLRoomInfo>();

        public ModuleRoomAdapter(Context context, List<BLModuleInfo> objects, DatabaseHelper helper) {
            // Resource ids are 0 because getView inflates its own row layout and never relies on
            // the ArrayAdapter default view.
            super(context, 0, 0, objects);
            mInflater = LayoutInflater.from(context);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
            try {
                mDao = new BLRoomInfoDao(helper);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View rowView = convertView;
            // A new row inflates the layout and stores its child views in a ViewHolder tag; a
            // recycled row reuses the tag and skips the lookups.
            if (rowView == null) {
                viewHolder = new ViewHolder();
                rowView = mInflater.inflate(R.layout.user_device_list_layout, null);
                viewHolder.deviceIcon = (ImageView) rowView.findViewById(R.id.device_icon);
                viewHolder.roomName = (TextView) rowView.findViewById(R.id.device_room);
                viewHolder.groupName = (TextView) rowView.findViewById(R.id.device_group_name);
                viewHolder.deivceName = (TextView) rowView.findViewById(R.id.device_name);
                viewHolder.deviceState = (TextView) rowView.findViewById(R.id.device_state);
                viewHolder.lineView = rowView.findViewById(R.id.line_view);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The shared device row layout carries a divider, a state text and a group name that
            // this list never fills, so they are hidden on every bind.
            viewHolder.lineView.setVisibility(View.GONE);
            viewHolder.deviceState.setVisibility(View.GONE);
            viewHolder.groupName.setVisibility(View.GONE);

            viewHolder.deivceName.setText(getItem(position).getName());
            mBlImageLoaderUtils.displayImage(getItem(position).getIconPath(), viewHolder.deviceIcon, null);
            try {
                // A cache miss queries the database and stores the result. A room id with no row
                // stores null, so the lookup misses again and is queried on each bind.
                BLRoomInfo roomInfo = mRoomMap.get(getItem(position).getRoomId());
                if (roomInfo == null) {
                    roomInfo = mDao.queryForId(getItem(position).getRoomId());
                    mRoomMap.put(getItem(position).getRoomId(), roomInfo);
                }
                // The room label shows only when a room row was found; otherwise it is hidden so a
                // recycled row does not keep an older room name.
                if (roomInfo != null) {
                    viewHolder.roomName.setVisibility(View.VISIBLE);
                    viewHolder.roomName.setText(roomInfo.getName());
                } else {
                    viewHolder.roomName.setVisibility(View.GONE);                    
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return rowView;
        }

        private class ViewHolder {

            TextView  roomName;
            ImageView deviceIcon;
            TextView  groupName;
            TextView  deivceName;
            TextView  deviceState;
            View      lineView;
        }

    }

}
