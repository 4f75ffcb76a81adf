/*
 * Shows eight readings from one device as text and refreshes them every two seconds while the
 * screen is visible. onCreate loads eight label arrays and the views. onResume starts a Timer
 * whose task runs on the timer's own thread: it queries all eight status fields through
 * BLLetWrapperUtil.dnaCtrl and hands the numbers to the UI thread, where each number picks its
 * label by index. onPause cancels the timer, and the title button opens HumanParamActivity for the
 * same device.
 */
package cn.com.broadlink.econtrol.plus.activity.vartual;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class HumanActivity extends TitleActivity {
	
	private TextView mTempView;
	private TextView mEmotionView;
	private TextView mSleepView;
	private TextView mFatigueView;
	private TextView mHungryView;
	private TextView nLightView;
	private TextView mNoiseView;
	private TextView mAirView;
	
	/**
	 * Label tables indexed by the raw device value; for example, a human_temp value of 2 shows
	 * mTempStrs[2].
	 */
	private String[] mTempStrs;
	private String[] mEmotionStrs;
	private String[] mSleepStrs;
	private String[] mFatigueStrs;
	private String[] mHungryStrs;
	private String[] nLightStrs;
	private String[] mNoiseStrs;
	private String[] mAirStrs;
	
	/**
	 * Required: getWeather reads pid and did from it on every tick, and onCreate uses its name
	 * when no module extra is passed.
	 */
	private BLDeviceInfo mDevInfo;
    private BLModuleInfo mModuleInfo;
    
    /**
     * Non-null only between onResume and onPause. Its null state is what keeps startRefreshTimer
     * from scheduling a second task.
     */
    private Timer mRefreshTimer;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.human_layout);
        setBackWhiteVisible();
        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // The arrays are loaded before any refresh can run, because the timer only starts in
        // onResume, after onCreate.
        init();
        findView();
        setListener();
        // When a module extra is present, its name takes precedence over the device name for the
        // title.
        if (mModuleInfo == null) {
            setTitle(mDevInfo.getName());
        } else {
            setTitle(mModuleInfo.getName());
        }
    }
	
	private void init(){
		mTempStrs = getResources().getStringArray(R.array.human_temp_array);
		mEmotionStrs =  getResources().getStringArray(R.array.human_emotion_array);
		mSleepStrs = getResources().getStringArray(R.array.human_sleep_array);
		mFatigueStrs = getResources().getStringArray(R.array.human_fatigue_array);
		mHungryStrs = getResources().getStringArray(R.array.human_hungry_array);
		nLightStrs = getResources().getStringArray(R.array.human_light_array);
		mNoiseStrs = getResources().getStringArray(R.array.human_noise_array);
		mAirStrs = getResources().getStringArray(R.array.human_air_array);
	}
	
	private void findView(){
		mTempView = (TextView) findViewById(R.id.human_temp_view);
		mEmotionView = (TextView) findViewById(R.id.human_emotion_view);
		mSleepView = (TextView) findViewById(R.id.human_sleep_view);
		mFatigueView = (TextView) findViewById(R.id.human_fatigue_view);
		mHungryView = (TextView) findViewById(R.id.human_hungry_view);
		nLightView = (TextView) findViewById(R.id.human_light_view);
		mNoiseView = (TextView) findViewById(R.id.human_noise_view);
		mAirView = (TextView) findViewById(R.id.human_air_view);
	}
	
	private void setListener(){
		setRightButtonOnClickListener(R.drawable.set, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDevInfo);
                intent.setClass(HumanActivity.this, HumanParamActivity.class);
                startActivity(intent);
            }
        });
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    startRefreshTimer();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        stopRefreshTimer();
    }
    
    /**
     * With a delay of 0 and a period of 2000 ms, the first query runs at once and then one runs
     * every two seconds on the Timer thread.
     */
    private void startRefreshTimer() {
        if (mRefreshTimer == null) {
            mRefreshTimer = new Timer();
            mRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getWeather();
                }
            }, 0, 2000);
        }
    }
    
    /**
     * A cancelled Timer cannot be rescheduled, so the field is cleared and onResume builds a new
     * one.
     */
    private void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }
	
	private void getWeather(){
	    // One status query on all eight fields. The result is then read for each of them.
	    BLStdControlParam paramIn = BLDevCtrDataUtils.getDevStatus(Arrays.asList("human_temp", "human_emotion", "human_sleep", "human_fatigue", "human_hungry", "human_light", "human_noise", "human_air"));
		BLStdControlResult rs = BLLetWrapperUtil.dnaCtrl(mDevInfo.getPid(), mDevInfo.getDid(), null, paramIn);
		// A null or failed result leaves the last shown values in place, and the next tick tries
		// again.
		if (rs != null && rs.succeed()) {
			// Each value is cast straight to Integer, so every field must be present and numeric
			// in the reply.
			final int human_temp = (Integer) BLDevCtrDataUtils.checkOutItfValue(rs.getData(), "human_temp");
			final int human_emotion = (Integer) BLDevCtrDataUtils.checkOutItfValue(rs.getData(), "human_emotion");
			final int human_sleep = (Integer) BLDevCtrDataUtils.checkOutItfValue(rs.getData(), "human_sleep");
			final int human_fatigue = (Integer) BLDevCtrDataUtils.checkOutItfValue(rs.getData(), "human_fatigue");
			final int human_hungry = (Integer) BLDevCtrDataUtils.checkOutItfValue(rs.getData(), "human_hungry");
			final int human_light = (Integer) BLDevCtrDataUtils.checkOutItfValue(rs.getData(), "human_light");
			final int human_noise = (Integer) BLDevCtrDataUtils.checkOutItfValue(rs.getData(), "human_noise");
			final int human_air = (Integer) BLDevCtrDataUtils.checkOutItfValue(rs.getData(), "human_air");
			// Views may only be touched on the UI thread, but this method runs on the Timer
			// thread; the final locals carry the values across.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					refreshView(human_temp, human_emotion, human_sleep, human_fatigue, human_hungry, human_light, human_noise, human_air);
				}
			});
		}
	}
	
	/**
	 * Each value must be a valid index into its own array; a value at or beyond the array length
	 * throws ArrayIndexOutOfBoundsException. noiseeType selects the noise label.
	 */
	private void refreshView(int temp, int emotion, int sleep, int fatigue, int hungry, int light, int noiseeType, int air){
		mTempView.setText(mTempStrs[temp]);
		mEmotionView.setText(mEmotionStrs[emotion]);
		mSleepView.setText(mSleepStrs[sleep]);
		mFatigueView.setText(mFatigueStrs[fatigue]);
		mHungryView.setText(mHungryStrs[hungry]);
		nLightView.setText(nLightStrs[light]);
		mNoiseView.setText(mNoiseStrs[noiseeType]);
		mAirView.setText(mAirStrs[air]);
	}
}
