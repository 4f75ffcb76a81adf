/*
 * Hosts the control-centre screen. A side menu switches between a room control fragment and an
 * energy fragment, and buttons handle home, voice, orientation lock and power. A full wake lock
 * keeps the screen on while the activity is in front. While the device is charging, a speech
 * recognizer listens continuously and checks each finished utterance against wake words loaded
 * from the assets file "userwords"; a match wakes the screen, disables the keyguard and opens the
 * voice control activity. Battery broadcasts, onResume and the recognizer's own callbacks restart
 * or stop listening, guarded by mBatteryStatus and mInVoiceCtrlAct.
 */
package cn.com.broadlink.econtrol.plus.activity.landscape;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.VoiceControlActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.data.XFUserWordParam;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * 横屏或者竖屏控制中心界面
 * 
 */
public class LandscapeMainActivity extends BaseActivity {
    /**
     * Page ids for switchFragment; because mCurPage starts at -1, the first switch always runs.
     */
    private static final int PAGE_CENTRE      = 1;
    private static final int PAGE_ENERY       = 2;

    /**
     * Longer side of the display in pixels whatever the current orientation, set by
     * getWindowPixel.
     */
    public int mPhoneWidth;
    private ImageView        mWindowPwrBtn;

    /**
     * Fragment currently shown; switchFragment hides it before showing the next one.
     */
    private BaseFragment     mCurFragment;
    private BaseFragment     mControlHomeFragment;
    private BaseFragment     mEneryFragment;

    private LinearLayout       mCtrnCentreBtn;
    private LinearLayout       mEnergyBtn;
    private ImageView          mMicroBtn;
    private ImageView          mHomeBtn;
    private ImageView          mLockBtn;

    private BLModuleInfo       mModuleInfo;

    private PowerManager       mPowerManager;
    /**
     * Created on the first wake-word match and reused after that; onDestroy re-enables the
     * keyguard through it.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private KeyguardManager mKeyguardManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Screen wake lock taken on a wake-word match; it is released on pause or before a new one is
     * taken.
     */
    private PowerManager.WakeLock mWakeUpLock;
    private int                mCurPage         =   -1;

    private TextView           mFamilyNameView;
    private ImageView mUserIconView;
    private TextView  mFamilyHintView;
    
    /**
     * True while the last battery broadcast reported charging or full; listening is started only
     * in that state.
     */
    private boolean mBatteryStatus = false;
    private SpeechRecognizer mIat; // 语音识别对象
    /**
     * Partial recognition texts keyed by each result's "sn" field. The LinkedHashMap keeps arrival
     * order, so joining the values rebuilds the sentence in order, and a repeated sn replaces its
     * earlier text.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

    /**
     * Wake words read from the assets file in uploadWord; recognizerSuccess matches results
     * against them.
     */
    private List<String>              mWords                   = new  ArrayList<String>();
    
