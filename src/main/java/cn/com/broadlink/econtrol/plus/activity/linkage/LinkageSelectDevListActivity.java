/*
 * Shows the current family's linkable devices grouped under room headers, and returns the chosen
 * device property to the caller as a LinkageDevPropertyInfo. onCreate reads the caller's index,
 * property object and select type, then runs findView, initView and initData in that order: the
 * click listener needs the list view, the adapter wraps mModuleList, and the query fills that same
 * list. A tap hands the module to the presenter's parameter-selection launch. When a new intent
 * reaches this activity, its selection extras are copied into the property object, which is set as
 * an OK result together with the original index before the screen closes.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.app.Activity;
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
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDevPropertyInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.DevLinkModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.DevLinkPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.DevLinkQueryListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.data.controller.BLStdData;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class LinkageSelectDevListActivity extends TitleActivity {
    private ListView              mModuleListView;

    private SceneDevAdapter       mSceneDevAdapter;

    private BLFamilyInfo          mFamilyInfo;

    /**
     * Declared as the model type but built as a DevLinkPresenter; it runs the device query,
     * resolves each row's room and launches parameter selection.
     */
    private DevLinkModel mDevLinkPresenter;

    /**
     * Shared by reference with the adapter; initData replaces its contents in place, so the
     * adapter never needs to be rebuilt.
     */
    private List<BLModuleInfo>    mModuleList = new ArrayList<BLModuleInfo>();

    /**
     * Read from "INTENT_TYPE" with a default of 0, and passed unchanged to the parameter-selection
     * launch.
     */
    private int                   mSelectType;
    /**
     * May arrive null from "INTENT_OBJECT"; onNewIntent creates one only when it has selection
     * data to store.
     */
    private LinkageDevPropertyInfo mDevPropertyInfo;
    /**
     * Read from "INTENT_INDEX" with a default of -1, and echoed back in the result so the caller
     * can tell which entry the property belongs to.
     */
    private int                   mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_select_dev_list_layout);

        setTitle(R.string.str_add_scene_add_appliances);
        setBackWhiteVisible();

        mPosition = getIntent().getIntExtra("INTENT_INDEX", -1);
        mDevPropertyInfo = getIntent().getParcelableExtra("INTENT_OBJECT");
        mSelectType = getIntent().getIntExtra("INTENT_TYPE", 0);

        // Taken from a static field on HomePageActivity; initData dereferences it, so it must
        // already be set when this screen opens.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mDevLinkPresenter = new DevLinkPresenter();

        findView();
        initView();
        initData();
    }

    private void findView() {
        mModuleListView = (ListView) findViewById(R.id.dev_listview);

        mModuleListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mModuleList directly, which matches the rows because the
                // adapter shows that same list.
                mDevLinkPresenter.toLinkDevParamSelectActivity(LinkageSelectDevListActivity.this,
                        mModuleList.get(position), LinkageSelectDevListActivity.class.getName(), mSelectType);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        BLModuleInfo moduleInfo = (BLModuleInfo) intent.getSerializableExtra("INTENT_MODEL");
        ArrayList<BLStdData> mSpecailData = (ArrayList<BLStdData>) intent.getSerializableExtra("INTENT_DATA");
        String mCmdName = intent.getStringExtra("INTENT_NAME");
        // The trigger type defaults to 4 when the extra is absent.
        int sensorTriggerType = intent.getIntExtra("INTENT_SENSOR_TRIGGER", 4);

        // The property is updated only when both the module and the data list are present;
        // otherwise the existing object, possibly null, is returned unchanged.
        if (moduleInfo != null && mSpecailData != null) {
            // Only the first data entry and its first param key are used.
            BLStdData mBLStdData = mSpecailData.get(0);
            String key = mBLStdData.getParams().get(0);

            // The value sits at vals[0][0] as a BLStdData.Value holding an Integer; any cast or
            // lookup failure is logged and leaves the value at 0.
            int value = 0;
            try {
                ArrayList arrays = (ArrayList) mBLStdData.getVals();
                ArrayList array = (ArrayList) arrays.get(0);
                BLStdData.Value val = (BLStdData.Value) array.get(0);
                value = (Integer) val.getVal();
            } catch (Exception e) {
                BLLog.e("LinkageSelectDevListActivity", e.getMessage(), e);
            }

            if (mDevPropertyInfo == null) {
                mDevPropertyInfo = new LinkageDevPropertyInfo();
            }
            
            mDevPropertyInfo.setType(0);
            // TextUtils.isEmpty covers both null and "", so a module without a sub-device id falls
            // back to its own did.
            mDevPropertyInfo.setIdev_did(TextUtils.isEmpty(moduleInfo.getSubDevId()) ? moduleInfo.getDid() : moduleInfo.getSubDevId());
            mDevPropertyInfo.setDev_name(moduleInfo.getName());
            mDevPropertyInfo.setIkey(key);
            mDevPropertyInfo.setRef_value(value);
            mDevPropertyInfo.setTrend_type(sensorTriggerType);
            mDevPropertyInfo.setRef_value_name(mCmdName);
        }

        // The result is set on every path, even when no selection arrived, and back() then closes
        // the screen.
        Intent resulIntent = new Intent();
        resulIntent.putExtra("INTENT_OBJECT", mDevPropertyInfo);
        resulIntent.putExtra("INTENT_INDEX", mPosition);
        setResult(Activity.RESULT_OK, resulIntent);
        back();
    }

    private void initView() {
        mSceneDevAdapter = new SceneDevAdapter(this, mModuleList);
        mModuleListView.setAdapter(mSceneDevAdapter);
    }

    private void initData() {

        // The query runs against the database helper for this family's id; only onPostExecute
        // acts, copying the returned modules into the shared list and refreshing the rows.
        mDevLinkPresenter.queryFamilyLinkDevList(
            new DevLinkQueryListener() {

                @Override
                public void onPostExecute(List<BLModuleInfo> modules) {
                    mModuleList.clear();
                    mModuleList.addAll(modules);
                    mSceneDevAdapter.notifyDataSetChanged();
                }

                @Override
                public void onPreExecute() {
                }
            }, getHelper(), mFamilyInfo.getFamilyId(), 0);
    }

    private class SceneDevAdapter extends ArrayAdapter<BLModuleInfo> {
        private BLImageLoaderUtils imageLoaderUtils = null;

        public SceneDevAdapter(Context context, List<BLModuleInfo> objects) {
            // The resource ids passed here are 0 because getView inflates its own row layout.
            super(context, 0, 0, objects);

            imageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows reuse the ViewHolder stored in the view's tag, which avoids repeating
            // the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.scene_module_item_layout, null);
                holder.lineView = convertView.findViewById(R.id.line_view);
                holder.roomLayout = (LinearLayout) convertView.findViewById(R.id.room_layout);
                holder.roomNameView = (TextView) convertView.findViewById(R.id.room_name_view);
                holder.moduleNameView = (TextView) convertView.findViewById(R.id.module_name_view);
                holder.moduleIconView = (ImageView) convertView.findViewById(R.id.device_icon);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The divider is hidden on the first row only.
            holder.lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            BLModuleInfo magLinkModuleInfo = getItem(position);

            // The room is looked up again each time a row is bound.
            BLRoomInfo blRoomInfo = mDevLinkPresenter.queryDevRoom(magLinkModuleInfo.getModuleId());

            // The room name is cleared when no room is found for the module.
            if (null != blRoomInfo) {
                holder.roomNameView.setText(blRoomInfo.getName());
            } else {
                holder.roomNameView.setText("");
            }

            holder.moduleNameView.setText(magLinkModuleInfo.getName());

            // When loading ends without a bitmap, the row falls back to the default module icon.
            imageLoaderUtils.displayImage(magLinkModuleInfo.getIconPath(), holder.moduleIconView,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            if (loadedImage == null) {
                                ImageView imageView = (ImageView) view;
                                imageView.setImageResource(R.drawable.default_module_icon);
                            }
                        }
                    });

            // A room header is shown on the first row, or when this module has no room, or when
            // its room id differs from the previous item's. For example, room ids A, A, B produce
            // headers on rows 0 and 2.
            if (position != 0) {
                String preRoomId = getItem(position - 1).getRoomId();
                if (null == blRoomInfo || !blRoomInfo.getRoomId().equals(preRoomId)) {
                    holder.roomLayout.setVisibility(View.VISIBLE);
                }
                else {
                    holder.roomLayout.setVisibility(View.GONE);
                }
            }
            else {
                holder.roomLayout.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            View            lineView;
            LinearLayout    roomLayout;
            TextView        roomNameView;
            TextView        moduleNameView;
            ImageView       moduleIconView;
        }
    }
}
