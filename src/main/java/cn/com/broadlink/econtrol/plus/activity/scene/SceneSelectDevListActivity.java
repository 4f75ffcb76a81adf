/*
 * Lists the current family's linkable modules so the user can pick one as a scene action, grouped
 * by room with a room header shown only where the room changes. onCreate reads the caller's
 * extras, queries modules through the presenter, and then either shows the list or, when a device
 * id was given, hides it and opens the first matching module's parameter screen directly. Tapping
 * a module opens that parameter screen. An intent delivered through onNewIntent is turned into a
 * BLModuleDevInfo whose extend field holds the chosen commands as JSON, and it is returned with
 * RESULT_OK and the original index before the screen closes.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCustomSceneCmdParam;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.DevLinkModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.DevLinkPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.DevLinkQueryListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.data.controller.BLStdData;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择设备列表
 */
public class SceneSelectDevListActivity extends TitleActivity {
    
    private ListView mModuleListView;
    
    /**
     * Backing list shared by the adapter and the click handler; query callbacks replace its
     * contents in place, so the adapter, which holds this same list, sees the change.
     */
    private List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();
    
    private BLFamilyInfo       mFamilyInfo;
    
    private SceneDevAdapter    mSceneDevAdapter;
    
    /**
     * Declared as the model type but holds a DevLinkPresenter; it serves the module queries, the
     * per-row room lookup and the navigation to the parameter screen.
     */
    private DevLinkModel mDevLinkPresenter;
    
    /**
     * Starts from the caller's INTENT_OBJECT extra, is created or filled in when a selection
     * result arrives, and is then sent back as the result.
     */
    private BLModuleDevInfo    mBLModuleDevInfo;
    
    private String             mIntentClass;
    
    /**
     * Index passed by the caller as INTENT_INDEX (default 0) and echoed back unchanged in the
     * result intent.
     */
    private int                mPosition;
    
    /**
     * When non-empty, this switches the screen into auto mode: the list is hidden and the first
     * module returned by the filtered query is opened directly.
     */
    private String             mDid;
    
    private ArrayList<String>  mPidList;
    
    private ArrayList<String>  mProtocolList;
    
