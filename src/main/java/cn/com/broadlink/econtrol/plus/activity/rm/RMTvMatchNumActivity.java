/*
 * Shows a number-pad remote page for one device: digits 0 to 9, a playback key and a "dot" key.
 * onCreate loads the device and a map from key name to IR code out of the launching intent, then
 * binds the twelve buttons and the back label, attaches click handlers and colours each button's
 * text by whether its key has a code. Every button click reads the shared map and calls sendCmd.
 * sendCmd starts a background SendIrTask for a non-empty code and broadcasts the key name either
 * way. The task tries the device call up to three times and reports failures as toasts, but only
 * if the activity still exists when it finishes.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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

public class RMTvMatchNumActivity extends BaseActivity{
    /**
     * Maps key names to IR codes. The keys read here are "0" to "9", "playback" and "dot". A
     * missing or empty value means that key has not been learned and gets the unlearned text
     * colour.
     */
    private Map<String, String> mBtnMap;
    
    private Button              mNum1Btn;
    
    private Button              mNum2Btn;
    
    private Button              mNum3Btn;
    
    private Button              mNum4Btn;
    
    private Button              mNum5Btn;
    
    private Button              mNum6Btn;
    
    private Button              mNum7Btn;
    
    private Button              mNum8Btn;
    
    private Button              mNum9Btn;
    
    /**
     * Bound to R.id.btn_return, but it sends and colours the "playback" entry of the map.
     */
    private Button              mPlayBackBtn;
    
    private Button              mNum0Btn;
    
    /**
     * Bound to R.id.btn_num_changge, and its map key is "dot".
     */
    private Button              mChannelLengthBtn;
    
    /**
     * Gives SendIrTask the pid and did for every send, so it must be set before any click.
     */
    private BLDeviceInfo        mDeviceInfo;
    
    /**
     * Its click calls back() and sends no IR code.
     */
    private TextView            mKeyBack;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tv_more_layout);
      
        // The order matters: initData fills the map and device that every later step reads, and
        // findView binds the views that setListener and initView then use.
        initData();
        
        findView();
        
        setListener();
        
        initView();
    }
  
    private void initData() {
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // The unchecked cast trusts that the sender put a map of strings to strings under
        // "INTENT_DATA". The map is later read without a null check, so the extra must be present.
        mBtnMap = (Map<String, String>) getIntent().getSerializableExtra("INTENT_DATA");
        
    }
    
    private void findView() {
        mNum1Btn = (Button) findViewById(R.id.btn_num_1);
        mNum2Btn = (Button) findViewById(R.id.btn_num_2);
        mNum3Btn = (Button) findViewById(R.id.btn_num_3);
        mNum4Btn = (Button) findViewById(R.id.btn_num_4);
        mNum5Btn = (Button) findViewById(R.id.btn_num_5);
        mNum6Btn = (Button) findViewById(R.id.btn_num_6);
        mNum7Btn = (Button) findViewById(R.id.btn_num_7);
        mNum8Btn = (Button) findViewById(R.id.btn_num_8);
        mNum9Btn = (Button) findViewById(R.id.btn_num_9);
        // The field name and view id refer to a return key, but the click and colour code use the
        // "playback" key.
        mPlayBackBtn = (Button) findViewById(R.id.btn_return);
        mNum0Btn = (Button) findViewById(R.id.btn_num_0);
        // The field name mentions channel length, but the button is tied to the "dot" key.
        mChannelLengthBtn = (Button) findViewById(R.id.btn_num_changge);
        mKeyBack = (TextView) findViewById(R.id.tv_back);
    }
    
    private void setListener() {
        mKeyBack.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                back();
            }
        });
        
        mNum1Btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Each digit button uses its own digit as both the map key and the broadcast name.
                // For example, pressing 1 looks up "1" and broadcasts "1".
                String code = mBtnMap.get("1");
                sendCmd(code, "1");
            }
        });
        
        mNum2Btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("2");
                sendCmd(code, "2");
            }
        });

        mNum3Btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("3");
                sendCmd(code, "3");
            }
        });

        mNum4Btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("4");
                sendCmd(code, "4");
            }
        });

        mNum5Btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("5");
                sendCmd(code, "5");
            }
        });

        mNum6Btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("6");
                sendCmd(code, "6");
            }
        });

        mNum7Btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("7");
                sendCmd(code, "7");
            }
        });

        mNum8Btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("8");
                sendCmd(code, "8");
            }
        });

        mNum9Btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("9");
                sendCmd(code, "9");
            }
        });

        mPlayBackBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The map key and the broadcast name here are "playback", not a name based on the
                // view id.
                String code = mBtnMap.get("playback");
                sendCmd(code, "playback");
            }
        });

        mNum0Btn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String code = mBtnMap.get("0");
                sendCmd(code, "0");
            }
        });

        mChannelLengthBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The map key and the broadcast name here are "dot".
                String code = mBtnMap.get("dot");
                sendCmd(code, "dot");
            }
        });
    }
    
    private void initView() {
        // getColor picks the unlearned colour when TextUtils.isEmpty is true for the code, which
        // covers both a missing key and an empty string, and black otherwise. Each later block
        // applies the same test to its own key.
        if(TextUtils.isEmpty(mBtnMap.get("1"))){
            mNum1Btn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
        }else{
            mNum1Btn.setTextColor(getResources().getColor(R.color.bl_black_color));
        }
        if(TextUtils.isEmpty(mBtnMap.get("2"))){
            mNum2Btn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
        }else{
            mNum2Btn.setTextColor(getResources().getColor(R.color.bl_black_color));
        }
        if(TextUtils.isEmpty(mBtnMap.get("3"))){
            mNum3Btn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
        }else{
            mNum3Btn.setTextColor(getResources().getColor(R.color.bl_black_color));
        }
        if(TextUtils.isEmpty(mBtnMap.get("4"))){
            mNum4Btn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
        }else{
            mNum4Btn.setTextColor(getResources().getColor(R.color.bl_black_color));
        }
        if(TextUtils.isEmpty(mBtnMap.get("5"))){
            mNum5Btn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
        }else{
            mNum5Btn.setTextColor(getResources().getColor(R.color.bl_black_color));
        }
        if(TextUtils.isEmpty(mBtnMap.get("6"))){
            mNum6Btn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
        }else{
            mNum6Btn.setTextColor(getResources().getColor(R.color.bl_black_color));
        }
        if(TextUtils.isEmpty(mBtnMap.get("7"))){
            mNum7Btn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
        }else{
            mNum7Btn.setTextColor(getResources().getColor(R.color.bl_black_color));
        }
        if(TextUtils.isEmpty(mBtnMap.get("8"))){
            mNum8Btn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
        }else{
            mNum8Btn.setTextColor(getResources().getColor(R.color.bl_black_color));
        }
        if(TextUtils.isEmpty(mBtnMap.get("9"))){
            mNum9Btn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
        }else{
            mNum9Btn.setTextColor(getResources().getColor(R.color.bl_black_color));
        }
        
        // The check order does not follow the keypad layout, but each block sets only its own
        // button, so the order has no effect.
        if(TextUtils.isEmpty(mBtnMap.get("dot"))){
            mChannelLengthBtn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
        }else{
            mChannelLengthBtn.setTextColor(getResources().getColor(R.color.bl_black_color));
        }
        
        if(TextUtils.isEmpty(mBtnMap.get("0"))){
            mNum0Btn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
        }else{
            mNum0Btn.setTextColor(getResources().getColor(R.color.bl_black_color));
        }
        
        // Colours the button bound to btn_return by the "playback" code, to match its click
        // handler.
        if(TextUtils.isEmpty(mBtnMap.get("playback"))){
            mPlayBackBtn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
        }else{
            mPlayBackBtn.setTextColor(getResources().getColor(R.color.bl_black_color));
        }
    }
    
    /**
     * The click handlers pass the code they looked up in mBtnMap, which can be null, and a key
     * name that is only broadcast.
     */
    private void sendCmd(String irCode, String keyName) {
        // With an empty or missing code no task is created and the device gets nothing. For
        // example, an unlearned "7" sends no IR but is still broadcast below.
        if (!TextUtils.isEmpty(irCode)) {
            // Every accepted click starts its own task on the shared application executor, so
            // several quick presses can run at the same time.
            new SendIrTask(RMTvMatchNumActivity.this, irCode, mDeviceInfo.getPid(), mDeviceInfo.getDid()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }

        // Sent on every click, learned or not, with the key name under "INTENT_DATA"; the IR code
        // is not included.
        Intent intent = new Intent("cn.com.broadlink.econtrol.plus.CLICK_BTN");
        intent.putExtra("INTENT_DATA", keyName);
        sendBroadcast(intent);
    }
    
    /**
     * A static nested task that reaches the activity only through a WeakReference, so a slow send
     * does not keep a finished activity alive.
     */
    private static class SendIrTask extends AsyncTask<Void, Void, BLStdControlResult> {
        private final WeakReference<RMTvMatchNumActivity> mReference;

        private String                                    mIrCode;

        private String                                    mPid;

        private String                                    mDid;

        private SendIrTask(RMTvMatchNumActivity activity, String irCode, String pid, String did) {

            // Only the activity is held weakly. The code, pid and did are plain fields and stay
            // available even if the activity goes away.
            mReference = new WeakReference<RMTvMatchNumActivity>(activity);
            mIrCode = irCode;
            mPid = pid;
            mDid = did;
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            BLStdControlResult result = null;
            // Built once before the loop, so all three attempts send the same parameter.
            BLStdControlParam ctrlParam = BLDevCtrDataUtils.rmIrControl(mIrCode);
            // up to three attempts
            for (int i = 0; i < 3; i++) {
                // Stops at the first result that is non-null and succeeded. Otherwise it tries
                // again, up to three calls in total.
                result = BLLetWrapperUtil.dnaCtrl(mPid, mDid, null, ctrlParam);
                if (result != null && result.succeed()) {
                    return result;
                }
            }
            // Reached only after three unsuccessful calls, and it returns the last one's result,
            // which may be null or a failed result.
            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);

            // The reference is empty once the activity has been collected, and then no message is
            // shown.
            if (mReference.get() == null) {
                return;
            }

            // A null result shows the generic network error, and a non-null failed result shows
            // its own message. A success shows nothing.
            if (result == null) {
                BLToast.show(mReference.get(), R.string.str_err_network);
            } else if (!result.succeed()) {
                BLToast.show(mReference.get(), result.getMsg());
            }
        }
    }

}
