/*
 * Edits one camera automation rule (a CameraIFTTT): a trigger, an active time window and a device
 * command, then writes it to the camera. The trigger and time screens get the current rule and
 * return an edited copy through onActivityResult, which replaces mIFTTT. Command and device
 * choices arrive through onNewIntent, and getIntentData turns them into the target device's
 * address, key and control bytes. Each path ends in initView, which redraws the labels from
 * mIFTTT. Saving checks the rule, picks a free slot index for a new rule, and sends two
 * passthrough packets from a background task.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.camera.CameraIFTTTDataTranser;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.CameraIFTTT;
import cn.com.broadlink.econtrol.plus.http.data.IFTTTCount;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import java.sql.SQLException;
import java.util.ArrayList;

public class IPCSetIFTTTActivity extends TitleActivity {

    /**
     * Shared by the trigger and time screens; onActivityResult tells their replies apart only by
     * result code.
     */
    public static final int REQUEST_CODE = 100;
    private LinearLayout    mLayoutTrigger;
    private LinearLayout    mLayoutSetTime;
    private LinearLayout    mLayoutSetCommand;
    private TextView        mTVTrigger;
    private TextView        mTVExcuteTime;
    private TextView        mDeviceView;
    private TextView        mOrderText;   // 选择指令
    /**
     * The rule being edited; every child screen gets it, and it is replaced or changed in place
     * before each redraw.
     */
    private CameraIFTTT     mIFTTT;
    private IFTTTCount      mIFTTTCount;
    /**
     * True when no rule was passed in; only then does savaIfttt assign a slot index, so an edited
     * rule keeps its own.
     */
    private boolean         mAddNewIfttt = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_set_ifttt_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_ifttt);

        if (getIntent().getSerializableExtra("IFTTT") == null) {
            mIFTTT = new CameraIFTTT();
            mAddNewIfttt = true;
        } else {
            mIFTTT = (CameraIFTTT) getIntent().getSerializableExtra("IFTTT");
            mAddNewIfttt = false;
        }

        // Holds how many rules the camera stores and which slot indexes are taken; savaIfttt uses
        // it for the limit check and the free-slot search.
        mIFTTTCount = (IFTTTCount) getIntent().getSerializableExtra("INTENT_IFTTT_COUNT");

        findView();
        setListener();
        initView();
    }

    private void findView() {
        mLayoutTrigger = (LinearLayout) findViewById(R.id.set_environment_layout);
        mLayoutSetTime = (LinearLayout) findViewById(R.id.set_time_layout);
        mLayoutSetCommand = (LinearLayout) findViewById(R.id.set_command_layout);
        mTVTrigger = (TextView) findViewById(R.id.arrow_environment);
        mTVExcuteTime = (TextView) findViewById(R.id.exectue_time);
        mDeviceView = (TextView) findViewById(R.id.arrow_order);
        mOrderText = (TextView) findViewById(R.id.command);

    }

    private void setListener() {
        mLayoutTrigger.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(IPCSetIFTTTActivity.this, IPCSelectTriggerActivity.class);
                intent.putExtra("IFTTT", mIFTTT);
                startActivityForResult(intent, REQUEST_CODE);
                overridePendingTransition(R.anim.roll_up, R.anim.roll);
            }
        });

        mLayoutSetTime.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(IPCSetIFTTTActivity.this, IPCSetTimeActivity.class);
                intent.putExtra("IFTTT", mIFTTT);
                startActivityForResult(intent, REQUEST_CODE);
                overridePendingTransition(R.anim.roll_up, R.anim.roll);
            }
        });

        mLayoutSetCommand.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(IPCSetIFTTTActivity.this, IPCSelectDeviceAvtivity.class);
                intent.putExtra("IFTTT", mIFTTT);
                startActivity(intent);
                overridePendingTransition(R.anim.roll_up, R.anim.roll);
            }
        });

        setRightButtonOnClickListener(R.string.save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {
            public void doOnClick(View v) {
                savaIfttt();
            }
        });
    }

    /**
     * A new intent delivered to this running instance may carry a command and device choice;
     * getIntentData folds it into mIFTTT.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getIntentData(intent);
    }

    private void getIntentData(Intent intent) {
        // The same "INTENT_NAME" extra is read again below as the rule's cmd, so the label and the
        // stored command match.
        String command = intent.getStringExtra("INTENT_NAME");
        ArrayList<BLStdData> commands = (ArrayList<BLStdData>) intent.getSerializableExtra("INTENT_DATA");
        BLModuleInfo module = (BLModuleInfo) intent.getSerializableExtra("INTENT_MODEL");
        BLDeviceInfo subDevice = (BLDeviceInfo) intent.getSerializableExtra("INTENT_DEVICE");
        if (command != null) {
            mOrderText.setText(command);
        }

        // Only a single command can be bound to a rule; for a group, the alert is shown and mIFTTT
        // stays unchanged, although the command label above has already been set.
        if (commands != null && !commands.isEmpty() && commands.size() > 1) {
            BLAlert.showDilog(IPCSetIFTTTActivity.this, getString(R.string.str_common_hint), getString(R.string.str_main_no_group_button), getString(R.string.str_common_sure), null, null);
            return;
        }

        if (module != null) {
            try {
                // A module choice replaces any device from the intent with the database row whose
                // id is the module's did; if the query throws, the intent's device is kept.
                subDevice = new BLDeviceInfoDao(getHelper()).queryForId(module.getDid());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (subDevice != null) {
            // did is the parent device when there is one, subDid the sub device itself
            String did;
            if (TextUtils.isEmpty(subDevice.getPdid())) {
                did = subDevice.getDid();
            } else {
                did = subDevice.getPdid();
            }

            String subDid;
            if (TextUtils.isEmpty(subDevice.getPdid())) {
                subDid = null;
            } else {
                subDid = subDevice.getDid();
            }
            // For a sub device, the address fields below come from its parent in the device cache;
            // if the parent is not cached, the sub device's own fields are used.
            if (!TextUtils.isEmpty(subDid)) {
                BLDeviceInfo parent = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
                if (parent != null) {
                    subDevice = parent;
                }
            }

            // The rule stores the MAC without separators, e.g. "AA:BB:CC:DD:EE:FF" becomes
            // "AABBCCDDEEFF".
            mIFTTT.setMac(subDevice.getMac().replace(":", ""));
            mIFTTT.setDeviceType(subDevice.getDeviceType());
            mIFTTT.setTerminalId(subDevice.getTerminalId());
            mIFTTT.setAesKey(subDevice.getKey());
            mIFTTT.setCmd(intent.getStringExtra("INTENT_NAME"));
            // Control bytes are built from the first (and only) command, addressed with did and
            // subDid from above; with no command, data is null and any earlier data on the rule is
            // kept.
            byte[] data = (commands == null || commands.isEmpty()) ? null : BLLet.Controller.dnaControlData(did, subDid, BLDevCtrDataUtils.setDevStatus(commands.get(0)));

            if (data != null) {
                mIFTTT.setData(data);
            }

        }

        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 1, 2 and 3 all carry the edited rule under "IFTTT"; IPCSetTimeActivity
        // answers with 2. Any other code leaves mIFTTT as it was, and the labels are still
        // redrawn.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == 1) {
                mIFTTT = (CameraIFTTT) data.getSerializableExtra("IFTTT");
            } else if (resultCode == 2) {
                mIFTTT = (CameraIFTTT) data.getSerializableExtra("IFTTT");
            } else if (resultCode == 3) {
                mIFTTT = (CameraIFTTT) data.getSerializableExtra("IFTTT");
            }
        }

        initView();
    }

    private void savaIfttt() {
        // A main class and sub class both 0 mean no trigger has been chosen yet.
        if (mIFTTT.getMainClass() == 0 && mIFTTT.getSubClass() == 0) {
            BLCommonUtils.toastShow(this, R.string.please_set_trigger);
            return;
        }

        if (mIFTTT.getData() == null) {
            BLCommonUtils.toastShow(this, R.string.please_set_order);
            return;
        }

        // A camera reporting more than 15 rules accepts no more, for new and edited rules alike.
        if (mIFTTTCount.getCount() > 15) {
            BLCommonUtils.toastShow(this, R.string.error_camera_max_time_list);
            return;
        }

        // A new rule takes the lowest slot from 0 to 14 that is not in the taken list; e.g. taken
        // {0, 1, 3} gives 2. If all 15 are taken, index stays at 15 and the save is refused.
        if (mAddNewIfttt) {
            int[] indexs = mIFTTTCount.getIndex();
            int index = 15;
            for (int i = 0; i < 15; i++) {
                boolean used = false;
                for (int j = 0; j < indexs.length; j++) {
                    if (i == indexs[j]) {
                        used = true;
                        break;
                    }

                }
                if (!used) {
                    index = i;
                    break;
                }
            }

            if (index >= 15) {
                BLCommonUtils.toastShow(this, R.string.error_camera_max_time_list);
                return;
            }

            mIFTTT.setIndex(index);
        }

        new SaveIFTTTTask().execute();
    }

    private void initView() {
        // The trigger label depends on the main class value: 10003 shows a fixed string, while
        // 10004 and 10002 pick from a string array by the rule's value. Other values, or an unset
        // trigger, show the prompt to choose.
        if (mIFTTT.getMainClass() == 10003) {
            mTVTrigger.setText(R.string.pir);
        } else if (mIFTTT.getMainClass() == 10004) {
            String[] lightArray = this.getResources().getStringArray(R.array.camera_light_array);
            switch (mIFTTT.getValue()) {
                case 0:
                    mTVTrigger.setText(lightArray[0]);
                    break;
                case 1:
                    mTVTrigger.setText(lightArray[1]);
                    break;
                default:
                    break;
            }
        } else if (mIFTTT.getMainClass() == 10002) {
            String[] lightArray = this.getResources().getStringArray(R.array.camera_move_array);
            // Here the value maps in reverse order to the array: value 0 shows the second entry
            // and value 1 the first.
            switch (mIFTTT.getValue()) {
                case 0:
                    mTVTrigger.setText(lightArray[1]);
                    break;
                case 1:
                    mTVTrigger.setText(lightArray[0]);
                    break;
                default:
                    break;
            }
        } else {
            mTVTrigger.setText(R.string.str_s1_choose);
        }

        mOrderText.setText(mIFTTT.getCmd());
        // The window is shown as zero-padded start and end times; e.g. 8, 5, 22, 0 gives
        // "08:05-22:00".
        mTVExcuteTime.setText(String.format("%02d:%02d-%02d:%02d", mIFTTT.getStartHour(), mIFTTT.getStartMin(), mIFTTT.getEndHour(), mIFTTT.getEndMin()));

    }

    /**
     * Shows a progress dialog for the whole save and closes the screen only when both packets
     * succeed.
     */
    class SaveIFTTTTask extends AsyncTask<Void, Void, BLPassthroughResult> {
        BLProgressDialog mProgressDialog;

        @Override
        public void onPreExecute() {
            mProgressDialog = BLProgressDialog.createDialog(IPCSetIFTTTActivity.this, null);
            mProgressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            // Both packets go to the camera's own did; the data packet is sent only after the
            // first packet succeeds, and the result returned is the last one sent.
            BLPassthroughResult result = BLLet.Controller.dnaPassthrough(BLCameraInfo.deviceInfo.getDid(), null, CameraIFTTTDataTranser.setIFTTTNormal(mIFTTT));
            if (result != null && result.succeed()) {
                result = BLLet.Controller.dnaPassthrough(BLCameraInfo.deviceInfo.getDid(), null, CameraIFTTTDataTranser.setIFTTTData(mIFTTT));
            }
            return result;
        }

        @Override
        public void onPostExecute(BLPassthroughResult result) {
            mProgressDialog.dismiss();

            // A null result means no reply was received; a failed one is shown through the message
            // for its status code.
            if (result == null) {
                BLCommonUtils.toastShow(IPCSetIFTTTActivity.this, R.string.err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(IPCSetIFTTTActivity.this, BLNetworkErrorMsgUtils.codeMessage(IPCSetIFTTTActivity.this, result.getStatus()));
            } else {
                back();
            }
        }
    }

}
