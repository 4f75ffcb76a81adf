/*
 * Shows the environment condition of an A1 rule and lets the user choose which sensor to set it
 * for. onCreate copies type, trigger and value out of the A1IFTTT rule in the Intent. initAir then
 * lists every sensor type except the current one, and initView shows the current condition as a
 * single summary line. Tapping the current condition or any listed type opens
 * A1SelectEnvirValueActivity with that type and the same rule object. onNewIntent reloads type,
 * trigger and value from Intent extras, then rebuilds the list and summary. It keeps the mIfttt
 * read in onCreate.
 */
package cn.com.broadlink.econtrol.plus.activity.a1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.data.BLEairConstant;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class A1SetEnvironmentActivity extends TitleActivity {
    private EnvironmentAdapter mEnvironmentAdapter;
    private ListView mEnvironMentList;
    private LinearLayout mCurrentEnLayout;
    private TextView mCurrentEn;
    private TextView mCurrentEnAll;
    private A1IFTTT mIfttt;
    /**
     * Working copies of the rule's sensor type, trigger direction and threshold; initView renders
     * only these, not mIfttt.
     */
    private int mAirSensorType, mSensorTrigger, mTriggerValue;
    /**
     * Sensor types shown in the list, in BLEairConstant.EAIRS order without the current type; list
     * position maps to a type through this list.
     */
    private List<Integer> mAirSensorArray = new ArrayList<>();
    private String[] mAirArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a1_set_environment_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_environment_parameter);
        mIfttt = (A1IFTTT) getIntent().getSerializableExtra("INTENT_OBJECT");
        mAirArray = getResources().getStringArray(R.array.eair_sensor_array);
        mAirSensorType = mIfttt.eairSensorType;
        mSensorTrigger = mIfttt.eairTrigger;
        mTriggerValue = mIfttt.eairSensorValueInteger;
        // initAir must run before the adapter is set, because getCount reads mAirSensorArray.
        initAir();
        findView();
        setListener();
        mEnvironmentAdapter = new EnvironmentAdapter();
        mEnvironMentList.setAdapter(mEnvironmentAdapter);
        initView();
    }


    /**
     * Clears the list and rebuilds it, so repeated calls from onNewIntent do not add duplicates.
     * With type -1 nothing is skipped and every type is listed.
     */
    private void initAir() {
        mAirSensorArray.clear();
        for (int i : BLEairConstant.EAIRS) {
            if (i != mAirSensorType) {
                mAirSensorArray.add(i);
            }
        }
    }

    private void findView() {
        mCurrentEnLayout = (LinearLayout) findViewById(R.id.current_envrionment_layout);
        mEnvironMentList = (ListView) findViewById(R.id.environment_lsit);
        mCurrentEn = (TextView) findViewById(R.id.select_environment);
        mCurrentEnAll = (TextView) findViewById(R.id.select_environment_value);
    }

    private void setListener() {
        mEnvironMentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is turned into a sensor type through mAirSensorArray, not used
                // directly.
                setLister(mAirSensorArray.get(position));

            }
        });

        mCurrentEnLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Tapping the summary reopens value selection for the sensor already chosen.
                setLister(mAirSensorType);

            }
        });
    }

    /**
     * Forwards the rule as read in onCreate; the value screen writes the new choice into it.
     */
    private void setLister(int airType) {
        Intent intent = new Intent();
        intent.setClass(A1SetEnvironmentActivity.this, A1SelectEnvirValueActivity.class);
        intent.putExtra("INTENT_SENSOR_TYPE", airType);
        intent.putExtra("INTENT_OBJECT", mIfttt);
        startActivity(intent);
    }

    /**
     * Reached when this activity is reused for a new Intent. A missing extra falls back to 0 for
     * the type, trigger and value.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mAirSensorType = intent.getIntExtra("INTENT_SENSOR_TYPE", 0);
        mSensorTrigger = intent.getIntExtra("INTENT_SENSOR_TRIGGER", 0);
        mTriggerValue = intent.getIntExtra("INTENT_TRIGGER_VALUE", 0);
        initAir();
        initView();
        mEnvironmentAdapter.notifyDataSetChanged();
    }

    private void initView() {
        // A type of -1 means no condition is set yet, so the summary row is hidden.
        if (mAirSensorType != -1) {
            mCurrentEnLayout.setVisibility(View.VISIBLE);
            mCurrentEn.setText(mAirArray[mAirSensorType]);
            StringBuffer sb = new StringBuffer();
            sb.append(mAirArray[mAirSensorType]);
            // For the air type the up and down words are swapped, undoing the swap in
            // A1SelectEnvirValueActivity. A trigger that is neither UP nor DOWN adds no direction
            // text.
            switch (mSensorTrigger) {
                case BLEairConstant.Trigger.CONDITION_UP:
                    if (mAirSensorType == BLEairConstant.SensorType.EAIR_AIR) {//pm25
                        sb.append(getString(R.string.str_main_down));
                    } else {
                        sb.append(getString(R.string.str_main_up));
                    }
                    break;

                case BLEairConstant.Trigger.CONDITION_DOWN:
                    if (mAirSensorType == BLEairConstant.SensorType.EAIR_AIR) {//pm25
                        sb.append(getString(R.string.str_main_up));
                    } else {
                        sb.append(getString(R.string.str_main_down));
                    }
                    break;
            }
            // Example: type TEMP, trigger UP and value 25 produce the sensor name, the "up" text,
            // then "25" with the Celsius suffix.
            switch (mAirSensorType) {
                case BLEairConstant.SensorType.EAIR_HUMIDITY:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.water, 0, 0, 0);
                    sb.append(mTriggerValue + "%");
                    break;

                case BLEairConstant.SensorType.EAIR_TEMP:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.temperature, 0, 0, 0);
                    sb.append(mTriggerValue + getString(R.string.str_devices_celsius));
                    break;

                case BLEairConstant.SensorType.EAIR_LIGHT:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sun, 0, 0, 0);
                    // For light, air and voice the stored value is a row index, so it must fit
                    // inside the array or this lookup throws.
                    sb.append(getResources().getStringArray(R.array.light_array)[mTriggerValue]);
                    break;

                case BLEairConstant.SensorType.EAIR_AIR:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.air, 0, 0, 0);
                    sb.append(getResources().getStringArray(R.array.air_array)[mTriggerValue]);
                    break;

                case BLEairConstant.SensorType.EAIR_VOICE:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound, 0, 0, 0);
                    sb.append(getResources().getStringArray(R.array.voice_array)[mTriggerValue]);
                    break;

                default:
                    break;
            }
            mCurrentEnAll.setText(sb);
        } else {
            mCurrentEnLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lists mAirSensorArray, showing each type's name from mAirArray with its icon.
     */
    class EnvironmentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAirSensorArray.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the sensor type; callers read mAirSensorArray for
            // the type.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.a1_set_environment_item_layout, null);
                holder.environmentText = (TextView) view.findViewById(R.id.environment);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // The sensor type doubles as the index into the sensor-name array.
            holder.environmentText.setText(mAirArray[mAirSensorArray.get(position)]);
            switch (mAirSensorArray.get(position)) {
                case BLEairConstant.SensorType.EAIR_HUMIDITY:
                    holder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.water, 0, 0, 0);
                    break;
                case BLEairConstant.SensorType.EAIR_TEMP:
                    holder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.temperature, 0, 0, 0);
                    break;
                case BLEairConstant.SensorType.EAIR_LIGHT:
                    holder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sun, 0, 0, 0);
                    break;
                case BLEairConstant.SensorType.EAIR_AIR:
                    holder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.air, 0, 0, 0);
                    break;
                case BLEairConstant.SensorType.EAIR_VOICE:
                    holder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound, 0, 0, 0);
                    break;
                default:
                    break;
            }

            return view;
        }

        class ViewHolder {
            TextView environmentText;
        }

    }

}
