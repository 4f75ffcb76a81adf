/*
 * Lets the user set up one custom air-conditioner button by choosing a mode, a temperature and a
 * fan speed, then test and save it. The choices live in mSelectMode, mCurTempPosition and
 * mSelectWind. They are packed into the button's extend string as mode|temperature|wind, which
 * init reads back when an existing button is opened. The test button rebuilds the button info and
 * sends its learned IR code on a background task. A dialog then lets the user either save the
 * button through the activity's presenter or relearn the code in RmAcCustomStudyActivity, whose
 * successful result replaces the code and button and reruns init and initView.
 */
package cn.com.broadlink.econtrol.plus.activity.rm.fragemnt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCustomAcActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmAcCustomStudyActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLEcontrolDeviceControlImpl;
import cn.com.broadlink.econtrol.plus.common.rm.RmSendIrCodeUtils;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the host activity's fields mModuleInfo, mDeviceInfo and mRMBtnEditPresenter directly, so
 * it can only be hosted by RMCustomAcActivity; the cast in setContentView fails otherwise.
 */
public class RMCustomAcBtnEditFragment extends BaseFragment {

    /**
     * Request code for the study screen; onActivityResult acts only on a result carrying this code
     * together with RESULT_OK.
     */
    public static final int  REQUEST_CODE     = 1;

    private SeekBar       mTempSeekBar;
    private TextView      mTempView;
    private GridView      mModeGridView;
    private GridView      mWindGridView;
    private Button        mBtntest;
    private ModeAdapter   mModeAdapter;
    private WindAdapter   mWindAdapter;
    private RMCustomAcActivity mActivity;
    private String[]      mModeStrs;
    private String[]      mTempStrs;
    private BLModuleInfo  mModuleInfo;

    private RmStudyUtils  mRmStudyUtils;
    private RmSendIrCodeUtils mRMSendIrCodeUtils;
    /**
     * Holds the temperature in °C, computed as seek bar progress plus 16, and is written into the
     * button name and the extend string.
     */
    private int           mCurTempPosition;

    private Vibrator      mVibrator;
    /**
     * One eighteenth of the seek bar width in pixels, refreshed before each draw; it stays 0 until
     * the bar is first drawn.
     */
    private float         mTempSeekBarWidthUnit;

    private BLRmButtonInfo  mRmButtonInfo;
    /**
     * Learned IR code; null means nothing has been learned yet, which leaves the button's code
     * list empty.
     */
    private String          mIrCodeStr;

    /**
     * Mode and wind codes in grid order; a tapped grid position is mapped through these lists to
     * the code stored in mSelectMode or mSelectWind.
     */
    private List<Integer>   mModeList        = new ArrayList<Integer>();
    private List<Integer>   mWindList        = new ArrayList<Integer>();

    /**
     * These hold codes, not grid positions; 0 is auto for both mode and wind.
     */
    private int mSelectMode   = 0;
    private int mSelectWind   = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used by RmSendIRCodeTask to buzz when a code is sent and to cancel the buzz afterwards.
        mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Arguments are optional: without them the button stays null until initBtnInfo creates
        // one, and the code stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            Serializable serializable = bundle.getSerializable("INTENT_OBJECT");
            if (serializable != null) {
                mRmButtonInfo = (BLRmButtonInfo) serializable;
            }

