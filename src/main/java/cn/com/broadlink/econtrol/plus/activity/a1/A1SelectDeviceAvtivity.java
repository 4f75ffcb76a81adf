/*
 * Asks DevLinkPresenter for the current family's modules and shows each one's name and icon in a
 * list. A tap hands the chosen module to the presenter along with the class name of
 * A1AddIFTTTActivity, which is where the picked command goes next. The list object is shared by
 * the screen and its adapter. The query callback refills it in place and tells the adapter, so the
 * rows and the tap positions always index the same data.
 */
package cn.com.broadlink.econtrol.plus.activity.a1;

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
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.DevLinkModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.DevLinkPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.DevLinkQueryListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the family's modules for the command of an air sensor rule. A chosen module goes to the
 * command picker, which hands the command to A1AddIFTTTActivity.
 */
public class A1SelectDeviceAvtivity extends TitleActivity {

    private ListView           mModuleListView;

    private ModuleAdapter      mModuleAdapter;

    /**
     * This list is the adapter's backing list. It is only ever changed in place, never replaced,
     * so the adapter keeps seeing the current contents.
     */
    private List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();

    private DevLinkModel       mDevLinkPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1_select_device_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_execute_order);

        mDevLinkPresenter = new DevLinkPresenter();
        mModuleListView = (ListView) findViewById(R.id.module_listview);
        mModuleListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mModuleList directly; this is valid because the adapter
                // displays that same list in the same order.
                mDevLinkPresenter.toLinkDevParamSelectActivity(A1SelectDeviceAvtivity.this, mModuleList.get(position),
                        A1AddIFTTTActivity.class.getName());
            }
        });
        mModuleAdapter = new ModuleAdapter(this, mModuleList);
        mModuleListView.setAdapter(mModuleAdapter);

        // The family id is read from the static HomePageActivity.mBlFamilyInfo, and the database
        // helper comes from BaseActivity, which opens it on first use and releases it in
        // onDestroy.
        mDevLinkPresenter.queryFamilyLinkDevList(new DevLinkQueryListener() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(List<BLModuleInfo> result) {
                // Clearing before adding replaces the rows rather than appending to them, so a
                // second result for the same family does not duplicate modules.
                mModuleList.clear();
                mModuleList.addAll(result);
                mModuleAdapter.notifyDataSetChanged();
            }
        }, getHelper(), HomePageActivity.mBlFamilyInfo.getFamilyId(), -1);
    }

    private class ModuleAdapter extends ArrayAdapter<BLModuleInfo> {

        private BLImageLoaderUtils mBlImageLoaderUtils;

        public ModuleAdapter(Context context, List<BLModuleInfo> objects) {
            // Both resource ids are 0 because getView is overridden and inflates its own row
            // layout, so ArrayAdapter never builds a view from them.
            super(context, 0, 0, objects);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: the layout is inflated and its views looked up only when there is
            // no convertView, and the holder kept in the tag saves the findViewById calls on
            // reuse.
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
            holder.deivceNameView.setText(item.getName());
            mBlImageLoaderUtils.displayImage(item.getIconPath(), holder.deivceIconView, null);
            return convertView;
        }

        private class ViewHolder {
            ImageView deivceIconView;
            TextView  deivceNameView;
        }
    }
}
