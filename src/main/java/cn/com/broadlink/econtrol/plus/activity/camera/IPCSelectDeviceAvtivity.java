/*
 * Shows the current family's linkable devices as a list of names and icons and sends the tapped
 * one on to parameter selection. onCreate wires the list view, the click listener and an adapter
 * backed by mModuleList, then asks DevLinkModel for the family's devices. The query callback
 * refills mModuleList and refreshes the adapter. A tap hands the chosen BLModuleInfo and
 * IPCSetIFTTTActivity's class name to the same model.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.DevLinkModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.DevLinkPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.DevLinkQueryListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class IPCSelectDeviceAvtivity extends TitleActivity {

    private ListView      mModuleListView;
    private ModuleAdapter mModuleAdapter;

    /**
     * The adapter is built on this same list instance, so clearing and refilling it and then
     * calling notifyDataSetChanged updates the rows, and click positions index straight into it.
     */
    private List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();

    private DevLinkModel    mDevLinkPresenter;
    private BLFamilyInfo    mFaamilyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1_select_device_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_execute_order);

        // Read from a static field on HomePageActivity; loadData calls getFamilyId on it, so it
        // must be set before this screen opens.
        mFaamilyInfo = HomePageActivity.mBlFamilyInfo;
        mDevLinkPresenter = new DevLinkPresenter();
        // findView must run before setListener and setAdapter, because both use mModuleListView.
        findView();
        setListener();
        mModuleAdapter = new ModuleAdapter(IPCSelectDeviceAvtivity.this, mModuleList);
        mModuleListView.setAdapter(mModuleAdapter);
        // The adapter is attached before loading, so the callback's notifyDataSetChanged always
        // has an adapter to refresh.
        loadData();
    }

    private void findView() {
        mModuleListView = (ListView) findViewById(R.id.module_listview);
    }

    private void setListener() {
        mModuleListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                BLModuleInfo item = mModuleList.get(position);
                selectModuleState(item);
            }
        });
    }

    private void selectModuleState(BLModuleInfo baseLinkDev) {
        // The target activity's name is passed as a string, not a class reference.
        mDevLinkPresenter.toLinkDevParamSelectActivity(IPCSelectDeviceAvtivity.this, baseLinkDev, IPCSetIFTTTActivity.class.getName());
    }

    private void loadData() {
        mDevLinkPresenter.queryFamilyLinkDevList(new DevLinkQueryListener() {

            @Override
            public void onPreExecute() {}

            @Override
            public void onPostExecute(List<BLModuleInfo> result) {
                // Clearing first makes each result replace the list rather than append duplicates.
                mModuleList.clear();
                mModuleList.addAll(result);
                mModuleAdapter.notifyDataSetChanged();
            }

        }, getHelper(), mFaamilyInfo.getFamilyId(), -1);
    }

    private class ModuleAdapter extends ArrayAdapter<BLModuleInfo> {

        private BLImageLoaderUtils mBlImageLoaderUtils;

        public ModuleAdapter(Context context, List<BLModuleInfo> objects) {
            // Both resource ids are 0 because getView inflates and binds its own row layout, so
            // ArrayAdapter's default text binding is never used.
            super(context, 0, 0, objects);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled: a new view gets a ViewHolder stored as its tag, and a reused view
            // reads the holder back to skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.list_module_item_layout, null);
                holder.deivceIconView = (ImageView) convertView.findViewById(R.id.device_icon_view);
                holder.deivceNameView = (TextView) convertView.findViewById(R.id.device_name_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BLModuleInfo item = getItem(position);
            // A null item leaves a recycled row showing its previous name and icon.
            if (item != null) {
                holder.deivceNameView.setText(item.getName());
                mBlImageLoaderUtils.displayImage(item.getIconPath(), holder.deivceIconView, null);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView deivceIconView;
            TextView  deivceNameView;
        }
    }
}