            mIrCodeStr = bundle.getString("INTENT_CODE");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rm_custom_ac_btn_edit_layout, container, false);

        // Must run before init and initView, which use mActivity and mModuleInfo; mModuleInfo is
        // read from the activity, so the activity must have set it before this view is created.
        mActivity = (RMCustomAcActivity) getActivity();
        mRmStudyUtils = RmStudyUtils.getInstance(mActivity);
        mRMSendIrCodeUtils = RmSendIrCodeUtils.getInstance(mActivity);
        mModuleInfo = mActivity.mModuleInfo;

        // init runs before initView so the adapters highlight the stored mode and wind and the
        // delayed seek bar setup sees the stored temperature.
        findView(view);
        setListener();
        init();
        initView();
        return view;
    }

    private void findView(View view) {
        mTempView = (TextView) view.findViewById(R.id.temp_tv);

        mTempSeekBar = (SeekBar) view.findViewById(R.id.temp_seekbar);
        mModeGridView = (GridView) view.findViewById(R.id.mode_gridview);
        mWindGridView = (GridView) view.findViewById(R.id.wind_gridview);
        mBtntest = (Button) view.findViewById(R.id.btn_test);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is set again when the user comes back from the study
        // screen.
        mActivity.setTitle(getString(R.string.str_ac_custom_remote_btn_edit_title));
    }

    private void setListener() {
        // The listener stays registered and returns true so drawing goes ahead; it only keeps the
        // width unit current, e.g. a 360 px bar gives 20 px per step.
        mTempSeekBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mTempSeekBarWidthUnit = mTempSeekBar.getWidth() / 18f;
                return true;
            }
        });

        mTempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for the setProgress call in initView alike, so the
                // label follows both.
                setTempTextViewPostion(progress);
            }
        });
        mModeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: tapping the third cell (position 2) stores mode 4, heating, because the
                // list order is 0, 1, 4, 3, 2; the refresh repaints the highlight.
                mSelectMode = mModeList.get(position);
                mModeAdapter.notifyDataSetChanged();
            }
        });
        mWindGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The wind list is 0 to 3 in order, so here position and code match.
                mSelectWind = mWindList.get(position);
                mWindAdapter.notifyDataSetChanged();
            }
        });
        mBtntest.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                sendCmd();
            }
        });
    }

    private void sendCmd(){
        // Rebuilds the button from the current selection first, so the test always sends the code
        // held in mIrCodeStr; the list then has one entry or none.
        initBtnInfo();
        List<BLRmButtonCodeInfo> codeList = mRmButtonInfo.getCodeList();
        // Empty only when no code has been learned; the user is then asked to learn the button
        // instead of anything being sent.
        if (codeList == null || codeList.isEmpty()) {
            BLCommonUtils.toastShow(mActivity, R.string.str_devices_learn_button_first);
        } else {
            // Reports the click with the button's function before the send starts.
            BLAppDataUploadUtils.UserClick.onRmPanelClick(mActivity.mModuleInfo, mRmButtonInfo.getFunction());
            RmSendIRCodeTask sendIRCodeTask = new RmSendIRCodeTask(mActivity.mModuleInfo.getDid());
            // The code list is passed as the task's single parameter; the device id is fixed when
            // the task is built.
            sendIRCodeTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, codeList);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, including a cancelled study, leaves the current code and selection
        // unchanged.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mIrCodeStr = data.getStringExtra("INTENT_CODE");
            mRmButtonInfo = (BLRmButtonInfo) data.getSerializableExtra("INTENT_DATA");
            // Rerunning both re-reads the extend string of the returned button and rebuilds the
            // grids and seek bar from it.
            init();
            initView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Blocking call, made from the task's background thread. It tries up to three times and stops
     * at the first result that reports success; otherwise it returns the last attempt's result,
     * which may be null.
     */
    public BLStdControlResult sendIrCode(String did, String code) {
        BLStdControlParam irControlParam = BLDevCtrDataUtils.rmIrControl(code);
        BLStdControlResult result = null;
        for (int i = 0; i < 3; i++) {
            result = BLEcontrolDeviceControlImpl.rmControl(did, irControlParam);
            if (result != null && result.succeed()) {
                break;
            }
        }

        return result;
    }

    private void studyAcCode() {
        Intent intent = new Intent(mActivity, RmAcCustomStudyActivity.class);
        intent.putExtra("INTENT_TYPE", false);
        intent.putExtra("INTENT_DEVICE", mActivity.mDeviceInfo);
        intent.putExtra("INTENT_MODEL", mActivity.mModuleInfo);
        intent.putExtra("INTENT_DATA", mRmButtonInfo);
        // The current button goes along so the study screen can work on it; because the fragment
        // starts the activity, the result comes back to this fragment's onActivityResult.
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void setTempTextViewPostion(int progress) {
        // Progress 0 maps to 16 °C, so for example progress 10 gives 26 °C.
        mCurTempPosition = progress + 16;
        LinearLayout.LayoutParams tempViewLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin is one width unit per step plus a 10 dp offset that shrinks linearly to 0 at
        // progress 16. Example with a 360 px bar (unit 20) and dip2px returning 30: progress 12
        // gives 240 + 4/16 × 30 = 247.5, truncated to 247 px; progress 0 gives 30 px.
        int px = (int) (mTempSeekBarWidthUnit * progress + (16 - progress) / 16f
                * BLCommonUtils.dip2px(mActivity, 10f));
        tempViewLp.leftMargin = px;
        mTempView.setLayoutParams(tempViewLp);
        mTempView.setText(mCurTempPosition + getString(R.string.str_devices_celsius));
    }

    /**
     * Sends a list of codes one after another off the main thread, with a progress dialog and an
     * optional vibration around the send, then asks whether the appliance reacted.
     */
    private class RmSendIRCodeTask extends AsyncTask<List<BLRmButtonCodeInfo>, Void, BLStdControlResult> {
        private BLProgressDialog progressDialog;
        private String                did;

        public RmSendIRCodeTask(String did) {
            this.did = did;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A 50 ms buzz, only when the user's remote vibration setting is on.
            if (AppContents.getSettingInfo().rmIsVibrate()) {
                mVibrator.vibrate(50);
            }
            progressDialog = BLProgressDialog.createDialog(getActivity(), null);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(List<BLRmButtonCodeInfo>... params) {
            BLStdControlResult result = null;

            // Only the last code's result is returned, because each send overwrites the one
            // before; from sendCmd the list holds a single code.
            for (int i = 0; i < params[0].size(); i++) {
                BLRmButtonCodeInfo code = params[0].get(i);
                try {
                    // Codes after the first wait 200 ms unless they carry their own delay
                    Thread.sleep(i != 0 && code.getDelay() <= 0 ? 200 : code.getDelay());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // sendIrCode itself retries each code up to three times.
                result = sendIrCode(did, code.getCode());
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // Cleanup runs before the attachment check, so the vibration stops and the dialog is
            // dismissed even when the fragment is gone.
            if (mVibrator != null) {
                mVibrator.cancel();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A fragment closed while the code was being sent has no screen left to ask on.
            if (!isAdded()) {
                return;
            }
            // Shown whatever the send result was: confirming saves the button with the current
            // selection, and the other choice opens the study screen to learn the code again.
            BLAlert.showDilog(getActivity(), getString(R.string.str_common_hint), getString(R.string.str_ac_custom_remote_study_test_tip), getString(R.string.str_normal_response), getString(R.string.str_devices_learn_again),new BLDialogOnClickListener() {
                @Override
                public void onPositiveClick() {
                    super.onPositiveClick();
                    saveBtnInfo();
                }

                @Override
                public void onNegativeClick() {
                    super.onNegativeClick();
                    studyAcCode();
                }
            });
        }
    }

    private void saveBtnInfo(){
        // Rebuilds from the current selection again, so a change made after the test is what gets
        // saved.
        initBtnInfo();
        mActivity.mRMBtnEditPresenter.editRMModuleBtn(mRmButtonInfo);
    }

    /**
     * Overwrites name, module, type, extend and code list on every call, so the saved button
     * always reflects the current selection. The code list is replaced with a single entry holding
     * the learned code, or with an empty list while no code has been learned.
     */
    private void initBtnInfo(){
        if (mRmButtonInfo == null) {
            mRmButtonInfo = new BLRmButtonInfo();
        }
        mRmButtonInfo.setName(packageBtnName());
        mRmButtonInfo.setModuleId(mModuleInfo.getModuleId());
        mRmButtonInfo.setType(1);
        mRmButtonInfo.setExtend(mSelectMode + "|" + mCurTempPosition + "|" + mSelectWind);
        List<BLRmButtonCodeInfo> codeInfos = new ArrayList<BLRmButtonCodeInfo>();
        BLRmButtonCodeInfo btnCode = new BLRmButtonCodeInfo();
        btnCode.setCode(mIrCodeStr);
        if (mIrCodeStr != null) {
            codeInfos.add(btnCode);
        }
        mRmButtonInfo.setCodeList(codeInfos);
    }

    /**
     * Builds the display name as mode, temperature and wind, separated by two spaces. Example:
     * mode 1, 26 °C and wind 2 give the refrigeration label, 26 plus the Celsius suffix, and the
     * middle-wind label. A code outside the switch cases adds no label but keeps the separators.
     */
    private String packageBtnName(){
        StringBuffer sbBuffer = new StringBuffer();
        switch (mSelectMode) {
            case 0:
                sbBuffer.append(getString(R.string.str_devices_mode_auto));
                break;
            case 1:
                sbBuffer.append(getString(R.string.str_devices_mode_refrigeration));
                break;
            case 2:
                sbBuffer.append(getString(R.string.str_devices_mode_dehumidification));
                break;
            case 3:
                sbBuffer.append(getString(R.string.str_devices_mode_ventilation));
                break;
            case 4:
                sbBuffer.append(getString(R.string.str_devices_mode_heating));
                break;
        }
        sbBuffer.append("  ");

        sbBuffer.append(mCurTempPosition + getString(R.string.str_devices_celsius));
        sbBuffer.append("  ");

        switch (mSelectWind) {
            case 0:
                // Wind 0 reuses the auto label that mode 0 also uses.
                sbBuffer.append(getString(R.string.str_devices_mode_auto));
                break;
            case 1:
                sbBuffer.append(getString(R.string.str_common_wind_low));
                break;
            case 2:
                sbBuffer.append(getString(R.string.str_common_wind_middle));
                break;
            case 3:
                sbBuffer.append(getString(R.string.str_common_wind_high));
                break;
        }

        return sbBuffer.toString();
    }

    private void init() {
        // Labels indexed by mode code, 0 to 4.
        mModeStrs = new String[]{getString(R.string.str_devices_mode_auto),
                getString(R.string.str_devices_mode_refrigeration), getString(R.string.str_devices_mode_dehumidification),
                getString(R.string.str_devices_mode_ventilation), getString(R.string.str_devices_mode_heating)};
        // Holds 17 labels, 16 to 32, the same range the delayed seek bar setup accepts.
        mTempStrs = new String[18 - 1];
        for (int i = 0; i < mTempStrs.length; i++) {
            mTempStrs[i] = String.valueOf(i + 16);
        }

        if (mRmButtonInfo != null) {
            try {
                // The extend format is mode|temperature|wind, e.g. 1|26|2. Fields are assigned in
                // order and the first failure ends parsing silently, so a null extend or a bad
                // part leaves that field and the ones after it at their previous values.
                String[] strings = mRmButtonInfo.getExtend().split("\\|");
                mSelectMode = Integer.parseInt(strings[0]);
                mCurTempPosition = Integer.parseInt(strings[1]);
                mSelectWind = Integer.parseInt(strings[2]);
            } catch (Exception e) { }
        }
    }

    private void initView() {

        // The lists are cleared first because initView also runs after each successful study
        // result.
        mModeList.clear();
        mModeList.add(0);
        mModeList.add(1);
        mModeList.add(4);
        mModeList.add(3);
        mModeList.add(2);

        mWindList.clear();
        mWindList.add(0);
        mWindList.add(1);
        mWindList.add(2);
        mWindList.add(3);

        // New adapters replace any earlier ones, so the grids pick up the restored selection.
        mModeAdapter = new ModeAdapter(mActivity, mModeList);
        mModeGridView.setAdapter(mModeAdapter);

        mWindAdapter = new WindAdapter(mActivity, mWindList);
        mWindGridView.setAdapter(mWindAdapter);

        // Delayed so the seek bar has normally been measured and drawn before the label is placed;
        // with a zero width unit the label would sit near the left edge. A stored temperature
        // outside 16..32, including the initial 0, falls back to progress 12 (28 °C). A fragment
        // closed within the delay is no longer attached, and its label is then left alone.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                int progress;
                if (mCurTempPosition >= 16 && mCurTempPosition <= 32) {
                    progress = mCurTempPosition - 16;
                } else {
                    progress = 12;
                }
                mTempSeekBar.setProgress(progress);
                setTempTextViewPostion(progress);
            }
        }, 600);

        // Runs on each initView call, so the guide can also show again after a study result until
        // it has been closed.
        showLeanGuide();
    }

    private void showLeanGuide() {
        // Shown while the setting reports the guide for the key moduleId_leanHint; only the
        // positive button calls commonGuideClose for that key.
        if (AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId() + "_leanHint")) {
            BLAlert.showDilog(mActivity, getString(R.string.str_custom_ac_edit_title),
                    getString(R.string.str_custom_ac_edit_tip),getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {

                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId() + "_leanHint");
                        }
                    });
        }
    }

    /**
     * Mode grid cells; each item is a mode code, not a position, and the label is chosen from that
     * code.
     */
    private class ModeAdapter extends ArrayAdapter<Integer> {

        private class ViewHolder {
            TextView modeView;
        }

        public ModeAdapter(Context context, List<Integer> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled cells keep their holder in the view tag, so the view lookup happens once
            // per cell.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mActivity.getLayoutInflater().inflate(R.layout.rm_custom_ac_btn_item_layout, null);
                holder.modeView = (TextView) convertView.findViewById(R.id.mode_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            switch (getItem(position)) {
                case 0:
                    holder.modeView.setText(R.string.str_devices_mode_auto);
                    break;
                case 1:
                    holder.modeView.setText(R.string.str_devices_mode_refrigeration);
                    break;
                case 2:
                    holder.modeView.setText(R.string.str_devices_mode_dehumidification);
                    break;
                case 3:
                    holder.modeView.setText(R.string.str_devices_mode_ventilation);
                    break;
                case 4:
                    holder.modeView.setText(R.string.str_devices_mode_heating);
                    break;
            }

            // The selected cell gets white text on a yellow circle and the others black text on a
            // bordered background; notifyDataSetChanged from the click listener reruns this for
            // every cell.
            if (mSelectMode == getItem(position)) {
                holder.modeView.setTextColor(getResources().getColor(R.color.white));
                holder.modeView.setBackgroundResource(R.drawable.circle_yellow_selector);
            } else {
                holder.modeView.setTextColor(getResources().getColor(R.color.bl_black_color));
                holder.modeView.setBackgroundResource(R.drawable.rm_black_margin_selector);
            }

            return convertView;
        }
    }

    /**
     * Same cell layout and highlighting as ModeAdapter, but with fan speed labels and a comparison
     * against mSelectWind.
     */
    private class WindAdapter extends ArrayAdapter<Integer> {

        private class ViewHolder {
            TextView modeView;
        }

        public WindAdapter(Context context, List<Integer> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mActivity.getLayoutInflater().inflate(R.layout.rm_custom_ac_btn_item_layout, null);
                holder.modeView = (TextView) convertView.findViewById(R.id.mode_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            switch (getItem(position)) {
                case 0:
                    holder.modeView.setText(R.string.str_devices_mode_auto);
                    break;
                case 1:
                    holder.modeView.setText(R.string.str_common_wind_low);
                    break;
                case 2:
                    holder.modeView.setText(R.string.str_common_wind_middle);
                    break;
                case 3:
                    holder.modeView.setText(R.string.str_common_wind_high);
                    break;
            }

            if (mSelectWind == getItem(position)) {
                holder.modeView.setTextColor(getResources().getColor(R.color.white));
                holder.modeView.setBackgroundResource(R.drawable.circle_yellow_selector);
            } else {
                holder.modeView.setTextColor(getResources().getColor(R.color.bl_black_color));
                holder.modeView.setBackgroundResource(R.drawable.rm_black_margin_selector);
            }
            return convertView;
        }
    }
}