    /**
     * Set when the voice control activity is opened and cleared in onResume; while it is set,
     * battery changes and recognizer init do not start listening.
     */
    private boolean mInVoiceCtrlAct = false;
    
    
    /**
     * Runs once the recognizer created in initSpeechRecognizer is ready. Parameters are applied
     * here. Listening is cancelled and restarted only if the device is charging and the voice
     * control activity is not open, which replaces any session started before init finished.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // 0 means the recognizer initialized successfully
            if (code == ErrorCode.SUCCESS) {
                setRecognizerParam();
                if (mBatteryStatus && !mInVoiceCtrlAct && mIat != null) {
                    mIat.cancel();
                    startRecognizer();
                }
            }

        }
    };
    
    // 电池广播
    private BroadcastReceiver mBatteryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ACTION_BATTERY_CHANGED is sticky, so this also fires right after registration with
            // the current state; the power connect and disconnect actions in the filter reach this
            // receiver but are ignored here.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                // Charging or full counts as powered; any other status, including unknown, stops
                // listening.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL) {
                    // 开始识别
                    startOrStopRecognizer(true);
                } else {
                    // 停止识别
                    startOrStopRecognizer(false);
                }
            }

        }
    };
    
    // 语音识别回调函数
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onBeginOfSpeech() {
            // Each utterance starts from an empty map, so texts from earlier sessions are never
            // joined in.
            mIatResults.clear();
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {

            String text = parseIatResult(results.getResultString());

            // If the result JSON cannot be parsed, sn stays null and the text is stored under a
            // null key.
            String sn = null;
            try {
                JSONObject resultJson = new JSONObject(results.getResultString());
                sn = resultJson.optString("sn");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mIatResults.put(sn, text);

            // The joined text is rebuilt from every stored part on each result but used only when
            // the last part arrives.
            StringBuffer resultBuffer = new StringBuffer();
            for (String key : mIatResults.keySet()) {
                resultBuffer.append(mIatResults.get(key));
            }

            // For example, parts stored under sn 1 and sn 2 with texts "ab" and "cd" join to
            // "abcd", which is then checked for a wake word; no match restarts listening, so the
            // recognizer keeps looping while charging.
            if (isLast) {
                String result = resultBuffer.toString();
                Log.e("xxxxxxxxxxxxxxxx", "" + result);
                boolean success = recognizerSuccess(result);
                Log.e("xxxxxxxxxxxxxxxx", "" + success);
                
                if (success) {                    
                    toVoiceCtrlActivity(true);
                } else {
                    startRecognizer();
                }
            }
        }

        @Override
        public void onError(SpeechError error) {
            // 10118: no speech was detected, listen again
            if (error.getErrorCode() == ErrorCode.MSP_ERROR_NO_DATA) {
                // Other error codes do not restart, so listening stays off until onResume or a
                // change in charging state starts it again.
                startRecognizer();
            }

        }

        // Joins the first candidate word ("w" of the first "cw" entry) of every "ws" element into
        // one string; on a parse error it returns whatever was joined before the failure, possibly
        // nothing.
        private String parseIatResult(String json) {
            StringBuffer ret = new StringBuffer();
            try {
                JSONTokener tokener = new JSONTokener(json);
                JSONObject joResult = new JSONObject(tokener);
                JSONArray words = joResult.getJSONArray("ws");
                for (int i = 0; i < words.length(); i++) {
                    JSONObject wsItem = words.getJSONObject(i);
                    JSONArray items = wsItem.getJSONArray("cw");
                    JSONObject obj = items.getJSONObject(0);
                    ret.append(obj.getString("w"));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret.toString();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landscape_mian_layout);
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");

        findView();
        setListener();
        // switchFragment runs before initView, and windownAllOn must run here because onResume
        // acquires the wake lock it creates.
        switchFragment(PAGE_CENTRE);        
        initView();
        getWindowPixel();
        windownAllOn(); 
        
        //监听充电状态
        IntentFilter filter = new IntentFilter(); 
        filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED); //监听电量  
        filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        // Unregistered in onDestroy.
        registerReceiver(mBatteryBroadcastReceiver, filter); 
    }


    private void findView() {
        mUserIconView = (ImageView) findViewById(R.id.user_icon);
        mFamilyNameView = (TextView) findViewById(R.id.family_name_view);
        mFamilyHintView = (TextView) findViewById(R.id.family_hint_view);
        
        mHomeBtn = (ImageView) findViewById(R.id.btn_home);
        mMicroBtn = (ImageView) findViewById(R.id.btn_microphone);
        mLockBtn = (ImageView) findViewById(R.id.btn_lock);
        mWindowPwrBtn = (ImageView) findViewById(R.id.btn_pwr);

        mCtrnCentreBtn = (LinearLayout) findViewById(R.id.btn_ctr_centre);
        mEnergyBtn = (LinearLayout) findViewById(R.id.btn_energy);

        
    }

    private void setListener() {
        mCtrnCentreBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_CENTRE);
            }
        });

        mEnergyBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_ENERY);
            }
        });

        mWindowPwrBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                intoSleepMode();
            }
        });

        mMicroBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toVoiceCtrlActivity(false);
            }
        });
        
        mLockBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // Toggles a persisted setting: when it is on, the screen is held in landscape,
                // otherwise the user's rotation choice applies; initView reads the same setting at
                // start.
                if (AppContents.getSettingInfo().ctrlCentreIsLandscape()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    AppContents.getSettingInfo().ctrlCentreIsLandscape(false);  
                    mLockBtn.setImageResource(R.drawable.icon_ctrl_unlock);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    AppContents.getSettingInfo().ctrlCentreIsLandscape(true);    
                    mLockBtn.setImageResource(R.drawable.icon_ctrl_lock);
                }
            }
        });
        
        mHomeBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                switchHomePage();
            }
        });
    }
    
    
    private void switchHomePage() {
        // Acts only once the centre fragment exists, moving its pager to the family page.
        if (mControlHomeFragment != null) {
            ((CtrlHomeFragment)mControlHomeFragment).switchHome();
        }
    }

    private void intoSleepMode(){
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==RESULT_OK){
            // A RESULT_OK reply to request code 5 locks the device at once through
            // DevicePolicyManager.
            if (requestCode == 5) {
                DevicePolicyManager mManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                mManager.lockNow();
            }
            
        }
    }

    private void switchFragment(int page) {
        // Selecting the page already shown does nothing.
        if (page != mCurPage) {
            BaseFragment fragment = null;
            FragmentManager fgManager = getSupportFragmentManager();
            FragmentTransaction transaction = fgManager.beginTransaction();
    
            if (page == PAGE_CENTRE) {
                // Each fragment is created once and kept, so its state survives switching between
                // pages.
                if (mControlHomeFragment == null) {
                    mControlHomeFragment = new CtrlHomeFragment();              
                }
                fragment = mControlHomeFragment;
            } else {
                if (mEneryFragment == null) {
                    mEneryFragment = new CtrlEneryFragment();
                }
                fragment = mEneryFragment;
            }
    
            // The fragment is added only the first time and afterwards just shown; getFragments
            // can be null before any fragment has been added.
            if ((getSupportFragmentManager().getFragments() == null) || (!getSupportFragmentManager().getFragments().contains(fragment))) {
                transaction.add(R.id.content_layout, fragment);
            }
    
            // Hide and show share one transaction, so the previous fragment stays attached but
            // invisible.
            if (mCurFragment != null) {
                transaction.hide(mCurFragment);
            }
    
            transaction.show(fragment);
            transaction.commit();
            mCurFragment = fragment;
            switchMenu(page);
            mCurPage = page;
        }
    }

    /**
     * Highlights the active menu entry and clears the other; the home button is visible only on
     * the centre page.
     */
    private void switchMenu(int page) {
        if (page == PAGE_CENTRE) {
            mHomeBtn.setVisibility(View.VISIBLE);
            mCtrnCentreBtn.setBackgroundColor(getResources().getColor(R.color.ctrl_btn_press));
        } else {
            mHomeBtn.setVisibility(View.GONE);
            mCtrnCentreBtn.setBackgroundResource(0);
        }
        
        if (page == PAGE_ENERY) {
            mEnergyBtn.setBackgroundColor(getResources().getColor(R.color.ctrl_btn_press));
        } else {
            mEnergyBtn.setBackgroundResource(0);
        }
    }
    
