/*
 * Shows live sensor readings from the parent A1HomeActivity's device: five circular gauges with
 * text for air, humidity, temperature, light and noise. It first draws the activity's A1Info
 * snapshot. While resumed, a Timer sends the parser's refresh bytes through BLLet's passthrough
 * every 3 seconds, parses the reply into A1Info and redraws on the UI thread. setContentView fills
 * the label arrays and finds the views before initView uses them. The fragment must be hosted by
 * A1HomeActivity, since it casts its activity to that class.
 */
package cn.com.broadlink.econtrol.plus.activity.a1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1Info;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.view.CircleProgress;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import java.util.Timer;
import java.util.TimerTask;

public class A1HomeFragment extends BaseFragment{

    // 空气质量
    private CircleProgress mAirProgress;
    // 湿度
    private CircleProgress mHumProgress;
    // 温度
    private CircleProgress mTemProgress;
    // 光
    private CircleProgress mLightProgress;
    // 声音
    private CircleProgress mVoiceProgress;
    
    private TextView mAirText;
    private TextView mHumText;
    private TextView mTemText;
    private TextView mLightText;
    private TextView mVoiceText;
    
    private View mEairScanView;
    
    /**
     * Indexed directly by the device's level values, so their order fixes which label each level
     * shows.
     */
    private String[] mAirValues;
    private String[] mLightValues;
    private String[] mVoicesValues;
    
    private Animation mScanAnim;
    
    private BLNetWorkDataParser mBroadLinkNetworkData;
    /**
     * Null whenever no polling runs; onResume creates one only if it is null, and onPause cancels
     * and clears it, so there is at most one timer.
     */
    private Timer mGetA1InfoTimer;
    
    private A1HomeActivity mA1HomeActivity;
    /**
     * Written by the timer thread and read on the UI thread by initView.
     */
    private A1Info mA1Info;
    
    
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.a1_home_layout, container, false);
        
        // Throws ClassCastException if the host is not an A1HomeActivity.
        mA1HomeActivity = (A1HomeActivity) getActivity();
        mA1Info = mA1HomeActivity.mA1Info;
        mBroadLinkNetworkData = BLNetWorkDataParser.getInstace();
        initData();
        findView(contentView);
        initView();
        loadAnmin();
        return contentView;
    }
    
    private void findView(View contentView) {
        mAirProgress = (CircleProgress) contentView.findViewById(R.id.eair_progress);
        mHumProgress = (CircleProgress) contentView.findViewById(R.id.hum_progress);
        mTemProgress = (CircleProgress) contentView.findViewById(R.id.tem_progress);
        mLightProgress = (CircleProgress) contentView.findViewById(R.id.light_progress);
        mVoiceProgress = (CircleProgress) contentView.findViewById(R.id.voice_progress);
        
        mAirText = (TextView) contentView.findViewById(R.id.air_text);
        mHumText = (TextView) contentView.findViewById(R.id.hum_text);
        mTemText = (TextView) contentView.findViewById(R.id.tem_text);
        mLightText = (TextView) contentView.findViewById(R.id.light_text);
        mVoiceText = (TextView) contentView.findViewById(R.id.voice_text);
        
        mEairScanView = contentView.findViewById(R.id.eair_scan_view);
    }
    
    private void initData(){
        mAirValues = new String[] { getString(R.string.str_main_optimal), getString(R.string.str_main_fine), getString(R.string.str_main_normal), getString(R.string.str_main_bad) };
        mLightValues = new String[] { getString(R.string.str_main_dark), getString(R.string.str_main_dim), getString(R.string.str_main_normal), getString(R.string.str_main_bright) };
        mVoicesValues = new String[] { getString(R.string.str_main_quiet), getString(R.string.str_main_normal), getString(R.string.str_main_noise), getString(R.string.str_main_noisy) };
    }
    
    private void initView(){
        // With no snapshot yet, the views keep their layout defaults until the first poll
        // succeeds.
        if(mA1Info == null){
            return;
        }
        try {
            // A level outside 0..3 throws ArrayIndexOutOfBoundsException, which the empty catch
            // swallows, so the updates after it in this block are skipped.
            mAirText.setText(mAirValues[mA1Info.air_condition]);
            mHumText.setText(mA1Info.humidity+"%");
            mLightText.setText(mLightValues[mA1Info.light]);
            mVoiceText.setText(mVoicesValues[mA1Info.voice]);
            mTemText.setText(String.valueOf(mA1Info.temperature));
            
            // Fractional values are cut off, for example 23.7 becomes 23.
            mHumProgress.setMainProgress((int)mA1Info.humidity);
            mTemProgress.setMainProgress((int)mA1Info.temperature);
            mVoiceProgress.setMainProgress(mA1Info.voice);
            mLightProgress.setMainProgress(mA1Info.light);
            // The air gauge runs opposite to the index: level 0 draws 5 and level 3 draws 2, so a
            // lower level fills more.
            mAirProgress.setMainProgress(5-mA1Info.air_condition);
        } catch (Exception e) {
           
        }
    }
    
    private void loadAnmin() {
        mScanAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.eair_anim);
        mScanAnim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                // The scan view is visible only while the animation runs and becomes invisible
                // when it ends.
                mEairScanView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                mEairScanView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                mEairScanView.setVisibility(View.INVISIBLE);
            }
        });

    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The scan animation replays on every resume, and onPause clears it.
        mEairScanView.startAnimation(mScanAnim);
        
        if(mGetA1InfoTimer == null){
            // The request bytes are built once per timer and reused on every tick.
            final byte[] refreshData = mBroadLinkNetworkData.a1RefreshBytes();
            mGetA1InfoTimer = new Timer();
            mGetA1InfoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                   getA1Info(refreshData);
                }
            }, 0, 3000);
        }
        
    }

    @Override
    public void onPause() {
        super.onPause();
        mEairScanView.clearAnimation();
        if(mGetA1InfoTimer != null){
            mGetA1InfoTimer.cancel();
            mGetA1InfoTimer = null;
        }
    }
    
    private void getA1Info(byte[] refreshData) {
        try {
            // A blocking passthrough to this device's did, which the background timer thread
            // allows.
            BLPassthroughResult lanControlResult = BLLet.Controller.dnaPassthrough(mA1HomeActivity.mDeviecInfo.getDid(), null, refreshData);
            if (lanControlResult != null && lanControlResult.succeed()) {
                BLLog.i("a1 home status result :",""+BLCommonUtils.bytesToHexString(lanControlResult.getData()));
                A1Info a1Info = mBroadLinkNetworkData.a1RefreshBytesParse(lanControlResult.getData());
                // If parsing returns null, the previous reading is kept but still redrawn.
                if(a1Info != null){
                    mA1Info = a1Info;
                }
                // After the fragment detaches, getActivity() returns null and the redraw is
                // skipped.
                if(getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            initView();
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Failures are logged and caught, so the timer keeps polling.
            BLLog.e("A1 home fragment", e.getMessage(), e);
        }
    }
}
