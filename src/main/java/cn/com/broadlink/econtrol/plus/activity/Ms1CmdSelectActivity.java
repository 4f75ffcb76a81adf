/*
 * Lets the user pick a playback source for an MS1 device, or choose pause, and passes the
 * resulting command on to DevCmdsTransferStationActivity. onCreate loads the module from the
 * INTENT_MODEL extra and looks up the cached device by its did. It also chooses the source name
 * array from the stored firmware version. Tapping a list row updates the shared mSelectPosition
 * and redraws the adapter, which marks only that row. The switch toggles pause mode, and Save
 * builds the command from the current state.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.HashMap;

public class Ms1CmdSelectActivity extends TitleActivity {

    private ListView        mSourceListView;

    private SourceAdapter   mSourceAdapter;

    private String[]        mSourceArray;

    private BLModuleInfo    mModuleInfo;

    private BLDeviceInfo    mDevice;

    private String          mComponentName;

    /**
     * Indexes both mSourceArray and MS1Constat.SOURCE_ARRAY. It starts at 0, so the first source
     * is already selected before any tap.
     */
    private int             mSelectPosition;

    /**
     * When true, Save sends a pause command instead of a play command. The switch button flips it.
     */
    private boolean         mPause  = false;

    private Button          mPauseButton;

    private LinearLayout    mMoreLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_cmd_select_layout);
        setBackWhiteVisible();
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDevice = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");

        // A firmware version at or above 0x47 selects the alternate name array. Whichever array is
        // used, controlDevice indexes it with the same position as MS1Constat.SOURCE_ARRAY.
        if (AppContents.getSettingInfo().ms1FwVersion(mModuleInfo.getDid()) >= 0x47) {
            mSourceArray = getResources().getStringArray(R.array.m1_source_v71_array);
        } else {
            mSourceArray = getResources().getStringArray(R.array.m1_source_array);
        }

        findView();
        setListener();

        mSourceAdapter = new SourceAdapter(this, mSourceArray);

        mSourceListView.setAdapter(mSourceAdapter);
        setTitle(mModuleInfo.getName());
    }

    private void findView() {
        mSourceListView = (ListView) findViewById(R.id.source_listview);
        mPauseButton = (Button) findViewById(R.id.btn_switch);
        mMoreLayout = (LinearLayout) findViewById(R.id.more_layout);
    }

    private void setListener() {
        mSourceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectPosition = position;
                mSourceAdapter.notifyDataSetChanged();
            }
        });

        mPauseButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                // The switch image and more_layout follow mPause: pause on hides the layout, and
                // pause off shows it again.
                if (mPause) {
                    mPause = false;
                    mPauseButton.setBackgroundResource(R.drawable.switch_off);
                    mMoreLayout.setVisibility(View.VISIBLE);
                } else {
                    mPause = true;
                    mPauseButton.setBackgroundResource(R.drawable.switch_on);
                    mMoreLayout.setVisibility(View.GONE);
                }

            }
        });

        setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                controlDevice();
            }
        });
    }

    /**
     * In pause mode the name is the pause string, and params maps pausesource to a null value.
     * Otherwise params maps playsource to the source code at the selected index, and the name
     * formats the displayed source name. For example, selecting row 2 sends SOURCE_ARRAY[2] under
     * the name built from mSourceArray[2]. The device and the INTENT_ACTION component name go into
     * the intent alongside these.
     */
    private void controlDevice() {
        String name;
        HashMap<String, Object> params = new HashMap<String, Object>();

        if (mPause) {
            name = getString(R.string.str_common_pause);
            params.put("pausesource", null);
        } else {
            name = getString(R.string.format_play, mSourceArray[mSelectPosition]);
            params.put("playsource", MS1Constat.SOURCE_ARRAY[mSelectPosition]);
        }

        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_PARAM", params);
        intent.putExtra("INTENT_DEVICE", mDevice);
        intent.putExtra("INTENT_ACTION", mComponentName);
        intent.setClass(this, DevCmdsTransferStationActivity.class);
        // If DevCmdsTransferStationActivity is already in the task, CLEAR_TOP removes the
        // activities above it, this one included, and delivers the intent to the existing
        // instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    class SourceAdapter extends ArrayAdapter<String> {

        public SourceAdapter(Context context, String[] object) {
            // The resource and text view ids are 0 because getView inflates its own row layout
            // instead of using ArrayAdapter's default row.
            super(context, 0, 0, object);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.select_m1_source_item_layout, null);
                holder.itemNameView = (TextView) convertView.findViewById(R.id.item);
                holder.selectView = (ImageView) convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.itemNameView.setText(getItem(position));

            // Only the row at mSelectPosition shows the check image. INVISIBLE keeps the image's
            // space, so the row layout does not shift between the two states.
            if (mSelectPosition == position) {
                holder.selectView.setVisibility(View.VISIBLE);
            } else {
                holder.selectView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView  itemNameView;
            ImageView selectView;
        }
    }
}