    private void  initView() {
        String iconPath = AppContents.getUserInfo().getUserIconPath();
        if (!TextUtils.isEmpty(iconPath)) {
            // The icon loads asynchronously and is cropped to a circle when done; with no path the
            // layout's default image stays.
            BLImageLoaderUtils.getInstence(this).displayImage(iconPath, mUserIconView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ((ImageView)view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                }
            });
        }
        
        // Relies on HomePageActivity having set its static family before this activity starts.
        mFamilyNameView.setText(HomePageActivity.mBlFamilyInfo.getName());
        
        if (AppContents.getSettingInfo().ctrlCentreIsLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mLockBtn.setImageResource(R.drawable.icon_ctrl_lock);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            mLockBtn.setImageResource(R.drawable.icon_ctrl_unlock);
        }

    }

    private void getWindowPixel() {
        int w = getResources().getDisplayMetrics().widthPixels; // 屏幕宽度
        int h = getResources().getDisplayMetrics().heightPixels; // 屏幕高度
        // Example: a display of 1080 by 1920 gives 1920 in either orientation.
        if (w > h) {
            mPhoneWidth = w;
        }else {
            mPhoneWidth = h;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In portrait with the landscape lock off, the activity closes itself 150 ms after the
        // rotation.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !AppContents.getSettingInfo().ctrlCentreIsLandscape()) {
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    finish();
                }
            }, 150);
            
        }
    }
    
    
    /**
     * Only creates the full wake lock; onResume acquires it and onPause releases it, so the screen
     * is held on only while the activity is in front.
     */
    private void windownAllOn(){
        PowerManager localPowerManager= (PowerManager)this.getSystemService( Context.POWER_SERVICE );
        mWakeLock = localPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getName());
    }
    
    @Override
    public void onBackPressed() {
        back();
    }
    
    
    @Override
    protected void back() {
        // Every back press reports RESULT_OK to the caller.
        setResult(RESULT_OK,null);
        super.back();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mWakeLock.acquire();
        
        // Returning from the voice control activity clears the flag and recreates the recognizer,
        // because toVoiceCtrlActivity destroyed it.
        mInVoiceCtrlAct = false;
        initSpeechRecognizer();
        // The recognizer may still be initializing here; the init listener cancels and restarts
        // listening once it is ready.
        if (mBatteryStatus) {
            startRecognizer();
        }       
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mWakeLock.release();
        // The wake-up lock exists only after a wake-word match, hence the checks.
        if (mWakeUpLock != null && mWakeUpLock.isHeld()) {
            mWakeUpLock.release();
        }
    }
   
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down the recognizer and the receiver, then restores the keyguard if a wake-word
        // match disabled it.
        stopRecognizer();
        unregisterReceiver(mBatteryBroadcastReceiver);
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }
    } 
    
    
    /**
     * wakeUp travels as "INTENT_ACTION": true for a spoken wake word, false for the microphone
     * button. The recognizer is stopped first, and the flag keeps battery changes from restarting
     * it while the voice activity is open.
     */
    private void toVoiceCtrlActivity(boolean wakeUp) {
        stopRecognizer();
        mInVoiceCtrlAct = true;
        Intent intent = new Intent();
        intent.putExtra("INTENT_ACTION", wakeUp);
        intent.setClass(this, VoiceControlActivity.class);
        startActivity(intent);
    }
    

    
    /**
     * createUtility runs on every call, but the recognizer is created and the lexicon uploaded
     * only when mIat is null, that is, the first time or after stopRecognizer.
     */
    private void initSpeechRecognizer() {
        SpeechUtility.createUtility(this, "appid=YOUR_XFYUN_APP_ID");
        if (mIat == null) {
            mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
            uploadWord();
        }
    }
    
    /**
     * Sends the assets file "userwords" to the cloud engine as the "userword" lexicon, and also
     * parses it as JSON to fill mWords from the first userword group's words. A failure before the
     * clear keeps the old list; a failure after it leaves the list empty.
     */
    private void uploadWord() {
        String contents = BLFileUtils.readAssetsFile(this, "userwords");
        // 指定引擎类型
        mIat.setParameter("engine_type", "cloud");
        mIat.setParameter("text_encoding", "utf-8");
        mIat.updateLexicon("userword", contents, new LexiconListener() {

            @Override
            public void onLexiconUpdated(String lexiconId, SpeechError error) {
                if (error != null) {
                    Log.e("update userword err", error.toString());
                } else {
                    Log.e("update userword", "success");
                }
            }
        });
        
         XFUserWordParam param;
         
        try {
           param =  JSON.parseObject(contents, XFUserWordParam.class);
           if (param != null) {
               mWords.clear();
               mWords.addAll(param.getUserword().get(0).getWords());
               
           }
         
        } catch (Exception e) {
           
        }
        
    }

    
    /**
     * Resets every parameter, then selects the cloud engine and JSON results, Chinese or US
     * English by locale, and a WAV recording of the audio under the msc folder of external
     * storage.
     */
    public void setRecognizerParam() {
        if (mIat != null) {
            mIat.setParameter("params", null);
            mIat.setParameter("engine_type", "cloud");
            mIat.setParameter("result_type", "json");
            if (BLCommonUtils.isZh(this)) {
                mIat.setParameter("language", "zh_cn");
            } else {
                mIat.setParameter("language", "en_us");
            }

            mIat.setParameter("vad_bos", "114000");
            mIat.setParameter("vad_eos", "800");
            mIat.setParameter("asr_ptt", "0");
            mIat.setParameter("audio_format", "wav");
            mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/msc/iat.wav");
        }
    }
    
    /**
     * Acts only when the charging state changes and the voice control activity is not open; for
     * example, two charging broadcasts in a row start listening once. While the voice activity is
     * open the new state is not recorded.
     */
    private void startOrStopRecognizer(boolean batteryState){
        if (batteryState != mBatteryStatus && !mInVoiceCtrlAct) {
            mBatteryStatus = batteryState;
            if (mBatteryStatus) {
                initSpeechRecognizer();
                startRecognizer();
            } else {
                stopRecognizer();
            }    
        }        
    }    
    
    /**
     * Does nothing when mIat is null; results arrive in mRecognizerListener.
     */
    public void startRecognizer() {
        if (mIat != null) {
            mIat.startListening(mRecognizerListener);
        }
    }
    

    
    /**
     * Destroys the recognizer and clears mIat, so initSpeechRecognizer must create a new one
     * before listening again.
     */
    private void stopRecognizer() {
        if (mIat != null) {
            mIat.cancel();
            mIat.destroy();
            mIat = null;
        }
    }
    
    /**
     * Returns true and wakes the screen if the lowercased result contains any wake word.
     * Otherwise, for results under 10 characters, it also accepts text ending in str_max that does
     * not contain str_crazy_max. For example, a 6-character result ending in str_max matches, but
     * the same ending on a 12-character result does not.
     */
    private boolean recognizerSuccess(String result){
        String tempResult = result.toLowerCase();
        for (String word : mWords) {
            if (tempResult.contains(word)) {
                openWindow();
                return true;
            }                
        }
        
        if (tempResult.length() < 10) {
            if (tempResult.endsWith(getString(R.string.str_max)) && !tempResult.contains(getString(R.string.str_crazy_max))) {
                openWindow();
                return true;
            }
        }    
        return false;
    }
    
    /**
     * Replaces any held wake-up lock with a new one that turns the screen on, then disables the
     * keyguard.
     */
    private void openWindow() {
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        if (mWakeUpLock != null && mWakeUpLock.isHeld()) {
            mWakeUpLock.release();
        }
        mWakeUpLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");
        mWakeUpLock.acquire();

        if (mKeyguardLock == null) {
            mKeyguardLock = mKeyguardManager.newKeyguardLock("");
        }
        mKeyguardLock.disableKeyguard();

    }
}
