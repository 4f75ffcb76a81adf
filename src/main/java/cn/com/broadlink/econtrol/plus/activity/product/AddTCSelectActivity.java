/*
 * Shows a product the user wants to add and, when gateway devices are passed in, lists them so one
 * can be picked. Picking a row hands the product and that single gateway to ConfigHelper to start
 * configuration. onCreate reads the product and the device list from intent extras before building
 * the screen, because initView uses both. The adapter's notifyDataSetChanged fills two maps keyed
 * by device did with module and room records from the database, and getView reads those maps to
 * label each row. Both add buttons make the same try2AddDev call on BLCheckFamilyLocUtils.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigHelper;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigProductListener;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLCheckFamilyLocUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddTCSelectActivity extends TitleActivity {

    private LinearLayout            mLLHaveData;
    private LinearLayout            mLLNoData;
    private ImageView               mIVIcon;
    private ImageView               mIVIconNoData;
    private TextView                mTVName;
    private TextView                mTVBrand;
    private TextView                mTVNameNoData;
    private TextView                mTVBrandNoData;
    private ListView                mLVGateway;
    private Button                  mBtnAdd;
    private Button                  mBtnAddOther;

    private ProductInfoResult.ProductDninfo mProductinfo;
    private List<BLDeviceInfo>      mSupportDevList;
    private SelectGatewayAdapter    mSelectGatewayAdapter;

    /**
     * Master module record per gateway did, filled by queryDevModuleInfo; a missing or null entry
     * makes getView blank that row's icon and name.
     */
    private HashMap<String, BLModuleInfo>   mModuleInfoMap = new HashMap<String, BLModuleInfo>();
    /**
     * Room per gateway did, looked up from that device's module record; a null entry leaves the
     * row's room text empty.
     */
    private HashMap<String, BLRoomInfo>     mRoomInfoMap = new HashMap<String, BLRoomInfo>(); 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_tc_gateway_layout);
        setBackWhiteVisible();
        // initView dereferences the product without a null check, so callers must always supply
        // this extra.
        mProductinfo = (ProductInfoResult.ProductDninfo)getIntent().getSerializableExtra("INTENT_OBJECT");
        // May be null or empty; initView then shows only the product and never sets an adapter, so
        // the list has no rows to click.
        mSupportDevList = (List<BLDeviceInfo>)getIntent().getSerializableExtra("INTENT_ARRAY");
        // Views must be found before listeners are attached and before initView fills them.
        findView();
        setListener();
        initView();
    }

    private void findView(){
        mLLHaveData = (LinearLayout)findViewById(R.id.ll_have_data);
        mLLNoData = (LinearLayout)findViewById(R.id.ll_no_data);

        mIVIcon = (ImageView)findViewById(R.id.iv_icon);
        mIVIconNoData = (ImageView)findViewById(R.id.iv_no_data_icon);

        mTVName = (TextView)findViewById(R.id.tv_name);
        mTVBrand = (TextView)findViewById(R.id.tv_brand);
        mTVNameNoData = (TextView)findViewById(R.id.tv_no_data_name);
        mTVBrandNoData= (TextView)findViewById(R.id.tv_no_data_brand);

        mLVGateway = (ListView)findViewById(R.id.lv_gateway);

        mBtnAdd = (Button)findViewById(R.id.btn_add);
        mBtnAddOther = (Button)findViewById(R.id.btn_add_other);
    }

    private void setListener(){
        mLVGateway.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long arg3) {
                // The row position indexes mSupportDevList directly because the
                // adapter serves that list in order.
                toConfigSubDevice(mSupportDevList.get(position));
            }
        });
        mBtnAdd.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLCheckFamilyLocUtils.getInstance(AddTCSelectActivity.this).try2AddDev();
            }
        });
        mBtnAddOther.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Same call as the other button, so both buttons lead to the same add flow from
                // this screen.
                BLCheckFamilyLocUtils.getInstance(AddTCSelectActivity.this).try2AddDev();
            }
        });
    }

    /**
     * Starts configuration for the intent's product with no progress dialog, exposing only the
     * chosen gateway through the listener.
     */
    private void toConfigSubDevice(final BLDeviceInfo getewayDeivce){
        
        ConfigHelper.getInstance(this).toConfigActivity(mProductinfo, null, new ConfigProductListener() {

            @Override
            public BLProgressDialog getProgressDialog() {
                return null;
            }

            @Override
            public List<BLDeviceInfo> getGetwayDevice() {
                // A new one-element list is built on each call, so the config flow sees exactly
                // the gateway from the tapped row.
                List<BLDeviceInfo> list = new ArrayList<BLDeviceInfo>();
                list.add(getewayDeivce);
                return list;
            }
        });
    }

    private void initView(){
        // The title is a formatted string that embeds the product name.
        setTitle(getString(R.string.str_add_device, mProductinfo.getName()));
        // The size check covers an empty list as well as a missing one.
        if(mSupportDevList == null || mSupportDevList.size() <= 0){
            // The icon is loaded only when the product has a shortcut icon; otherwise the image
            // view keeps whatever the layout gives it.
            if(mProductinfo.getShortcuticon() != null)BLImageLoaderUtils.getInstence(AddTCSelectActivity.this).displayImage(
                    BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()), mIVIconNoData, null);
            mTVNameNoData.setText(mProductinfo.getName());
            Object object = mProductinfo.getBrandname();
            mTVBrandNoData.setText((CharSequence) object);
        }else{
            // Switches the visible panel from the no-data layout to the one holding the gateway
            // list.
            mLLHaveData.setVisibility(View.VISIBLE);
            mLLNoData.setVisibility(View.GONE);
            
            if(mProductinfo.getShortcuticon() != null)BLImageLoaderUtils.getInstence(AddTCSelectActivity.this).displayImage(
                    BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()), mIVIcon, null);
            mTVName.setText(mProductinfo.getName());
            Object object = mProductinfo.getBrandname();
            mTVBrand.setText((CharSequence)object);
            
            mSelectGatewayAdapter = new SelectGatewayAdapter();
            mLVGateway.setAdapter(mSelectGatewayAdapter);
            // This explicit call is what fills the module and room maps, since setAdapter does not
            // run queryDevModuleInfo; without it every row would be blank.
            mSelectGatewayAdapter.notifyDataSetChanged();
        }
    }

    private class SelectGatewayAdapter extends BaseAdapter{

        private FamilyRoomRelationDao mRoomDao;

        private BLModuleInfoDao mDao;

        /**
         * If opening a DAO throws SQLException, the exception is only printed and construction
         * continues with that field unset.
         */
        private SelectGatewayAdapter(){
            try {
                mDao = new BLModuleInfoDao(getHelper());
                mRoomDao = new FamilyRoomRelationDao(getHelper());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            // The row count follows mSupportDevList, which initView only hands to an adapter when
            // it is non-empty.
            return mSupportDevList.size();
        }

        @Override
        public BLDeviceInfo getItem(int position) {
            return mSupportDevList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, matching how the item click listener indexes the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;
            // Recycled rows keep their ViewHolder in the view tag, so the child views are looked
            // up only once per inflated row.
            if(view == null){
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.select_tc_gateway_item_layout, parent, false);
                holder.mIVIcon = (ImageView)view.findViewById(R.id.iv_icon);
                holder.mTVName = (TextView)view.findViewById(R.id.tv_name);
                holder.mTVRoom = (TextView)view.findViewById(R.id.tv_room);
                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }
            final BLDeviceInfo devInfo = getItem(position);
            
            String did = devInfo.getDid();
            // getView only reads the prepared maps and never touches the database.
            BLModuleInfo moduleInfo = mModuleInfoMap.get(did);
            BLRoomInfo roomInfo = mRoomInfoMap.get(did);
            if(moduleInfo != null){
                BLImageLoaderUtils.getInstence(AddTCSelectActivity.this).displayImage(moduleInfo.getIconPath(), holder.mIVIcon
                        , null);
                holder.mTVName.setText(moduleInfo.getName());
            }else{
                // Fields are cleared explicitly because a recycled view would otherwise still show
                // the previous row's image and text.
                holder.mIVIcon.setImageDrawable(null);
                holder.mTVName.setText(null);
            }
            if(roomInfo != null){
                holder.mTVRoom.setText(roomInfo.getName());
            }else{
                holder.mTVRoom.setText(null);
            }
            return view;
        }
        
        private class ViewHolder{
            private ImageView mIVIcon;
            private TextView mTVName;
            private TextView mTVRoom;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Every data change re-queries the database for all rows, synchronously on the calling
            // thread.
            queryDevModuleInfo();
        }

        private void queryDevModuleInfo() {
            try {
                // For each device the master module is found by did, then the room by that module;
                // a duplicate did just overwrites its map entries with the same lookup.
                for (int i = 0; i < getCount(); i++) {
                    BLDeviceInfo item = getItem(i);
                    String did = item.getDid();
                    BLModuleInfo moduleInfo =  mDao.queryMasterModuleInfo(did);
                    mModuleInfoMap.put(item.getDid(), moduleInfo);
                    BLRoomInfo roomInfo = mRoomDao.queryRoomInfoByModuleInfo(moduleInfo);
                    mRoomInfoMap.put(item.getDid(), roomInfo);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
