/*
 * Lists a device's parameter groups and lets the user link each group to an appliance. onCreate
 * takes the module, the group list and the device from the launching intent, then
 * QueryProductInfoTask fetches the product info off the main thread. Only when that task finishes
 * is the adapter built and the linked instances loaded from the module. Tapping a row opens
 * DevApplianceSelectActivity with the matching instance, or a new one, and the result either swaps
 * that instance in mInstanceGroupList or reloads the list from the returned module.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class DevGroupsActivity extends TitleActivity{

    /**
     * Request code that onActivityResult checks, so only results from the appliance picker are
     * handled.
     */
    private static final int SELECT_APPLIANCE       = 100;

    private ListView                    mDevGroupListview;
    private GroupAdapter                mGroupAdapter;

    private BLProductManager            mProductManager;
    private BLDeviceInfo                mDeviceInfo;
    private ProductInfoResult.ProductDninfo mProductInfo;
    /**
     * The empty list is replaced in onCreate by the intent extra, and the adapter wraps that same
     * list, so a row position indexes it directly.
     */
    private List<BLDevParamsGroupInfo>  mDevGroupList       = new ArrayList<BLDevParamsGroupInfo>();
    /**
     * Instances linked to groups, matched to entries of mDevGroupList by their params rather than
     * by position.
     */
    private List<BLInstantiationDevGroupInfo> mInstanceGroupList = new ArrayList<BLInstantiationDevGroupInfo>();

    private BLModuleInfo                mModuleInfo;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_groups_layout);
        setTitle(R.string.str_appliances_linked);
        setBackWhiteVisible();

        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        mDevGroupList = (List<BLDevParamsGroupInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mProductManager = BLProductManager.getInstance();

        findView();
        setListener();

        // The adapter is built only in onPostExecute, so the list stays empty and unclickable
        // until the product info query returns.
        new QueryProductInfoTask().execute();
    }

    private void findView() {
        mDevGroupListview = (ListView) findViewById(R.id.dev_group_listview);
    }

    private void setListener() {
        mDevGroupListview.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                toSelectAppliance(mDevGroupList.get(position), position);
            }
        });
    }

    /**
     * Rebuilds the instance list through BLModuleUtils from the module's extend value. With no
     * module, or a null parse result, the old entries stay and only a redraw happens. It calls
     * notifyDataSetChanged, so it must run after mGroupAdapter exists, as it does from
     * onPostExecute and onActivityResult.
     */
    private void getInstantiationDevGroupInfo() {
        if (mModuleInfo != null) {
            List<BLInstantiationDevGroupInfo> groupInfos = BLModuleUtils.getInstantiationDevGroupInfo(mModuleInfo.getExtend());
            if (groupInfos != null) {
                mInstanceGroupList.clear();
                mInstanceGroupList.addAll(groupInfos);
            }
        }
        mGroupAdapter.notifyDataSetChanged();
    }

    private void toSelectAppliance(BLDevParamsGroupInfo info, int position) {

        // Looks up the existing instance for this group by its params, so a group keeps its link
        // even if the two lists differ in order.
        BLInstantiationDevGroupInfo instanceDevParams = BLModuleUtils.queryGroupInfo(mInstanceGroupList, info.getParams());
        // 为空则增加新的子设备
        if (instanceDevParams == null) {
            instanceDevParams = new BLInstantiationDevGroupInfo(info);
        } else {
            // 不为空 只修改group名称
            instanceDevParams.setName(info.getName());
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_DATA", instanceDevParams);
        intent.putExtra("INTENT_MODULE", mModuleInfo);
        intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
        // The row position goes along so the picker knows which group slot is being edited.
        intent.putExtra("INTENT_INDEX", position);
        intent.setClass(this, DevApplianceSelectActivity.class);
        startActivityForResult(intent, SELECT_APPLIANCE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_APPLIANCE && resultCode == RESULT_OK) {
            if (mModuleInfo == null) {
                // Without a module the returned group takes the place of its instance, which the
                // rows read.
                BLInstantiationDevGroupInfo groupInfo = data.getParcelableExtra("INTENT_DATA");
                // When no earlier instance has the same params, remove gets null and changes
                // nothing, so the returned group is simply appended. When one exists, it is
                // dropped and the returned group is added at the end. The rows still find it,
                // because lookup is by params.
                mInstanceGroupList.remove(BLModuleUtils.queryGroupInfo(mInstanceGroupList, groupInfo.getParams()));
                mInstanceGroupList.add(groupInfo);
                mGroupAdapter.notifyDataSetChanged();
            } else {
                // With a module, the returned module becomes the source of truth and the instance
                // list is rebuilt from it rather than patched.
                mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
                getInstantiationDevGroupInfo();
            }
        }
    }

    private class QueryProductInfoTask extends AsyncTask<Void, Void, ProductInfoResult>{

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(DevGroupsActivity.this, R.string.str_common_loading);
            progressDialog.show();
        }

        @Override
        protected ProductInfoResult doInBackground(Void... params) {
            return mProductManager.queryProducInfo(DevGroupsActivity.this, mDeviceInfo.getPid());
        }

        @Override
        protected void onPostExecute(ProductInfoResult result) {
            super.onPostExecute(result);
            // If the activity is closing, the adapter and list are not set up.
            if (isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            if(result != null){
                if(result.getProductinfo() != null){
                    mProductInfo = result.getProductinfo();
                }
            }
            // A null result or a missing product info leaves mProductInfo null, and getGroupName
            // then falls back to numbered names.
            mGroupAdapter = new GroupAdapter(DevGroupsActivity.this, mDevGroupList);
            mDevGroupListview.setAdapter(mGroupAdapter);
            getInstantiationDevGroupInfo();
        }

    }

    private class GroupAdapter extends ArrayAdapter<BLDevParamsGroupInfo>{

        public GroupAdapter(Context context, List<BLDevParamsGroupInfo> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.dev_groups_item_layout, null);
                holder.itemNameView = (TextView) convertView.findViewById(R.id.item_name_view);
                holder.applianceView = (TextView) convertView.findViewById(R.id.appliance_view);
                convertView.setTag(holder);
            } else{
                holder = (ViewHolder) convertView.getTag();
            }

            BLDevParamsGroupInfo item = getItem(position);
            // Each redraw searches the instance list for this group. A missing instance, or one
            // without a virtual device, shows the "unselected" text.
            BLInstantiationDevGroupInfo devParamsGroup = BLModuleUtils.queryGroupInfo(mInstanceGroupList, item.getParams());
            if (devParamsGroup != null && devParamsGroup.getVDevice() != null) {
                holder.applianceView.setText(devParamsGroup.getVDevice().getName());
            } else {
                holder.applianceView.setText(R.string.str_unselected);
            }
            holder.itemNameView.setText(getGroupName(position));
            return convertView;
        }
        /**
         * Takes the name of the profile group at the same position, parsing the profile again on
         * every call. Example: with two profile groups, position 1 gives the second group's name,
         * while position 2 falls through to the group-name string followed by 3.
         */
        private String getGroupName(int position){
            if(mProductInfo != null){
                BLDevProfileInfo devProfileInfo = BLProfileTools.parseObject(mProductInfo.getProfile());
                if(devProfileInfo!=null && devProfileInfo.getGroups() != null && devProfileInfo.getGroups().size()>0){
                    List<BLDevParamsGroupInfo> groups = devProfileInfo.getGroups();
                    if(position < groups.size()){
                        return groups.get(position).getName();
                    }
                }
            }
            // The fallback number is one-based, so the first row reads with 1 appended.
            return getString(R.string.str_group_name)+(position+1);
        }
        /**
         * Cached in the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder{
            TextView itemNameView;
            TextView applianceView;
        }
    }

}
