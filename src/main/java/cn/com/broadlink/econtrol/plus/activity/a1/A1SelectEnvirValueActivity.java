/*
 * Lets the user pick the threshold at which an A1 environment sensor triggers a rule, then hands
 * the updated rule to A1AddIFTTTActivity. onCreate reads the sensor type and the A1IFTTT rule from
 * the Intent, wires the list, then initView fills mSensorValueList with the rows for that type. A
 * tap on the first row saves a "down" trigger and a tap on the last row saves an "up" trigger. A
 * tap on any middle row opens a two-item dialog asking for up or down. toActivity writes type,
 * trigger and value into the rule, starts the next screen and calls back().
 */
package cn.com.broadlink.econtrol.plus.activity.a1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.data.BLEairConstant;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class A1SelectEnvirValueActivity extends TitleActivity {

    private TextView mSelectHintText;
    private ListView mValueListView;
    /**
     * Sensor type from INTENT_SENSOR_TYPE, defaulting to 0; it picks which value list is built and
     * is used as an index into R.array.eair_sensor_array.
     */
    public int mSensorType;
    /**
     * Threshold set from the tapped row in onItemClick and read later by the dialog callback, so
     * it must hold the last tapped value when the dialog answers.
     */
    public int mTriggerValue = 0;
    private List<String> mSensorValueList = new ArrayList<String>();
    private SensorValueAdapter mSensorValueAdapter;
    /**
     * Index 0 holds the "up to" text and index 1 the "down to" text, matching cases 0 and 1 of the
     * dialog callback.
     */
    public String[] mDialogMsg = new String[2]; // 上升 下降
    /**
     * Temperature rows run from MIN_TEM to MAX_TEM inclusive, so -10..50 gives 61 rows and row i
     * means MIN_TEM + i degrees.
     */
    public static int MAX_TEM = 50;
    public static int MIN_TEM = -10;
    /**
     * Humidity rows run from 0 to 100 inclusive (101 rows), so row i means i percent.
     */
    public static final int MAX_HUM = 100;
    public static final int MIN_HUM = 0;
    private A1IFTTT mIfttt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a1_select_envir_value_layout);
        setBackWhiteVisible();
        mSensorType = getIntent().getIntExtra("INTENT_SENSOR_TYPE", 0);
        // The rule passed in; it is changed in place by toActivity and sent on.
        mIfttt = (A1IFTTT) getIntent().getSerializableExtra("INTENT_OBJECT");

        findView();
        setListener();
        // The adapter wraps mSensorValueList, which is still empty here. It has to exist before
        // initView, which fills the list and calls notifyDataSetChanged on it.
        mSensorValueAdapter = new SensorValueAdapter(this, 0, mSensorValueList);
        mValueListView.setAdapter(mSensorValueAdapter);
        initView();
    }

    private void findView() {
        mSelectHintText = (TextView) findViewById(R.id.select_hint);
        mValueListView = (ListView) findViewById(R.id.environment_lsit);
    }

    private void setListener() {
        mValueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Turns the row index into a sensor value: for temperature, index 28 gives -10 +
                // 28 = 18. For air, voice and light the stored value is the row index itself,
                // which A1SetEnvironmentActivity later uses to look up the same string array.
                if (mSensorType == BLEairConstant.SensorType.EAIR_TEMP) {
                    mTriggerValue = MIN_TEM + index;
                } else if (mSensorType == BLEairConstant.SensorType.EAIR_HUMIDITY) {
                    mTriggerValue = MIN_HUM + index;
                } else {
                    mTriggerValue = index;
                }
                // The lowest row can only be a falling trigger and the highest only a rising one,
                // so no dialog is shown. For temperature, row 0 (-10) gives DOWN and row 60 (50)
                // gives UP.
                if (index == 0) {
                    toActivity(mTriggerValue, BLEairConstant.Trigger.CONDITION_DOWN);

                } else if (index == mSensorValueList.size() - 1) {
                    toActivity(mTriggerValue, BLEairConstant.Trigger.CONDITION_UP);

                } else {
                    // 自定义项
                    mDialogMsg[0] = getString(R.string.str_main_up_to, mSensorValueList.get(index));
                    mDialogMsg[1] = getString(R.string.str_main_down_to, mSensorValueList.get(index));
                    // Dialog position 0 is "up to" and position 1 is "down to", in the order set
                    // in mDialogMsg.
                    BLListAlert.showAlert(A1SelectEnvirValueActivity.this, "", mDialogMsg, new BLListAlert.OnItemClickLister() {

                        @Override
                        public void onClick(int position) {
                            switch (position) {
                                case 0:
                                    // 上升
                                    if (mSensorType == BLEairConstant.SensorType.EAIR_AIR) {
                                        toActivity(mTriggerValue, BLEairConstant.Trigger.CONDITION_DOWN);
                                    } else {
                                        toActivity(mTriggerValue, BLEairConstant.Trigger.CONDITION_UP);
                                    }
                                    break;
                                case 1:
                                    // 下降
                                    if (mSensorType == BLEairConstant.SensorType.EAIR_AIR) {
                                        toActivity(mTriggerValue, BLEairConstant.Trigger.CONDITION_UP);
                                    } else {
                                        toActivity(mTriggerValue, BLEairConstant.Trigger.CONDITION_DOWN);
                                    }
                                    break;
                            }

                        }
                    });
                }

            }

        });
    }

    /**
     * Copies the chosen type, trigger and value onto the shared rule object before it is put into
     * the Intent. back() runs after startActivity, so this screen leaves once the next one is
     * launched.
     */
    private void toActivity(int value, int trigger) {
        mIfttt.eairSensorType = mSensorType;
        mIfttt.eairTrigger = trigger;
        mIfttt.eairSensorValueInteger = value;
        Intent intent = new Intent();
        intent.putExtra("INTENT_OBJECT", mIfttt);
        intent.setClass(A1SelectEnvirValueActivity.this, A1AddIFTTTActivity.class);
        startActivity(intent);
        back();
    }

    private void initView() {
        // Both texts index the sensor-name array by mSensorType, so the type must be a valid index
        // into that array.
        String[] array = getResources().getStringArray(R.array.eair_sensor_array);
        mSelectHintText.setText(getString(R.string.str_main_choose_some_parameters, array[mSensorType]));
        setTitle(getString(R.string.str_main_choose_some_parameter, array[mSensorType]));
        switch (mSensorType) {
            case BLEairConstant.SensorType.EAIR_AIR:
                // Air, voice and light use fixed string arrays, so their row index doubles as the
                // stored value.
                mSensorValueList.addAll(Arrays.asList(getResources().getStringArray(R.array.air_array)));
                break;

            case BLEairConstant.SensorType.EAIR_VOICE:
                mSensorValueList.addAll(Arrays.asList(getResources().getStringArray(R.array.voice_array)));
                break;

            case BLEairConstant.SensorType.EAIR_LIGHT:
                mSensorValueList.addAll(Arrays.asList(getResources().getStringArray(R.array.light_array)));
                break;

            case BLEairConstant.SensorType.EAIR_TEMP:
                for (int i = MIN_TEM; i <= MAX_TEM; i++) {
                    mSensorValueList.add(i + getString(R.string.str_devices_celsius));
                }
                // Scrolls to row 28, which is 18 degrees under the -10 offset, rather than the
                // start of the list.
                mValueListView.setSelection(28);
                break;

            case BLEairConstant.SensorType.EAIR_HUMIDITY:
                for (int i = MIN_HUM; i <= MAX_HUM; i++) {
                    mSensorValueList.add(i + "%");

                }
                // Scrolls to row 30, which is 30% since humidity starts at 0.
                mValueListView.setSelection(30);
                break;

            default:
                // Any other type leaves the list empty, so nothing can be tapped.
                break;
        }
        // The list was filled after setAdapter, so the adapter has to be told to redraw.
        mSensorValueAdapter.notifyDataSetChanged();
    }

    /**
     * Shows each value string in its own item layout and reuses a ViewHolder per row view.
     */
    private class SensorValueAdapter extends ArrayAdapter<String> {

        private LayoutInflater mInflater;

        /**
         * The resource id passed here is 0 and goes unused, because getView inflates
         * sensor_value_item_layout itself.
         */
        public SensorValueAdapter(Context context, int textViewResourceId, List<String> list) {
            super(context, textViewResourceId, list);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder;

            // A new row is inflated and tagged with its holder only when no recycled view is
            // supplied; otherwise the holder stored on the recycled view is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.sensor_value_item_layout, null);

                holder.sensorValue = (TextView) view.findViewById(R.id.sensor_value);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            holder.sensorValue.setText(getItem(position));

            return view;
        }

        class ViewHolder {
            TextView sensorValue;
        }

    }
}