    /**
     * Set only in onCreate when mDid is present; onResume then calls back() every time the screen
     * resumes.
     */
    private boolean            mIsShouldAutoCLose = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.scene_select_dev_list_layout);
        
        setTitle(R.string.str_add_scene_add_appliances);
        setBackWhiteVisible();
        
        mPosition = getIntent().getIntExtra("INTENT_INDEX", 0);
        mDid = getIntent().getStringExtra("INTENT_ID");
        mPidList = getIntent().getStringArrayListExtra("INTENT_ARRAY");
        mProtocolList = getIntent().getStringArrayListExtra("INTENT_ARRAY_REF");
        mIntentClass = getIntent().getStringExtra("INTENT_CLASS");
        mBLModuleDevInfo = (BLModuleDevInfo)getIntent().getSerializableExtra("INTENT_OBJECT");
        
        // Read from HomePageActivity's static field; initData dereferences it for the family id,
        // so it must be set before this screen opens.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        
        mDevLinkPresenter = new DevLinkPresenter();
        
        findView();
        
        // The query starts before any adapter exists, so both callbacks check for a null adapter;
        // in auto mode no adapter is ever created.
        initData();
        
        if (!TextUtils.isEmpty(mDid)) {
            mIsShouldAutoCLose = true;
            mModuleListView.setVisibility(View.GONE);
        } else {
            initView();
        }
    }
    
    private void findView() {
        mModuleListView = (ListView)findViewById(R.id.dev_listview);
        // Position indexes mModuleList directly, which matches the rows because the adapter
        // displays that same list.
        mModuleListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                toEditModuleStatus(mModuleList.get(position));
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mIsShouldAutoCLose) {
            back();
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Keeps mIntentClass in step with the latest intent before the result is parsed.
        mIntentClass = intent.getStringExtra("INTENT_CLASS");
        try2ParseSelectDevResult(intent);
    }
    
    private void try2ParseSelectDevResult(Intent intent) {
        // Created here when the caller supplied no INTENT_OBJECT, so a result can still be built.
        if (mBLModuleDevInfo == null) {
            mBLModuleDevInfo = new BLModuleDevInfo();
        }
        
        String cmdName = intent.getStringExtra("INTENT_NAME");
        BLModuleInfo blModuleInfo = (BLModuleInfo)intent.getSerializableExtra("INTENT_MODEL");
        BLDeviceInfo blDeviceInfo = (BLDeviceInfo)intent.getSerializableExtra("INTENT_DEVICE");
        
        // INTENT_MODEL takes priority over INTENT_DEVICE; with neither, the method returns without
        // setting a result or closing.
        if (blModuleInfo != null) {
            mBLModuleDevInfo.setDid(blModuleInfo.getDid());
            mBLModuleDevInfo.setSdid(blModuleInfo.getSubDevId());
        } else if (blDeviceInfo != null) {
            // A device with a parent id is a sub-device: pdid "P1" with did "S1" gives did P1 and
            // sdid S1, while an empty pdid with did "D1" gives did D1 and sdid null.
            String did = TextUtils.isEmpty(blDeviceInfo.getPdid()) ? blDeviceInfo.getDid() : blDeviceInfo.getPdid();
            String sdid = TextUtils.isEmpty(blDeviceInfo.getPdid()) ? null : blDeviceInfo.getDid();
            mBLModuleDevInfo.setDid(did);
            mBLModuleDevInfo.setSdid(sdid);
        } else {
            return;
        }
        
        // A missing INTENT_DATA leaves the command with its name and an empty parameter list.
        ArrayList<BLStdData> list = (ArrayList<BLStdData>)intent.getSerializableExtra("INTENT_DATA");
        BLCutomSceneCmdItemInfo info = new BLCutomSceneCmdItemInfo();
        info.setName(cmdName);
        info.getCmdParamList().clear();
        if (list != null) {
            // Each BLStdData becomes one command parameter, with its param names and values copied
            // over in their original order.
            for (BLStdData blStdData : list) {
                BLCustomSceneCmdParam param = new BLCustomSceneCmdParam();
                param.getParams().addAll(blStdData.getParams());
                param.getVals().addAll(blStdData.getVals());
                info.getCmdParamList().add(param);
            }
        }
        
        // The whole command item, with its name and parameter list, is stored as JSON text in
        // extend.
        mBLModuleDevInfo.setExtend(JSON.toJSONString(info));
        
        Intent resultIntent = new Intent();
        resultIntent.putExtra("INTENT_OBJECT", mBLModuleDevInfo);
        resultIntent.putExtra("INTENT_INDEX", mPosition);
        setResult(RESULT_OK, resultIntent);
        // Closes only after the result is set, so the caller receives RESULT_OK with the updated
        // object and index.
        back();
    }
    
    private void toEditModuleStatus(BLModuleInfo blModuleInfo) {
        // Opens the parameter-selection screen for the tapped or auto-selected module, passing
        // this class's name as the originating class.
        mDevLinkPresenter.toLinkDevParamSelectActivity(this, blModuleInfo, SceneSelectDevListActivity.class.getName());
    }
    
    private void initView() {
        mSceneDevAdapter = new SceneDevAdapter(this, mModuleList);
        mModuleListView.setAdapter(mSceneDevAdapter);
    }
    
    private void initData() {
        
        // A caller identified as SceneEditActivity gets the family-wide query with the extra
        // argument 1; any other caller gets a query filtered by mDid, mPidList and mProtocolList.
        if (!TextUtils.isEmpty(mIntentClass) && mIntentClass.equals(SceneEditActivity.class.getName())) {
            mDevLinkPresenter.queryFamilyLinkDevList(new DevLinkQueryListener() {
                @Override
                public void onPreExecute() {
                }
                
                @Override
                public void onPostExecute(List<BLModuleInfo> moduleInfolist) {
                    mModuleList.clear();
                    mModuleList.addAll(moduleInfolist);
                    // the adapter is not created when a device id was passed in
                    if (mSceneDevAdapter != null) {
                        mSceneDevAdapter.notifyDataSetChanged();
                    }
                }
            }, getHelper(), mFamilyInfo.getFamilyId(),1);
        } else {
            mDevLinkPresenter.queryFamilyLinkDevList(new DevLinkQueryListener() {
                
                @Override
                public void onPreExecute() {
                }
                
                @Override
                public void onPostExecute(List<BLModuleInfo> moduleInfolist) {
                    mModuleList.clear();
                    mModuleList.addAll(moduleInfolist);
                    // In auto mode only the first returned module is opened; if that query returns
                    // nothing, control falls to the adapter branch, where the adapter is null, so
                    // the screen stays open with its list hidden.
                    if (!TextUtils.isEmpty(mDid) && !moduleInfolist.isEmpty()) {
                        toEditModuleStatus(moduleInfolist.get(0));
                    } else if (mSceneDevAdapter != null) {
                        mSceneDevAdapter.notifyDataSetChanged();
                    }
                }
            }, getHelper(), mFamilyInfo.getFamilyId(), mDid, mPidList, mProtocolList);
        }
    }
    
    /**
     * Each row depends on the previous item to decide whether to show the room header, so the
     * order of mModuleList controls how rooms are grouped.
     */
    private class SceneDevAdapter extends ArrayAdapter<BLModuleInfo> {
        
        private BLImageLoaderUtils imageLoaderUtils;
        
        public SceneDevAdapter(Context context, List<BLModuleInfo> objects) {
            super(context, 0, 0, objects);
            imageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }
        
        @SuppressLint("InflateParams")
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the tag, so child views are looked up only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.scene_module_item_layout, null);
                holder.lineView = convertView.findViewById(R.id.line_view);
                holder.roomLayout = (LinearLayout)convertView.findViewById(R.id.room_layout);
                holder.roomNameView = (TextView)convertView.findViewById(R.id.room_name_view);
                holder.moduleNameView = (TextView)convertView.findViewById(R.id.module_name_view);
                holder.moduleIconView = (ImageView)convertView.findViewById(R.id.device_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            // The divider is hidden above the first row only.
            holder.lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            
            BLModuleInfo moduleInfo = getItem(position);
            // The room is looked up on every bind by module id; a null result leaves the room name
            // blank.
            BLRoomInfo roomInfo = mDevLinkPresenter.queryDevRoom(moduleInfo.getModuleId());
            if (roomInfo != null) {
                holder.roomNameView.setText(roomInfo.getName());
            } else {
                holder.roomNameView.setText("");
            }
            holder.moduleNameView.setText(moduleInfo.getName());
            imageLoaderUtils.displayImage(moduleInfo.getIconPath(),
                holder.moduleIconView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // Falls back to the default icon when loading finishes without a bitmap.
                        if (loadedImage == null) {
                            ((ImageView)view).setImageResource(R.drawable.default_module_icon);
                        }
                    }
                });
            
            // The header shows on the first row and wherever the looked-up room id differs from
            // the previous item's roomId: modules in rooms A, A, B show headers on rows 0 and 2. A
            // null room always shows the header.
            if (position != 0) {
                BLModuleInfo lastModuleInfo = getItem(position - 1);
                String lastRoomId = lastModuleInfo.getRoomId();
                if (roomInfo != null && roomInfo.getRoomId().equals(lastRoomId)) {
                    holder.roomLayout.setVisibility(View.GONE);
                } else {
                    holder.roomLayout.setVisibility(View.VISIBLE);
                }
            } else {
                holder.roomLayout.setVisibility(View.VISIBLE);
            }
            
            return convertView;
        }
        
        /**
         * Holds a row's child views; it is stored as that row's tag and reused whenever the row is
         * recycled.
         */
        private class ViewHolder {
            public View       lineView;
            public LinearLayout roomLayout;
            public TextView   roomNameView;
            public TextView   moduleNameView;
            public ImageView  moduleIconView;
        }
    }
}
