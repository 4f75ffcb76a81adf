/*
 * Lets the user pick up to six trigger conditions for an S1 IFTTT rule from the sensors passed in,
 * plus an optional fixed alarm entry (sensor 64), and hands the edited rule back to the caller.
 * The sensors arrive in the intent. Their cloud descriptions load asynchronously into a parallel
 * list, and a sensor can be chosen only once its description is present. Choosing a sensor opens a
 * picker of its trigger values, builds an S1IftttSensorInfo, and moves the sensor from the
 * available lists to the selected lists; a long press on a selected row moves it back. Several
 * lists are kept index-aligned, so each move must update them together. Save attaches the alarm
 * entry, stores the trigger list on the rule and returns it with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.s1.S1SensorUnit;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudIftttInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSensorInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSubSensorInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1IftttSensorInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class S1SelectTriggerActivity extends TitleActivity {
    /**
     * mSelectSenorListView shows the chosen triggers; mSensorListView shows the sensors still
     * available to choose.
     */
    private ListView                        mSelectSenorListView;
    private ListView                        mSensorListView;
    /**
     * Only one of these two layouts is visible at a time: mWarningLayout offers the alarm entry,
     * and mSelectWarningLayout shows it once it has been added.
     */
    private LinearLayout                    mSelectWarningLayout;
    private LinearLayout                    mWarningLayout;
    private BLDeviceInfo                    mDeviceInfo;
    private SensorListAdapter               mSensorListAdapter;
    private SelectedSensorListAdapter       mSelectedSensorListAdapter;

    /**
     * mS1SensorInfoList and mS1CloudSensorInfoList are parallel. Entry i of the cloud list
     * describes entry i of the sensor list, and stays null until its cloud load returns.
     */
    private ArrayList<S1SensorInfo>         mS1SensorInfoList          = new ArrayList<S1SensorInfo>();
    private ArrayList<S1CloudSensorInfo>    mS1CloudSensorInfoList     = new ArrayList<S1CloudSensorInfo>();
    /**
     * mS1SelectedSensorInfoList, mS1SelectedCloudSensorInfoList, mS1SelectedValueNameList and
     * mSensorList share indexes. Entry i in each describes the same chosen trigger, and removal by
     * position relies on this.
     */
    private ArrayList<S1SensorInfo>         mS1SelectedSensorInfoList  = new ArrayList<S1SensorInfo>();

    private ArrayList<S1CloudSensorInfo>    mS1SelectedCloudSensorInfoList = new ArrayList<S1CloudSensorInfo>();
    private ArrayList<String>               mS1SelectedValueNameList = new ArrayList<String>();
    private ArrayList<String> mRemoteControlValueList = new ArrayList<String>();                          //遥控器器触发条件values(因为遥控器类触发条件name和value不相同，所以对应关系是为了区分name和value)
    
    /**
     * Starts empty and is handed to mIfttt after every change, so the rule carries the triggers
     * picked on this screen plus the alarm entry.
     */
    private List<S1IftttSensorInfo>         mSensorList       = new ArrayList<S1IftttSensorInfo>();

    private S1CloudIftttInfo                mIfttt;

    private S1SensorUnit                    mS1DowLoadSensorUnit;
    
    /**
     * Sub sensor slot passed to getSensor. It is set either by the master search or to the picked
     * row for remote sensors, and it is read later inside the picker callback.
     */
    private int pos = 0;
    /**
     * Holds the alarm entry. The UI lets it hold at most one, because adding the entry hides
     * mWarningLayout until the entry is deleted.
     */
    private ArrayList<S1IftttSensorInfo>    mWarningS1IftttSensorInfoList = new ArrayList<S1IftttSensorInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_select_trigger_layout);
        setTitle(R.string.select_enviromental_param, getResources().getColor(R.color.bl_white));
        setBackWhiteVisible();
        
        // The rule being edited comes in under "INTENT_ACTION" and goes back out under the same
        // key on save.
        mIfttt = (S1CloudIftttInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        mS1DowLoadSensorUnit = new S1SensorUnit(this);

        // findView must run before init, because init changes the visibility of mWarningLayout.
        findView();
        setListener();
        // init starts the cloud loads before the adapters exist. A load that reports back before
        // the adapter is created finds mSensorListAdapter null, and the callback checks for that.
        init();

        mSensorListAdapter = new SensorListAdapter();
        mSensorListView.setAdapter(mSensorListAdapter);

        mSelectedSensorListAdapter = new SelectedSensorListAdapter();
        mSelectSenorListView.setAdapter(mSelectedSensorListAdapter);

    }

    private void init() {
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // The caller must put a Collection of S1SensorInfo under "INTENT_OBJECT"; if the extra is
        // missing, addAll receives null and throws NullPointerException.
        mS1SensorInfoList.addAll((Collection<S1SensorInfo>) getIntent().getSerializableExtra("INTENT_OBJECT"));
        // Pads the cloud list with one null per sensor so that set(index) in the callback has a
        // slot to fill and the adapters can test for null.
        for (int i = 0; i < mS1SensorInfoList.size(); i++) {
            mS1CloudSensorInfoList.add(null);
        }
        for (int i = 0; i < mS1SensorInfoList.size(); i++) {
            final S1SensorInfo sensorInfo = mS1SensorInfoList.get(i);
            mS1DowLoadSensorUnit.getS1CloudSensorInfo(sensorInfo, new S1SensorUnit.OnLoadSensorInfoListener() {

                @Override
                public void onLoad(S1CloudSensorInfo info) {
                    // Looks the sensor up again instead of using i, because choosing or restoring
                    // other sensors shifts positions before the load returns. A null result or an
                    // index of -1 is ignored, which leaves that row unselectable.
                    int index = mS1SensorInfoList.indexOf(sensorInfo);
                    if (info != null && index >= 0) {
                        mS1CloudSensorInfoList.set(index, info);
                        if (mSensorListAdapter != null) {
                            mSensorListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }

        // The alarm entry is offered only when at least one sensor was passed in.
        if (mS1SensorInfoList.size() > 0) {
            mWarningLayout.setVisibility(View.VISIBLE);
        }
    }

    private void findView() {
        mSelectSenorListView = (ListView) findViewById(R.id.select_environment_lsit);
        mSensorListView = (ListView) findViewById(R.id.environment_lsit);
        mSelectWarningLayout = (LinearLayout) findViewById(R.id.selected_warning_layout);
        mWarningLayout = (LinearLayout) findViewById(R.id.warning_layout);
    }

    private void setListener() {

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        // The alarm entry is appended only at save time, so that while editing,
                        // mSensorList stays index-aligned with the selected lists; only the first
                        // alarm entry is used.
                        if (!mWarningS1IftttSensorInfoList.isEmpty()) {
                            mSensorList.add(mWarningS1IftttSensorInfoList.get(0));
                            mIfttt.setSensorList(mSensorList);
                        }
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_ACTION", mIfttt);
                        // The chosen value names go back next to the rule, in the order the
                        // triggers were added.
                        intent.putExtra("INTENT_S1_IF_VALUE", mS1SelectedValueNameList);
                        intent.setClass(S1SelectTriggerActivity.this, S1AddIFTTTActivity.class);

                        S1SelectTriggerActivity.this.setResult(RESULT_OK, intent);
                        S1SelectTriggerActivity.this.back();
                    }
                });

        mWarningLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The alarm entry counts toward the cap of six. For example, five chosen sensors
                // plus the alarm makes 6, so a further tap only shows an error.
                if (mS1SelectedSensorInfoList.size() + mWarningS1IftttSensorInfoList.size() >= 6) {
                    BLCommonUtils.toastShow(S1SelectTriggerActivity.this, R.string.error_s1_max_params);
                } else {
                    // The alarm entry is sensor 64 with trigger 0, integer 0 and decimal 1, and
                    // unlike sensor triggers it carries no device, vendor or product ids.
                    S1IftttSensorInfo info = new S1IftttSensorInfo();
                    info.setSensor(64);//任意报警
                    info.setTrigger(0);
                    info.setInteger(0);
                    info.setDecimal(1);
                    info.setValid(1);
                    mWarningS1IftttSensorInfoList.add(info);
                    // Hiding the add layout prevents a second alarm entry from being added.
                    mWarningLayout.setVisibility(View.GONE);
                    mSelectWarningLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mSelectWarningLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                BLAlert.showDilog(S1SelectTriggerActivity.this, 0, R.string.delete_task_hint, R.string.str_common_sure,
                        R.string.str_common_cancel, new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // Clearing the list and swapping the layouts back lets the alarm
                                // entry be added again later.
                                mWarningS1IftttSensorInfoList.clear();
                                mWarningLayout.setVisibility(View.VISIBLE);
                                mSelectWarningLayout.setVisibility(View.GONE);
                            }
                        });
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        mSensorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Rows whose cloud description has not loaded yet ignore taps. Because of this,
                // the selected-list adapter can read cloud entries without a null check.
                if (mS1CloudSensorInfoList.get(position) != null) {
                    final S1SensorInfo s1SensorInfo = mS1SensorInfoList.get(position);

                    if (mS1SelectedSensorInfoList.size() + mWarningS1IftttSensorInfoList.size() >= 6) {
                        BLCommonUtils.toastShow(S1SelectTriggerActivity.this, R.string.error_s1_max_params);
                    } else if (s1SensorInfo.getProduct_id() != 145L) {
                        //获取报警里面的主传感器属性
                        for (int i = 0; i < s1SensorInfo.getSub().size(); i++) {
                            // Stores in pos the position of the first local sub entry whose master
                            // is 1. This search runs over the local sub list, while the picker
                            // names below come from the cloud master sub sensor.
                            if (s1SensorInfo.getSub().get(i).getMaster() == 1) {
                                pos = i;
                                break;
                            }
                        }
                        // A missing cloud master makes the tap do nothing. A non-numeric master
                        // flag makes getMasterSensor throw NumberFormatException here.
                        final S1CloudSubSensorInfo s1CloudSubSensorInfo = getMasterSensor(mS1CloudSensorInfoList.get(position).getSensor());
                        if (s1CloudSubSensorInfo == null) {
                            return;
                        }
                        final String[] nameArray = getMasterSensorNameArray(s1CloudSubSensorInfo);
                        if (nameArray == null) {
                            return;
                        }
                        // Only a master whose type is not "cont" and whose name count is 2, 4, 7
                        // or 33 opens the picker. Any other count returns without effect, and a
                        // "cont" master skips this block, so no picker opens for it.
                        if (!s1CloudSubSensorInfo.getType().equals("cont")) {
                            if (nameArray.length == 2 || nameArray.length == 4 || nameArray.length == 7 || nameArray.length == 33) {

                                BLListAlert.showAlert(S1SelectTriggerActivity.this, getString(R.string.select_change_trend), nameArray, "",
                                        new BLListAlert.OnItemClickLister() {

                                            @Override
                                            public void onClick(int which) {
                                                // which indexes the same data list that built
                                                // nameArray, so the picked name and the parsed value
                                                // belong to the same entry.
                                                int value = Integer.parseInt(s1CloudSubSensorInfo.getData().get(which).getValue());

                                                // The value is split into tens and units. For
                                                // example, value 35 gives Integer 3 and Decimal 5,
                                                // and value 1 gives 0 and 1.
                                                int Integer = value / 10;
                                                int Decimal = value % 10;
                                                if (nameArray.length == 2) {
                                                    // With two names, the trigger is 0 when the picked
                                                    // value is 1 and 1 otherwise, so value 0 gives
                                                    // trigger 1. Lists of 4, 7 or 33 names always use
                                                    // trigger 3.
                                                    addSensorListener(getSensor(s1SensorInfo, pos), value == 1?0:1,
                                                            Integer, Decimal, position, nameArray[which]);
                                                } else {
                                                    if (nameArray.length == 4 || nameArray.length == 7 || nameArray.length == 33) {
                                                        addSensorListener(getSensor(s1SensorInfo, pos), 3, Integer,
                                                                Decimal, position, nameArray[which]);
                                                    }
                                                }
                                            }
                                        }, null);
                            } else {
                                return;
                            }
                        }
                    } else {
                        // remote control sensor: trigger names come from all of its sub sensors
                        final String[] nameArray = getRemoteControlSensorName(mS1CloudSensorInfoList.get(position).getSensor());
                        // For product 145, getRemoteControlSensorName refills
                        // mRemoteControlValueList so that its indexes match nameArray; the
                        // picker's row index then picks both the name and the value.
                        BLListAlert.showAlert(S1SelectTriggerActivity.this, getString(R.string.select_change_trend), nameArray, "",
                                new BLListAlert.OnItemClickLister() {

                                    @Override
                                    public void onClick(int which) {
                                        // The picked row becomes the slot. getSensor uses which %
                                        // 4, so rows 0 and 4 map to the same sensor number.
                                        pos = which;
                                        // The value is read from the stored list rather than
                                        // parsed from the name, because remote-control names and
                                        // values differ.
                                        int value = Integer.parseInt(mRemoteControlValueList.get(which));
                                        int Integer = value / 10;
                                        int Decimal = value % 10;
                                        // Uses the same split and trigger rule as the two-name
                                        // case. For example, value 1 gives trigger 0, Integer 0
                                        // and Decimal 1.
                                        addSensorListener(getSensor(s1SensorInfo, pos), value==1?0:1, Integer, Decimal, position, nameArray[which]);
                                    }
                                }, null);
                    }
                }
            }
        });
        // A long press on a chosen row asks for confirmation, then moves the row back to the
        // available list.
        mSelectSenorListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                BLAlert.showDilog(S1SelectTriggerActivity.this, 0, R.string.delete_task_hint, R.string.str_common_sure,
                        R.string.str_common_cancel, new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                removeSensorListener(position);
                            }
                        });
                return false;
            }
        });
    }

    /**
     * Each sensor index owns four consecutive numbers starting at (index - 1) * 4, and position %
     * 4 picks one of them. For example, index 3 with position 1 gives 8 + 1 = 9, and index 1 with
     * position 0 gives 0.
     */
    private int getSensor(S1SensorInfo s1SensorInfo, int position) {
        return (int) ((s1SensorInfo.getIndex()-1)*4+position%4);
    }

    /**
     * position is the row in the available list. The method records the trigger, then moves that
     * row and its cloud entry into the selected lists and notes the picked name.
     */
    private void addSensorListener(int sensor, int trigger, int Integer, int Decimal, int position, String valueName) {
        S1IftttSensorInfo info = new S1IftttSensorInfo();
        info.setSensor(sensor);
        info.setTrigger(trigger);
        info.setInteger(Integer);
        info.setDecimal(Decimal);
        info.setValid(1);
        // The ids are read before the sensor is removed below; reversing that order would copy the
        // ids of the following row.
        info.setDevice_id(mS1SensorInfoList.get(position).getDevice_id());
        info.setVendor_id(mS1SensorInfoList.get(position).getVendor_id());
        info.setProduct_id(mS1SensorInfoList.get(position).getProduct_id());
        mSensorList.add(info);
        mIfttt.setSensorList(mSensorList);

        // Both available lists drop the same index and both selected lists grow at their tails, so
        // selected index i keeps matching mSensorList index i.
        mS1SelectedSensorInfoList.add(mS1SensorInfoList.get(position));
        mS1SensorInfoList.remove(position);

        mS1SelectedCloudSensorInfoList.add(mS1CloudSensorInfoList.get(position));
        mS1CloudSensorInfoList.remove(position);

        mS1SelectedValueNameList.add(valueName);
        // Both adapters are refreshed because a row has left one list and joined the other.
        mSensorListAdapter.notifyDataSetChanged();
        mSelectedSensorListAdapter.notifyDataSetChanged();
    }

    /**
     * Reverses addSensorListener for the given selected row. The sensor and its cloud entry are
     * appended to the end of the available lists rather than returned to their old place, so the
     * sensor can be picked again without reloading.
     */
    private void removeSensorListener(int position) {
        mSensorList.remove(position);
        mIfttt.setSensorList(mSensorList);

        mS1SensorInfoList.add(mS1SelectedSensorInfoList.get(position));
        mS1SelectedSensorInfoList.remove(position);

        mS1CloudSensorInfoList.add(mS1SelectedCloudSensorInfoList.get(position));
        mS1SelectedCloudSensorInfoList.remove(position);

        // The value name is removed at the same index so the selected rows keep showing the right
        // names.
        mS1SelectedValueNameList.remove(position);
        mSensorListAdapter.notifyDataSetChanged();
        mSelectedSensorListAdapter.notifyDataSetChanged();
    }

    /**
     * Rows come from mS1SensorInfoList, and the icons come from the parallel cloud list when it
     * has an entry.
     */
    private class SensorListAdapter extends BaseAdapter {
        private BLImageLoaderUtils mBLImageLoaderUtils = BLImageLoaderUtils.getInstence(S1SelectTriggerActivity.this);

        @Override
        public int getCount() {
            return mS1SensorInfoList.size();
        }

        @Override
        public S1SensorInfo getItem(int position) {
            return mS1SensorInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.s1_sensor_list_item_layout, null);
                viewHolder.sensorTypeView = (TextView) convertView.findViewById(R.id.sensor_type);
                viewHolder.sensorStateView = (TextView) convertView.findViewById(R.id.sensor_state);
                viewHolder.sensorIcon = (ImageView) convertView.findViewById(R.id.sensor_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Cloud info arrives asynchronously, so this row's entry can still be null.
            // The icon is set only once this row's entry exists.
            if (position <= mS1CloudSensorInfoList.size() - 1 && mS1CloudSensorInfoList.get(position) != null) {
                mBLImageLoaderUtils.displayImage(mS1CloudSensorInfoList.get(position).getPhoto(),
                        viewHolder.sensorIcon, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            // A failed load hides the icon and a successful one shows it again.
                            // Both callbacks set visibility because rows are recycled.
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                ((ImageView) view).setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                ((ImageView) view).setVisibility(View.VISIBLE);
                                ((ImageView) view).setImageBitmap(loadedImage);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
            }
            try {
                // getName supplies bytes that are decoded as UTF-8. Every Java platform must
                // support UTF-8, so this catch does not run in practice.
                viewHolder.sensorTypeView.setText(new String(getItem(position).getName(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder {
            TextView  sensorTypeView;
            ImageView sensorIcon;
            TextView  sensorStateView;
        }
    }

    /**
     * Rows come from the selected lists, and the state field shows the value name picked for each
     * trigger.
     */
    private class SelectedSensorListAdapter extends BaseAdapter {
        private BLImageLoaderUtils mBLImageLoaderUtils = BLImageLoaderUtils.getInstence(S1SelectTriggerActivity.this);

        @Override
        public int getCount() {
            return mS1SelectedSensorInfoList.size();
        }

        @Override
        public S1SensorInfo getItem(int position) {
            return mS1SelectedSensorInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.s1_sensor_list_item_layout, null);
                viewHolder.sensorTypeView = (TextView) convertView.findViewById(R.id.sensor_type);
                viewHolder.sensorStateView = (TextView) convertView.findViewById(R.id.sensor_state);
                viewHolder.sensorIcon = (ImageView) convertView.findViewById(R.id.sensor_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // No null check is needed here, because only sensors whose cloud info had loaded can
            // be chosen.
            mBLImageLoaderUtils.displayImage(mS1SelectedCloudSensorInfoList.get(position).getPhoto(),
                    viewHolder.sensorIcon, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            ((ImageView) view).setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            ((ImageView) view).setVisibility(View.VISIBLE);
                            ((ImageView) view).setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
            try {
                viewHolder.sensorTypeView.setText(new String(getItem(position).getName(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The picked name comes from the same index as the row, and the compound drawables are
            // cleared so the state text shows no icons.
            viewHolder.sensorStateView.setText(mS1SelectedValueNameList.get(position));
            viewHolder.sensorStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            return convertView;
        }

        class ViewHolder {
            TextView  sensorTypeView;
            ImageView sensorIcon;
            TextView  sensorStateView;
        }
    }
    /**
     * 
     * @param subSensors 子传感器列表
     * @param value 传感器上传主属性的值
     * @return 相对于 value 的一个字符串( 开 ，关 ，上夜，下夜 ，中 ，上 ，下 )
     */
    private String getMasterSensorState(List<S1CloudSubSensorInfo> subSensors, int value) {
        // Returns at the first master sub that gives a result. For "cont" it returns the value
        // plus the unit, so 25 with unit "%" gives "25%"; otherwise it returns the name of the
        // data entry whose value equals value. Returns null when nothing matches or any parse
        // throws.
        try {
            for(S1CloudSubSensorInfo item: subSensors) {
                if(Integer.parseInt(item.getMaster())==1) {
                    if(item.getType().equals("cont")) {
                        return value + item.getUnit();
                    } else {
                        if(item.getData()==null) {
                            continue;
                        }
                        for(S1CloudSubSensorInfo.DataInfo info:item.getData()) {
                            if(Integer.parseInt(info.getValue())==value) {
                                return info.getName();
                            }
                        }
                    }
                }
            }
            return null;
        } catch(Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns the first sub whose master parses to 1, or null if there is none. Nothing is caught,
     * so a non-numeric master throws NumberFormatException to the caller.
     */
    private S1CloudSubSensorInfo getMasterSensor(List<S1CloudSubSensorInfo> subSensors) {
            for(S1CloudSubSensorInfo item: subSensors) {
                if(Integer.parseInt(item.getMaster())==1) {
                   return item;
                }
            }
            return null;
    }
    
    /**
     * For "cont" the names run from min to max inclusive: min 16 and max 30 gives 15 names, "16"
     * through "30". A max one below min gives an empty array, and anything lower causes a negative
     * array size, which is caught and returns null. Other types return the data names in order, or
     * null when there is no data.
     */
    private String[] getMasterSensorNameArray(S1CloudSubSensorInfo item) {
        try {
            if(item.getType().equals("cont")) {
                String[] strings = new String[Integer.parseInt(item.getMax()) - Integer.parseInt(item.getMin()) + 1];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = String.valueOf(Integer.parseInt(item.getMin()) + i);
                }
                return strings;
            } else {
                if(item.getData()==null) {
                    return null;
                }
                String[] strings = new String[item.getData().size()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = (item.getData().get(i).getName());
                }
                return strings;
            }
        } catch(Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
    
    /**
     * Flattens the trigger names of all sub sensors into one array. A "cont" sub sensor adds every
     * whole number from min to max inclusive, as both name and value. Any other sub sensor adds each data name except the
     * one whose value is 0, and also adds that value to mRemoteControlValueList. If parsing
     * throws, the names gathered so far are still returned.
     */
    private String[] getRemoteControlSensorName(List<S1CloudSubSensorInfo> s1CloudSubSensorInfos) {
        // Clearing first keeps this list index-aligned with the returned array, which the remote
        // picker relies on when it reads the value for the picked row.
        mRemoteControlValueList.clear();
        List<String> lists = new ArrayList<String>();
        try {
            for(S1CloudSubSensorInfo item:s1CloudSubSensorInfos) {
                if(item.getType().equals("cont")) {
                    // For example, min 0 and max 3 add "0", "1", "2" and "3" as both names and
                    // values.
                    for (int i = 0; i < Integer.parseInt(item.getMax()) - Integer.parseInt(item.getMin()) + 1 ; i++) {
                            lists.add(String.valueOf(Integer.parseInt(item.getMin()) + i));
                            mRemoteControlValueList.add(String.valueOf(Integer.parseInt(item.getMin()) + i));
                    }
                } else {
                    if(item.getData()==null) {
                        continue;
                    }
                    for(int j=0;j<item.getData().size();j++) {
                        //0（关）值的名字 时 继续下一次循环
                        if(Integer.parseInt(item.getData().get(j).getValue())==0) {
                            continue;
                       }
                        lists.add(item.getData().get(j).getName());
                        mRemoteControlValueList.add(item.getData().get(j).getValue());
                    }
                }
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        String [] strings = new String[lists.size()];
        for (int i = 0; i < lists.size(); i++) {
            strings[i] = lists.get(i);
        }
        return strings;
    }
    
}
