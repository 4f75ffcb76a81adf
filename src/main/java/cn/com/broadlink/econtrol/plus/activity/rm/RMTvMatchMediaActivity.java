/*
 * Shows a media-key remote page for one device: rewind, play, fast forward, previous, pause, next
 * and stop. onCreate reads the device and a map from key name to IR code out of the launching
 * intent, then binds the buttons, wires their clicks and picks each button's image by whether its
 * key has a code. A click looks up its key's code in that shared map and passes it to sendCmd.
 * sendCmd starts a background SendIrTask when the code is not empty, and it always broadcasts the
 * key name. The task retries the device call and shows a toast for a failure only while the
 * activity can still be reached.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.lang.ref.WeakReference;
import java.util.Map;

public class RMTvMatchMediaActivity extends BaseActivity{
    /**
     * Maps each key name to its IR code and comes from the intent extra "INTENT_DATA". The keys
     * read here are "fast_backward", "play", "fast_forward", "previous", "pause", "next" and
     * "stop". A key that is missing or has an empty value counts as not learned.
     */
    private Map<String, String> mBtnMap;
    
    private ImageButton         mFastBackBtn;
    
    private ImageButton         mPlayBtn;
    
    private ImageButton         mFastForwordBtn;
    
    private ImageButton         mPreviousBtn;
    
    private ImageButton         mPauseBtn;
    
    private ImageButton         mNextBtn;
    
    private ImageButton         mStopBtn;
    
    /**
     * Supplies the pid and did that sendCmd copies into every SendIrTask.
     */
    private BLDeviceInfo        mDeviceInfo;
    
    private TextView            mKeyBack;    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_medio_layout);

        // initData must run first because initView and the click handlers read mBtnMap and sendCmd
        // reads mDeviceInfo. findView must run before setListener and initView, which use the
        // views it binds.
        initData();

        findView();

        setListener();

        initView();
    }

    private void initData() {
        // The launching intent is expected to carry both extras, because later code uses the
        // device and the map without a null check.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mBtnMap = (Map<String, String>) getIntent().getSerializableExtra("INTENT_DATA");

    }

    private void findView() {
        mFastBackBtn = (ImageButton) findViewById(R.id.btn_rewind);
        mPlayBtn = (ImageButton) findViewById(R.id.btn_play);
        mFastForwordBtn = (ImageButton) findViewById(R.id.btn_fast_forward);
        mPreviousBtn = (ImageButton) findViewById(R.id.btn_prevoous);
        mPauseBtn = (ImageButton) findViewById(R.id.btn_pause);
        mNextBtn = (ImageButton) findViewById(R.id.btn_next);
        mStopBtn = (ImageButton) findViewById(R.id.btn_stop);
        mKeyBack = (TextView) findViewById(R.id.tv_back);
    }

    private void setListener() {
        mKeyBack.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                back();
            }
        });

        mFastBackBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The handler uses the same string for the map lookup and for the broadcast, so
                // listeners get "fast_backward" even when no code is stored for it.
                String code = mBtnMap.get("fast_backward");
                sendCmd(code, "fast_backward");
            }
        });

        mPlayBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("play");
                sendCmd(code, "play");
            }
        });

        mFastForwordBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("fast_forward");
                sendCmd(code, "fast_forward");
            }
        });

        mPreviousBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("previous");
                sendCmd(code, "previous");
            }
        });

        mPauseBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("pause");
                sendCmd(code, "pause");
            }
        });

        mNextBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("next");
                sendCmd(code, "next");
            }
        });

        mStopBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("stop");
                sendCmd(code, "stop");
            }
        });

    }

    private void initView() {

        // TextUtils.isEmpty treats a missing key (null) and an empty code the same way, so both
        // show the unlearn icon. Any non-empty code shows the normal icon. Each of the seven
        // buttons below follows the same rule.
        if(TextUtils.isEmpty(mBtnMap.get("fast_backward"))){
            mFastBackBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_rewind_unlearn));
        }else{
            mFastBackBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_rewind_normal));
        }

        if(TextUtils.isEmpty(mBtnMap.get("play"))){
            mPlayBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_play_unlearn));
        }else{
            mPlayBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_play_normal));
        }

        if(TextUtils.isEmpty(mBtnMap.get("fast_forward"))){
            mFastForwordBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_fast_forward_unlearn));
        }else{
            mFastForwordBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_fast_forward_normal));
        }

        if(TextUtils.isEmpty(mBtnMap.get("previous"))){
            mPreviousBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_previous_unlearn));
        }else{
            mPreviousBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_previous_normal));
        }
        

        if(TextUtils.isEmpty(mBtnMap.get("pause"))){
            mPauseBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause_unlearn));
        }else{
            mPauseBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause_normal));
        }
        

        if(TextUtils.isEmpty(mBtnMap.get("next"))){
            mNextBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_next_unlearn));
        }else{
            mNextBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_next_normal));
        }
        

        if(TextUtils.isEmpty(mBtnMap.get("stop"))){
            mStopBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_stop_unlearn));
        }else{
            mStopBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_stop_normal));
        }
    }

    /**
     * irCode may be null or empty when the key has not been learned, and keyName is only used for
     * the broadcast.
     */
    private void sendCmd(String irCode, String keyName) {
        // For example, if "pause" has no code, no task starts and nothing is sent to the device,
        // but the broadcast below still goes out with "pause".
        if (!TextUtils.isEmpty(irCode)) {
            // Each click starts a new task on the shared application executor and does not wait
            // for earlier sends to finish.
            new SendIrTask(RMTvMatchMediaActivity.this, irCode, mDeviceInfo.getPid(), mDeviceInfo.getDid()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }

        // The broadcast is sent on every click, learned or not, and it carries only the key name,
        // never the code.
        Intent intent = new Intent("cn.com.broadlink.econtrol.plus.CLICK_BTN");
        intent.putExtra("INTENT_DATA", keyName);
        sendBroadcast(intent);
    }

    /**
     * Reaches the activity only through a WeakReference, and as a static nested class it holds no
     * hidden outer reference, so a pending send does not keep a closed activity in memory.
     */
    private static class SendIrTask extends AsyncTask<Void, Void, BLStdControlResult> {
        private final WeakReference<RMTvMatchMediaActivity> mReference;

        private String                                      mIrCode;

        private String                                      mPid;

        private String                                      mDid;

        private SendIrTask(RMTvMatchMediaActivity activity, String irCode, String pid, String did) {

            mReference = new WeakReference<RMTvMatchMediaActivity>(activity);
            mIrCode = irCode;
            mPid = pid;
            mDid = did;
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            BLStdControlResult result = null;
            // Builds the control parameter once and reuses it for every attempt.
            BLStdControlParam ctrlParam = BLDevCtrDataUtils.rmIrControl(mIrCode);
            // up to three attempts
            for (int i = 0; i < 3; i++) {
                // Returns on the first successful result. If all three attempts fail, it returns
                // the last result, which is null if the last call returned null.
                result = BLLetWrapperUtil.dnaCtrl(mPid, mDid, null, ctrlParam);
                if (result != null && result.succeed()) {
                    return result;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);

            // If the activity has already been collected, no toast is shown.
            if (mReference.get() == null) {
                return;
            }

            // A null result shows the generic network error string, and a failed result shows the
            // device's message. A successful result shows nothing.
            if (result == null) {
                BLToast.show(mReference.get(), R.string.str_err_network);
            } else if (!result.succeed()) {
                BLToast.show(mReference.get(), result.getMsg());
            }
        }
    }

}
