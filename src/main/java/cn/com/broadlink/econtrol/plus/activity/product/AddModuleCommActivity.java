/*
 * Collects a name and a room for a device or product being added, then either saves it through
 * AddModuleHelper or hands the choices back to the caller as an activity result. Startup reads
 * intent extras and the home page's family, checks the device profile's groups to choose between a
 * free-text name and an appliance picker, and loads the family's rooms into a grid whose extra
 * last cell opens room creation. Each name edit or room tap reruns a duplicate-name check, and the
 * visibility of its hint also decides whether saving may go ahead. Results from the room editor
 * and the appliance picker return through onActivityResult and refresh the rooms or the chosen
 * appliance.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.AddModuleHelper;
import cn.com.broadlink.econtrol.plus.activity.rm.RoomNameEditActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonCallback;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddModuleCommActivity extends TitleActivity {
    private BLFamilyInfo                     mBlFamilyInfo;
    private ImageView                        mInfoImgView;
    private TextView                         mIntoTypeView;
    private EditText                         mNameInputView;
    private ImageView                        mNameClearView;
    private GridView                         mLocationListView;
    private LinearLayout                     mSelectLoadInfoLayout;
    private LinearLayout                     mNameLayout;
    private TextView                         mSelectApplianceNameView;
    private TextView                         mDoneBtnView;
    private List<BLRoomInfo>                 mRoomList          = new ArrayList<BLRoomInfo>();
    private List<BLDevParamsGroupInfo>       mDevGroupList      = new ArrayList<BLDevParamsGroupInfo>();
    private RoomAdapter                      mRoomAdapter;
    private ProductInfoResult.ProductDninfo  mProductinfo;
    private BLDNADevice                      mDeviceInfo;
    private boolean                          mToAddFamily;
    private BLRoomInfo                       mChooseRoom;
    /**
     * Id of a room just created in RoomNameEditActivity; it is held only until the next room
     * reload selects that room, then cleared.
     */
    private String                           mNewCreatRoomId;
    /**
     * Request code for DevApplianceSelectActivity; room creation uses the literal request code 5
     * instead.
     */
    private static final int                 SELECT_APPLIANCE   = 100;
    /**
     * One hint view shows several messages: duplicate name, missing appliance and empty name.
     * While it is visible, checkInput refuses to save.
     */
    private TextView                         mTVDuplicateNameHint;
    //用于校验，名称和房间是否重复的数据源
    private Map<String,Map<String,String>> mHasChooseNameAndRoomMap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setContentView(R.layout.add_module_comm_layout);
        initData();
        findView();
        initView();
        setListener();
        queryFamilyRoomData();
        // The text watcher is attached in setListener, after initView has already filled the name,
        // so that prefill never triggered a check. This call covers it once queryFamilyRoomData
        // has had a chance to pick a default room.
        if (mChooseRoom != null) {
            checkRoomSameName();
        }
    }
    
    private void initData(){
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        // Defaults to true when the extra is absent, which makes saveModule save the module
        // directly instead of returning a result.
        mToAddFamily = getIntent().getBooleanExtra("INTENT_CONFIG", true);
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = getIntent().getParcelableExtra("INTENT_DEVICE");
        mChooseRoom = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mRoomAdapter = new RoomAdapter(this, mRoomList);
        // Unchecked cast; the map is keyed by device did, and each value maps a chosen name to a
        // room id. It may be null, which isHasChooseRoomName treats as having no entries.
        mHasChooseNameAndRoomMap=(Map<String, Map<String, String>>) getIntent().getSerializableExtra("INTENT_DATA");
        // When no room was passed in, the device's stored room is looked up by pDid. A
        // SQLException is only printed and leaves the room null for queryFamilyRoomData to fill.
        if (mChooseRoom == null && mDeviceInfo != null && !TextUtils.isEmpty(mDeviceInfo.getpDid())) {
            try {
                FamilyDeviceRelationDao dao = new FamilyDeviceRelationDao(getHelper());
                mChooseRoom = dao.queryDeviceRoom(mDeviceInfo.getpDid());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void findView(){
        mInfoImgView = (ImageView) findViewById(R.id.info_img);
        mIntoTypeView = (TextView) findViewById(R.id.info_type);
        mNameInputView = (EditText) findViewById(R.id.name_input);
        mNameClearView = (ImageView) findViewById(R.id.name_clear);
        mSelectApplianceNameView = (TextView) findViewById(R.id.loadinfo_view);
        mDoneBtnView = (TextView) findViewById(R.id.done_btn);
        mLocationListView = (GridView) findViewById(R.id.location_list);
        mSelectLoadInfoLayout = (LinearLayout) findViewById(R.id.select_loadinfo_layout);
        mNameLayout = (LinearLayout) findViewById(R.id.name_layout);
        mTVDuplicateNameHint = (TextView) findViewById(R.id.tv_duplicate_name_hint);

    }
    
    private void initView(){
        if (mProductinfo != null) {
            // The title prefers the product model and falls back to the device name; with neither,
            // the layout's default title stays.
            setTitle(getString(R.string.str_common_add) + mProductinfo.getModel());
        } else if (mDeviceInfo != null) {
            setTitle(getString(R.string.str_common_add) + mDeviceInfo.getName());
        }
        
        // 加载设备图片
        if (mProductinfo != null) {
            String url = BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon());
            BLImageLoaderUtils.getInstence(AddModuleCommActivity.this).displayImage(url, mInfoImgView, null);
            mIntoTypeView.setText(mProductinfo.getModel());
        }
       
        mNameClearView.setVisibility(View.VISIBLE);
        mLocationListView.setAdapter(mRoomAdapter);
        if(mDeviceInfo!=null){
            BLDevProfileInfo devProfileInfo=BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
            if(devProfileInfo!=null&&devProfileInfo.getGroups()!=null){
                // The device profile's groups replace the empty default list only when both the
                // profile and its groups are non-null.
                mDevGroupList=devProfileInfo.getGroups();
            }
        }
        // Exactly one group switches the screen to appliance-picker mode: the picker row is shown
        // and the name row is hidden. Zero or several groups show the name row instead. For
        // example, a profile with 2 groups gives the name row, prefilled with the product name
        // when a product is present.
        mSelectLoadInfoLayout.setVisibility(mDevGroupList.size()==1?View.VISIBLE:View.GONE);
        mNameLayout.setVisibility(mDevGroupList.size()==1?View.GONE:View.VISIBLE);
        mNameInputView.setText(mDevGroupList.size()!=1&&mProductinfo!=null?mProductinfo.getName():null);
        
        // A non-empty name passed by the caller overrides the prefill above, in both modes.
        String name = getIntent().getStringExtra("INTENT_NAME");
        if (!TextUtils.isEmpty(name)) {
            mNameInputView.setText(name);
        }
        
    }
    
    private void setListener(){
        mNameInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon hides only on an empty field; whitespace-only text still counts
                // as non-empty here.
                if(s.length()==0){
                    mNameClearView.setVisibility(View.INVISIBLE);
                }else{
                    mNameClearView.setVisibility(View.VISIBLE);
                }
                checkRoomSameName();
            }
        });
        
        mNameClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNameInputView.setText("");
            }
        });
        mDoneBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveModule();
            }
        });
        
        mLocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter reports one more cell than there are rooms, so position == size is
                // the trailing add-room cell. With rooms A and B, tapping position 2 opens the
                // room editor with INTENT_POSITION 2.
                if (position == mRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(AddModuleCommActivity.this, RoomNameEditActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    intent.putExtra("INTENT_TYPE", 1);
                    intent.putExtra("INTENT_POSITION", mRoomList.size());
                    startActivityForResult(intent, 5);
                } else {
                    mChooseRoom = mRoomList.get(position);
                    // Redraws the grid so the newly chosen room gets the highlighted border, then
                    // rechecks the name against that room.
                    mRoomAdapter.notifyDataSetChanged();
                    checkRoomSameName();
                }
                
            }
        });
        mSelectLoadInfoLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The view's tag holds the appliance chosen earlier. On the first tap there is
                // none, so a new one is built from the single group; this mode is shown only when
                // the list has exactly one entry.
                BLInstantiationDevGroupInfo gInfo=(BLInstantiationDevGroupInfo) v.getTag();
                if(gInfo==null){
                    gInfo=new BLInstantiationDevGroupInfo(mDevGroupList.get(0));
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mChooseRoom);
                intent.putExtra("INTENT_DATA", gInfo);
                intent.setClass(AddModuleCommActivity.this, DevApplianceSelectActivity.class);
                startActivityForResult(intent, SELECT_APPLIANCE);
            }
        });
    }
    
    /**
     * Does nothing when there is no family. Otherwise it reloads all of the family's rooms into
     * the shared list the adapter reads.
     */
    private void queryFamilyRoomData(){
        if (mBlFamilyInfo != null) {
            try {
                FamilyRoomRelationDao dao = new FamilyRoomRelationDao(getHelper());
                mRoomList.clear();
                mRoomList.addAll(dao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
                mRoomAdapter.notifyDataSetChanged();
                
                if (!TextUtils.isEmpty(mNewCreatRoomId)) {
                    // Selects the room whose id matches the one just created. The loop does not
                    // break, so if ids ever repeated, the last match would win.
                    for (BLRoomInfo room : mRoomList) {
                        if (room.getRoomId().equals(mNewCreatRoomId)) {
                            mChooseRoom = room;
                        }
                    }
                    // Cleared so that later reloads do not force this room again over the user's
                    // choice.
                    mNewCreatRoomId = null;
                }
                
                // Falls back to the first room only when nothing is chosen, so a room passed in or
                // found in initData is kept.
                if (mChooseRoom == null && !mRoomList.isEmpty()) {
                    mChooseRoom = mRoomList.get(0);
                }
                
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void saveModule() {

        if (checkInput()) {
            String name = mNameInputView.getText().toString().trim();
            // checkInput has already ensured that mChooseRoom is non-null before this dereference.
            String roomId = mChooseRoom.getRoomId();
            String icon = mProductinfo != null ? BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()) : null;
            String extend=null;
            // In picker mode, the chosen appliance replaces the product icon with its own icon and
            // supplies the extend string packed by BLModuleUtils.
            BLInstantiationDevGroupInfo  gInfo=(BLInstantiationDevGroupInfo) mSelectLoadInfoLayout.getTag();
            if(gInfo!=null){
               extend = BLModuleUtils.rePackageModuleExtend(null, gInfo);
               icon=gInfo.getVDevice().getShowIcon();
            }
            // Either saves immediately through the shared helper, which also gets the room list
            // and adapter, or returns the room, icon, name, extend and device to the caller with
            // RESULT_OK.
            if (mToAddFamily) {
                AddModuleHelper.getInstance(AddModuleCommActivity.this, mProductinfo, mDeviceInfo, mRoomList, mRoomAdapter).saveCommonModule(name, icon, roomId,extend);

            } else {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mChooseRoom);
                intent.putExtra("INTENT_ICON", icon);
                intent.putExtra("INTENT_NAME", name);
                intent.putExtra("INTENT_EXTEND", extend);
                intent.putExtra("INTENT_DEVICE",mDeviceInfo);
                setResult(RESULT_OK, intent);
                super.back();
            }
        }
    }
    
    /**
     * Checks run in order and the first failure wins: appliance not picked, empty name, no room,
     * then any visible hint. The last check is what blocks a duplicate name flagged by
     * checkRoomSameName.
     */
    private boolean checkInput() {
        if(mSelectLoadInfoLayout.getVisibility()==View.VISIBLE&&mSelectLoadInfoLayout.getTag()==null){
            mTVDuplicateNameHint.setVisibility(View.VISIBLE);
            mTVDuplicateNameHint.setText(R.string.str_select_device_applliance);
            return false;
        }

       if(mNameLayout.getVisibility()==View.VISIBLE&&mNameInputView.getText().toString().trim().equals("")){
           mTVDuplicateNameHint.setVisibility(View.VISIBLE);
           mTVDuplicateNameHint.setText(R.string.err_null_name);
           return false;
       }

        if (mChooseRoom == null) {
            Toast.makeText(this, R.string.str_appliances_choose_room_please, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Because the earlier failures also leave this hint visible, it stays visible after they
        // are corrected until checkRoomSameName runs again after a name edit, a room tap or an
        // appliance pick.
        if(mTVDuplicateNameHint.getVisibility()==View.VISIBLE){
            return false;
        }

        return true;
    }

        /**
         * Without a chosen room there is nothing to compare against, and the hint is left as it
         * is.
         */
        private void checkRoomSameName(){
            if(mChooseRoom==null){
                return;
            }
            String name = mNameInputView.getText().toString().trim();
            //判断数据库是否有重复名字在同一房间
            if(BLModuleUtils.nameExist(getHelper(), mChooseRoom.getRoomId(), name)){
                mTVDuplicateNameHint.setVisibility(View.VISIBLE);
            }else if(isHasChooseRoomName(name)){//判断配置的所有设备是否有重复名字在同一房间
                mTVDuplicateNameHint.setVisibility(View.VISIBLE);
            }else{
                mTVDuplicateNameHint.setVisibility(View.GONE);
            }
            // The text is reset to the duplicate message even when the hint is hidden, replacing
            // any message that checkInput set earlier.
            mTVDuplicateNameHint.setText(R.string.str_device_add_duplicate_name_hint);
        }

    /**
     * Returns true when another device's entry pairs this exact name with the chosen room. For
     * example, with {"d1": {"Lamp": "r1"}}, choosing "Lamp" in r1 for device d2 returns true,
     * while the same choice for d1 returns false because the current device's own entry is
     * skipped.
     */
    private boolean isHasChooseRoomName(String name){
        if(mHasChooseNameAndRoomMap!=null&&mHasChooseNameAndRoomMap.size()>0){
            for(String did:mHasChooseNameAndRoomMap.keySet()){
                if(!did.equals(mDeviceInfo.getDid())){
                    Map<String, String> map=mHasChooseNameAndRoomMap.get(did);
                    for(String key:map.keySet()){
                        if(key.equals(name)&&map.get(key).equals(mChooseRoom.getRoomId())){
                            return true;
                        }
                    }
                }
            }

        }
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new room was created: remember its id and reload rooms so it becomes the selection.
        if (resultCode == RESULT_OK && requestCode == 5) {
            mNewCreatRoomId = data.getStringExtra("INTENT_ID");
            queryFamilyRoomData();
        }else if(resultCode == RESULT_OK && requestCode == SELECT_APPLIANCE){
            BLInstantiationDevGroupInfo gInfo=data.getParcelableExtra("INTENT_DATA");
            if(gInfo!=null){
                // Storing the appliance in the row's tag is what checkInput and saveModule later
                // read. Setting the name text also fires the watcher, which reruns the duplicate
                // check.
                mSelectLoadInfoLayout.setTag(gInfo);
                mNameInputView.setText(gInfo.getVDevice().getName());
                mSelectApplianceNameView.setText(gInfo.getVDevice().getName());
            }
        }
    }
    
    @Override
    protected void back() {
        // Two specific product ids have an extend value that is released through
        // CameraAccessTokenHelper before leaving. One id builds it from the device did and extend;
        // the other takes the extend passed in by the caller.
        String extend = "";
        if (mDeviceInfo != null && mDeviceInfo.getPid().equals("0000000000000000000000008d270000")) {
            extend = BLConstants.EZCameraConstants.getExtendSn(mDeviceInfo.getDid(), mDeviceInfo.getExtend());
        } else if (mDeviceInfo != null && mDeviceInfo.getPid().equals("00000000000000000000000021270000")) {
            extend = getIntent().getStringExtra("INTENT_EXTEND");
        }
        // With a non-empty extend, the screen closes only from the success callback of the async
        // delete. Only the other branch sets RESULT_CANCELED.
        if(!TextUtils.isEmpty(extend)){
            CameraAccessTokenHelper.getInstance().delDevAsync(mApplication, new BLCommonCallback<String>() {
                @Override
                public void onSucc(String result) {
                    AddModuleCommActivity.super.back();
                }
            }, true, extend);
        }else{
            setResult(RESULT_CANCELED);
            super.back();
        }
    }
    
    private class RoomAdapter extends BaseAdapter {
        private Context mContext;
        private List<BLRoomInfo> mRoomDataList;
        
        public RoomAdapter(Context context, List<BLRoomInfo> roomDataList) {
            mContext = context;
            mRoomDataList = roomDataList;
        }
        
        @Override
        public int getCount() {
            // The extra cell at the end is the add-room button, drawn by the else branch of
            // getView.
            return mRoomDataList.size()+1;
        }
        
        @Override
        public Object getItem(int position) {
            // Item lookups are not used. The click listener reads mRoomList directly by position,
            // which works because this adapter holds that same list instance.
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard view-holder reuse: a new cell is inflated only when none is recycled, and
            // its child views are cached in the tag.
            if(convertView==null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.add_module_comm_room_item_layout, null);
                holder.textLayout = (LinearLayout)convertView.findViewById(R.id.text_layout);
                holder.textView = (TextView) convertView.findViewById(R.id.text_view);
                holder.textImg = (ImageView) convertView.findViewById(R.id.text_img);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            if (position < mRoomDataList.size()) {
                // Recycled cells may have been the add-room cell, so image and text visibility are
                // set again on every bind.
                holder.textImg.setVisibility(View.GONE);
                holder.textView.setVisibility(View.VISIBLE);
                // Rooms are compared by id rather than by instance, so the highlight survives a
                // reload that creates new room objects.
                if (mChooseRoom != null && mRoomDataList.get(position).getRoomId().equals(mChooseRoom.getRoomId())) {
                    holder.textLayout.setBackgroundResource(R.drawable.border_rect_yellow);
                    holder.textView.setTextColor(mContext.getResources().getColor(R.color.bl_yellow_color));
                } else {
                    holder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                    holder.textView.setTextColor(mContext.getResources().getColor(R.color.gray));
                }
                holder.textView.setText(mRoomDataList.get(position).getName());
            } else {
                // The add-room cell is always gray and shows only its image.
                holder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                holder.textView.setVisibility(View.GONE);
                holder.textImg.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
        
        private class ViewHolder{
            private LinearLayout textLayout;
            private TextView textView;
            private ImageView textImg;
        }
    }
}
