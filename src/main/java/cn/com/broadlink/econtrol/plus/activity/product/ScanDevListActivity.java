/*
 * Shows a list of devices the calling screen has already found and lets the user pick one to
 * configure. onCreate reads the devices, room, config type, product info and product type from
 * intent extras. It then sets up the views, the adapter with a footer tip, and the click handlers,
 * in that order. Tapping a device row starts a DeviceConfigTask for it and reports the attempt.
 * Tapping the no-device view leads to a multi-page info flow or to a step-by-step config screen,
 * depending on the config type, and a RESULT_OK from the info flow is passed on to this screen's
 * caller as an AP config result.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigInfosActivity.PageConfig;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigInfosActivity.PageConfig.Param;
import cn.com.broadlink.econtrol.plus.activity.product.configView.CardViewPageConfig;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.common.app.DeviceConfigTask;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ScanDevListActivity extends TitleActivity {

    /**
     * Replaced in onCreate by the INTENT_ARRAY extra. The adapter's getCount and the click handler
     * both call size() on it, so callers must supply that extra.
     */
    private List<BLDNADevice>     mDeviceList   = new ArrayList<BLDNADevice>();

    private BLModuleInfoDao       mBlModuleInfoDao;

    private DeviceAdapter         mDeviceAdapter;

    /**
     * Room the chosen device is added to; it is passed unchanged to DeviceConfigTask and
     * ConfigStepActivity.
     */
    private BLRoomInfo            mRoomInfo;

    private FamilyRoomRelationDao mFamilyRoomRelationDao;

    private ListView              mDeviceListView;

    private TextView              mNoDeviceView;

    /**
     * getView checks this for null, but item clicks and intoApPage call its getters directly, so
     * those paths need the INTENT_OBJECT extra to be set.
     */
    public ProductInfoResult.ProductDninfo mProductinfo;

    /**
     * Read with a default of 11 and only forwarded to ConfigInfosActivity as INTENT_ACTION.
     */
    private int                   mProductType;

    /**
     * Decides what the no-device view does: CONFIG_CO opens the info flow, CONFIG_AP opens
     * ConfigStepActivity, and any other value does nothing. It is also reported with each device
     * click.
     */
    private int                   mConfigType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_dev_list_layout);

        mDeviceList = getIntent().getParcelableArrayListExtra("INTENT_ARRAY");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mConfigType = getIntent().getIntExtra("INTENT_DATA", 0);
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");

        mProductType = getIntent().getIntExtra("INTENT_ACTION", 11);

        // findView must run first because every later step uses the view fields. Inside initData
        // the footer is added before setAdapter, as ListView on older platform versions accepts
        // footers only before an adapter is set.
        findView();
        initView();
        initData();
        setListener();
    }

    private void initData() {
        // If either DAO constructor throws, the adapter is never created or attached and the
        // footer is never added, so the list shows neither rows nor tip.
        try {
            mBlModuleInfoDao = new BLModuleInfoDao(getHelper());
            mFamilyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            mDeviceAdapter = new DeviceAdapter(ScanDevListActivity.this);
            addFootView();
            mDeviceListView.setAdapter(mDeviceAdapter);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the tip shown below the device rows, with 15 dp side padding and 10 dp vertical
     * padding converted to pixels by dip2px, and 14 dp gray text.
     */
    private void addFootView() {
        TextView textView = new TextView(this);
        textView.setPadding(BLCommonUtils.dip2px(this, 15), BLCommonUtils.dip2px(this, 10), BLCommonUtils.dip2px(this, 15),
            BLCommonUtils.dip2px(this, 10));
        textView.setText(getString(R.string.str_add_reset_device_tip));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(getResources().getColor(R.color.gray));
        mDeviceListView.addFooterView(textView);
    }

    private void findView() {
        mDeviceListView = (ListView) findViewById(R.id.dev_listview);
        mNoDeviceView = (TextView) findViewById(R.id.no_device_view);
    }

    private void setListener() {
        mDeviceListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // the footer tip row has no device behind it
                if (position >= mDeviceList.size()) {
                    return;
                }
                BLDNADevice device = mDeviceList.get(position);
                // Configuration runs off the UI thread on the application's shared executor, using
                // the room and product info this screen was opened with.
                new DeviceConfigTask(ScanDevListActivity.this, mRoomInfo, mProductinfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, device);
                
                // The attempt is reported as successful as soon as the task is started, without
                // waiting for its outcome.
                BLAppDataUploadUtils.DeviceCfg.onConfig(mProductinfo.getPid(), mConfigType, true);
            }
        });

        mNoDeviceView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mConfigType == CardViewPageConfig.CONFIG_CO) {
                    intoApPage();
                } else if (mConfigType == CardViewPageConfig.CONFIG_AP) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_ROOM", mRoomInfo);
                    intent.putExtra("INTENT_OBJECT", mProductinfo);
                    intent.putExtra("INTENT_CONFIG_FLAG", ConfigStepActivity.CONFIG_FLAG);
                    // The step screen is started in a new task while this screen stays open, and
                    // no result is awaited from it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(ScanDevListActivity.this, ConfigStepActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    private void initView() {
        setBackWhiteVisible();
        setTitle(getString(R.string.str_search_device));
    }

    /**
     * Caches a row's subviews in the row's tag so that recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView  deviceName;
        ImageView deviceIcon;
        TextView  deviceRoomInfo;
        View      divideView;
    }

    /**
     * Reads the outer mDeviceList directly, so rows always mirror that field; the footer is added
     * by the ListView and is not counted here.
     */
    private class DeviceAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public DeviceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler indexes mDeviceList by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.scan_dev_list_item_layout, null);
                holder.deviceName = (TextView) view.findViewById(R.id.device_name);
                holder.deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
                holder.deviceRoomInfo = (TextView) view.findViewById(R.id.device_room);
                holder.divideView = view.findViewById(R.id.divide_view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The last device row hides its divider; INVISIBLE keeps the divider's space so row
            // heights stay equal.
            if (position == (getCount() - 1)) {
                holder.divideView.setVisibility(View.INVISIBLE);
            } else {
                holder.divideView.setVisibility(View.VISIBLE);
            }

            BLDNADevice device = (BLDNADevice) getItem(position);
            // Cleared first because a recycled row may still hold the room text of another device.
            holder.deviceRoomInfo.setText("");
            try {
                // The room text is filled in only when a master module record exists for the
                // device's did.
                BLModuleInfo module = mBlModuleInfoDao.queryMasterModuleInfo(device.getDid());
                if (module != null) {
                    holder.deviceRoomInfo.setText(getFamilyAndRoomName(module));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Every row shows the same product model and icon, so rows differ only in their room
            // text.
            if (mProductinfo != null) {
                holder.deviceName.setText(mProductinfo.getModel());
                BLImageLoaderUtils.getInstence(ScanDevListActivity.this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()),
                    holder.deviceIcon, null);
            }
            return view;
        }
    }

    /**
     * Walks the whole family list and keeps the name of the last family whose id equals the
     * module's, then asks the relation DAO for the module's room. The two names are joined with a
     * space: family "Home" and room "Kitchen" give "Home Kitchen", and when neither is found the
     * result is a single space. A SQLException ends the lookup early and keeps what was found
     * before it.
     */
    private String getFamilyAndRoomName(BLModuleInfo module) {
        String familyName = "";
        String roomName = "";
        try {
            List<BLFamilyInfo> familyList = BLFamilyManager.getInstance(ScanDevListActivity.this).getFamilyList();
            for (BLFamilyInfo familyInfo : familyList) {
                if (familyInfo.getFamilyId().equals(module.getFamilyId())) {
                    familyName = familyInfo.getName();
                }
            }

            BLRoomInfo roomInfo = mFamilyRoomRelationDao.queryRoomInfoByModuleInfo(module);

            if (roomInfo != null) {
                roomName = roomInfo.getName();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return familyName + " " + roomName;
    }

    /**
     * Builds three pages and adds them to the PageConfig list in this order: a reset confirmation
     * with the product's reset text, a search page, and a search-error page with a WLAN picture
     * whose next button carries NEXT_WIFI_SET and RESULT_OK. Each title reads the add label, a
     * space and the model. The info screen is opened with request code 1, which onActivityResult
     * checks.
     */
    private void intoApPage() {
        Param apConfirmParam = new Param();
        apConfirmParam.setTitle(getResources().getString(R.string.str_common_add) + " " + mProductinfo.getModel());
        apConfirmParam.setTypeStr(mProductinfo.getModel());
        apConfirmParam.setInfoStr(mProductinfo.getResettext());
        apConfirmParam.setNextStr(getString(R.string.str_common_next));

        Param serachParam = new Param();
        serachParam.setTitle(getResources().getString(R.string.str_common_add) + " " + mProductinfo.getModel());
        serachParam.setTypeStr(mProductinfo.getModel());
        serachParam.setInfoStr(getString(R.string.str_devices_device_config_fail_orther_try_wifi_info2));
        serachParam.setNextStr(getString(R.string.str_common_next));

        Param serachErrorParam = new Param();
        serachErrorParam.setTitle(getResources().getString(R.string.str_common_add) + " " + mProductinfo.getModel());
        serachErrorParam.setImgID(R.drawable.ap_picture_wlan);
        serachErrorParam.setInfoStr(getString(R.string.str_devices_device_config_fail_orther_try_wifi_info4));
        serachErrorParam.setNextStr(getString(R.string.str_into_wifi_set));
        serachErrorParam.setNextCmd(ConfigInfosActivity.NEXT_WIFI_SET);
        serachErrorParam.setResultCode(RESULT_OK);

        PageConfig pageConfig = new PageConfig();
        pageConfig.getParamArrayList().add(apConfirmParam);
        pageConfig.getParamArrayList().add(serachParam);
        pageConfig.getParamArrayList().add(serachErrorParam);

        Intent intent = new Intent();
        intent.setClass(ScanDevListActivity.this, ConfigInfosActivity.class);
        intent.putExtra("INTENT_VALUE", pageConfig);
        intent.putExtra("INTENT_OBJECT", mProductinfo);
        intent.putExtra("INTENT_ACTION", mProductType);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request 1 is handled: the caller gets RESULT_OK with INTENT_VALUE set
        // to CONFIG_AP, and this screen closes. Any other result leaves it open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_VALUE", CardViewPageConfig.CONFIG_AP);
            setResult(RESULT_OK, intent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
