/*
 * Edits the time side of a camera rule: the daily start and end times and the minimum interval
 * between runs. The rule comes in as the "IFTTT" extra, is changed in place by the time picker
 * result and the interval controls, and goes back to the caller with result code 2 on save.
 * refreshIntervalView keeps the checkbox, the interval row and its minutes label matched to the
 * stored interval, where 0 means the interval is off.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.SelectHourActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.CameraIFTTT;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class IPCSetTimeActivity extends TitleActivity {

    private LinearLayout  mSetWeekLayout;
    private String[]      mWeeksDay;
    private LinearLayout  mTimeLayout;
    private TextView      mStartTime;
    private TextView      mEndTime;
    private TextView      mWeekTime;
    private CheckBox      mTimeEnableBox;
    private BLDeviceInfo  mDeviceInfo;
    /**
     * The caller's rule, edited in place and sent back whole on save.
     */
    private CameraIFTTT   mIfttt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ipc_set_time_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_setting_time);
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mIfttt = (CameraIFTTT) getIntent().getSerializableExtra("IFTTT");
        mWeeksDay = getResources().getStringArray(R.array.week_array);
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mSetWeekLayout = (LinearLayout) findViewById(R.id.set_cool_time_layout);
        mTimeLayout = (LinearLayout) findViewById(R.id.time_layout);
        mStartTime = (TextView) findViewById(R.id.start_time);
        mEndTime = (TextView) findViewById(R.id.end_time);
        mWeekTime = (TextView) findViewById(R.id.weeks);
        mTimeEnableBox = (CheckBox) findViewById(R.id.btn_time_enable);
    }

    private void setListener() {

        // Shows or hides the interval row. Unchecking stores an interval of 0; checking with no
        // interval stores the first list option, 60 seconds.
        mTimeEnableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (mIfttt.getInterval() == 0) {
                        mIfttt.setInterval(60);
                    }
                    mSetWeekLayout.setVisibility(View.VISIBLE);
                } else {
                    mIfttt.setInterval(0);
                    mSetWeekLayout.setVisibility(View.GONE);
                }
                // The interval is stored in seconds and shown in whole minutes; e.g. 180 shows 3.
                mWeekTime.setText(getString(R.string.format_minute, mIfttt.getInterval() / 60));
            }
        });

        mTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(IPCSetTimeActivity.this, SelectHourActivity.class);
                // The picker gets the times now on the labels, as "HH:MM" strings, so it opens at
                // the current window.
                intent.putExtra("INTENT_ACTION", true);
                intent.putExtra("INTENT_START_TIME", mStartTime.getText().toString());
                intent.putExtra("INTENT_END_TIME", mEndTime.getText().toString());
                IPCSetTimeActivity.this.startActivityForResult(intent, 1);
            }
        });

        mSetWeekLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // List positions 0 to 5 set 60, 180, 300, 600, 1200 and 2400 seconds; any other
                // position sets 3600. E.g. position 3 stores 600 and the label shows 10.
                BLListAlert.showAlert(IPCSetTimeActivity.this, getString(R.string.cooling_time), getResources().getStringArray(R.array.camera_interval_time_array), new BLListAlert.OnItemClickLister() {

                    @Override
                    public void onClick(int which) {
                        switch (which) {
                            case 0:
                                mIfttt.setInterval(60);
                                break;
                            case 1:
                                mIfttt.setInterval(180);
                                break;
                            case 2:
                                mIfttt.setInterval(300);
                                break;
                            case 3:
                                mIfttt.setInterval(600);
                                break;
                            case 4:
                                mIfttt.setInterval(1200);
                                break;
                            case 5:
                                mIfttt.setInterval(2400);
                                break;
                            default:
                                mIfttt.setInterval(3600);
                                break;
                        }

                        refreshIntervalView();
                    }
                });
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {

            public void doOnClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("IFTTT", mIfttt);
                // Code 2 is one of the codes IPCSetIFTTTActivity accepts, and there it replaces
                // its rule with this copy.
                setResult(2, resultIntent);
                back();
            }
        });
    }

    private void initView() {
        mStartTime.setText(String.format("%02d:%02d", mIfttt.getStartHour(), mIfttt.getStartMin()));
        mEndTime.setText(String.format("%02d:%02d", mIfttt.getEndHour(), mIfttt.getEndMin()));
        refreshIntervalView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed reply to the picker request (code 1) is used; a cancelled picker
        // changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            String from = data.getStringExtra("INTENT_START_TIME");
            String to = data.getStringExtra("INTENT_END_TIME");
            mStartTime.setText(from);
            mEndTime.setText(to);

            try {
                // Each time is split on ":" and parsed as hour and minute, e.g. "07:30" gives 7
                // and 30. A parse error is swallowed, so fields parsed before it keep their new
                // values and the rest keep their old ones, while the labels already show the
                // returned text.
                String st[] = from.split(":");
                mIfttt.setStartHour(Integer.parseInt(st[0]));
                mIfttt.setStartMin(Integer.parseInt(st[1]));

                String et[] = to.split(":");
                mIfttt.setEndHour(Integer.parseInt(et[0]));
                mIfttt.setEndMin(Integer.parseInt(et[1]));
            } catch (Exception e) {

            }
        }
    }

    private void refreshIntervalView() {
        if (mIfttt.getInterval() == 0) {
            // setChecked fires the checkbox listener only when the state actually changes; its
            // interval handling then finds the interval already set and keeps it.
            mTimeEnableBox.setChecked(false);
            mSetWeekLayout.setVisibility(View.GONE);
        } else {
            mTimeEnableBox.setChecked(true);
            mSetWeekLayout.setVisibility(View.VISIBLE);
        }

        mWeekTime.setText(getString(R.string.format_minute, mIfttt.getInterval() / 60));
    }
}
