/*
 * Runs a voice command screen: it records speech through the iFlytek recognizer, joins the partial
 * results into one sentence, matches that text against the family's rooms, modules and remote
 * buttons in the local database, and then sends device power commands or IR codes. Each step
 * appends a VoiceControlCmdInfo row to mCmdList, which CmdListAdpater draws as a chat-like list;
 * rows that list several matches can be tapped to pick one. Outcomes are spoken by the synthesizer
 * and uploaded through BLAppDataUploadUtils. Recognition starts by itself once the recognizer's
 * init callback reports success, after the user word lexicon has been uploaded. When started with
 * the wake-up extra, the screen keeps listening through silence and closes itself 30 seconds after
 * the last finished result.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.appkey.store.BLAppKeyStore;
import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.BLVoiceAcRecognizeInfo;
import cn.com.broadlink.econtrol.plus.data.BLVoiceCtrUtils;
import cn.com.broadlink.econtrol.plus.data.BLVoiceTvRecognizeInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLCloudAcInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.VoiceControlCmdInfo;
import cn.com.broadlink.econtrol.plus.http.data.XFUserWordInfo;
import cn.com.broadlink.econtrol.plus.http.data.XFUserWordParam;
import cn.com.broadlink.econtrol.plus.view.BLSceneExecutAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database access goes through getHelper(), which is inherited; every DAO in this class is built
 * from it on the calling thread.
 */
public class VoiceControlActivity extends TitleActivity{

	/**
	 * Copied from HomePageActivity in onCreate and used for the family name in result text and for
	 * the switch module query; the other lookups read HomePageActivity.mBlFamilyInfo directly, so
	 * that static must be set before this screen opens.
	 */
	private BLFamilyInfo         mBlFamilyInfo;

	/**
	 * Room named in the current command, or null for the whole family; reset in startRecognize,
	 * written by RecognizeCommandTask on a background thread, and later read by ControlPwrTask to
	 * choose its device scope and the place name in its message.
	 */
	private BLRoomInfo           mRoomInfo           = null;

	private CmdListAdpater       mCmdListAdpater;
    /**
     * Shared helper that turns command text into an action code, AC temperature and mode, and the
     * device keyword tables used by checkOutKey.
     */
    private BLVoiceCtrUtils      mBLVoiceCtrUtils;
	/**
	 * Backing list shared by reference with CmdListAdpater; every change is followed by
	 * notifyDataSetChanged on the UI thread. The control tasks append a "sending" placeholder in
	 * onPreExecute and remove the last row in onPostExecute.
	 */
	private List<VoiceControlCmdInfo> mCmdList = new ArrayList<VoiceControlCmdInfo>();

	private SpeechRecognizer     mIat;

	/**
	 * Set from the boolean extra "INTENT_ACTION"; when true the screen arms the 30 second
	 * auto-close timer and restarts listening on the no-speech error instead of showing it.
	 */
	private boolean              mWakeUp  = false;

	private SpeechSynthesizer     mTts;

	private ImageView            mAnimView;
	private ImageView            mLoadingView;
	private ListView             mCmdListView;
	private Button               mVoiceButton;
	private Button               mBackButton;
	private Button               mHelpButton;
	/**
	 * Nine strings from ary_1_9_number; marchName replaces digit '1' with index 0 through digit
	 * '9' with index 8, so the array must hold at least nine entries.
	 */
	private String[]             mNumberStrs;

	private MediaPlayer          mMediaPlayer        = null;
	/**
	 * Stays false when the ringer is silent or vibrating, in which case no MediaPlayer is created
	 * and playBeepSound does nothing.
	 */
	private boolean              mPlayBeep           = false;

	/**
	 * Left and right channel volume passed to MediaPlayer.setVolume, on its 0.0 to 1.0 scale.
	 */
	private static final float   BEEP_VOLUME         = 0.50f;
	/**
	 * Partial recognition results keyed by their "sn" field; the LinkedHashMap keeps arrival
	 * order, so joining the values gives the sentence in spoken order, and a repeated sn
	 * overwrites the earlier text for that segment.
	 */
	private HashMap<String, String> mIatResults      = new LinkedHashMap<String, String>();

	/**
	 * These values are both row kinds and adapter view types; getViewTypeCount returns 5, so every
	 * value from 1 to 4 is a valid view type index.
	 */
	private static final int TYPE_CMD             = 1;
	private static final int TYPE_RESULT          = 2;
	private static final int TYPE_MODULE          = 3;
	private static final int TYPE_HELP            = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_control_layout);
		setTitleBackgroundColor(Color.TRANSPARENT);
		setBodyNoPadding();

		mWakeUp = getIntent().getBooleanExtra("INTENT_ACTION", false);

		mBLVoiceCtrUtils = BLVoiceCtrUtils.getInstance(this);
		BLAppKeyStore mAPPKeyStore = new BLAppKeyStore();
		// The speech utility must exist before initVoice creates the recognizer and synthesizer,
		// so this call has to stay ahead of it.
		SpeechUtility.createUtility(this, mAPPKeyStore.XFAPPKey());
 		mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
		mNumberStrs = getResources().getStringArray(R.array.ary_1_9_number);
		findView();
		setListener();
		// The beep player is prepared before initVoice because the recognizer's init callback
		// calls startRecognize, which plays the beep.
		initBeepSound();
		initVoice();
		// The footer is added before setAdapter, which older Android list views require for header
		// and footer views.
		initFooterView();

		mCmdListAdpater = new CmdListAdpater(this, mCmdList);
		mCmdListView.setAdapter(mCmdListAdpater);

		// Seeds the list with the "speak your order" prompt as a left-aligned result row.
		VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
		voiceControlCmdInfo.setType(TYPE_RESULT);
		voiceControlCmdInfo.setContent(getString(R.string.str_audio_speak_out_order));
		mCmdList.add(voiceControlCmdInfo);
		mCmdListAdpater.notifyDataSetChanged();

		// In wake-up mode the screen closes itself after 30 seconds unless speech ends first;
		// onEndOfSpeech stops this timer.
		if(mWakeUp){
			startAutoCloseTimer();
		}
	}

	private void findView(){
		mAnimView     = (ImageView) findViewById(R.id.anim_view);
		mLoadingView  = (ImageView) findViewById(R.id.loading_view);
		mCmdListView  = (ListView)  findViewById(R.id.cmd_listview);
		mVoiceButton  = (Button)  findViewById(R.id.btn_voice);
		mBackButton   = (Button)  findViewById(R.id.btn_cacel);
		mHelpButton   = (Button)  findViewById(R.id.btn_help);
	}

	private void setListener(){

		// Only rows with module info react: RM modules send either an AC code, when the stored
		// command still parses as an AC command, or the stored button's codes; custom scenes run
		// the scene; other modules get a power task with the stored action.
		mCmdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Any exception ends the tap silently; tapping the footer gives a position equal
				// to mCmdList.size(), so the get call throws and lands here.
				try {
					VoiceControlCmdInfo info = mCmdList.get(position);
					if(info.getModuleInfo() != null){
						if(BLModuleType.isRmModule(info.getModuleInfo().getType())){

							BLVoiceAcRecognizeInfo acRecognizeInfo = isAcCtlCmd(info.getAction(), info.getCmd());
							if(acRecognizeInfo != null){
								new ControlRmTask(info.getModuleInfo(),info.getCmd()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, checkOutCloudAcCode(acRecognizeInfo,info.getModuleInfo(),info.getAction()));
							}else{
								new ControlRmTask(info.getModuleInfo(),info.getCmd()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, checkoutTvCode(info.getModuleInfo(), info.getBtnInfo()));
							}
						}else if(info.getModuleInfo().getType() == BLModuleType.CUSTOM_SCENE){
							executeCustomScene(info.getCmd(), info.getModuleInfo());
						}else{
							new ControlPwrTask(info.getModuleInfo(),info.getAction(),info.getCmd()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
						}
					}
				} catch (Exception e) {

				}
			}
		});

		// Long press and tap both start recognition; returning true consumes the long press so the
		// click listener is not fired as well.
		mVoiceButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

			    startRecognize();
			    return true;
			}
		});

		mVoiceButton.setOnClickListener(new OnSingleClickListener ()  {

			@Override
			public void doOnClick(View v) {

				startRecognize();
			}
		});

		mHelpButton.setOnClickListener(new OnSingleClickListener ()  {

			@Override
			public void doOnClick(View v) {
				// Help rows carry no content; the adapter inflates the fixed help layout for them.
				VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
				voiceControlCmdInfo.setType(TYPE_HELP);
				mCmdList.add(voiceControlCmdInfo);
				mCmdListAdpater.notifyDataSetChanged();

				// Posted so the selection runs after the list has relaid out the new row, which
				// leaves the help text as the last visible entry.
				mCmdListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						mCmdListView.requestFocusFromTouch();
		        		mCmdListView.setSelection(mCmdList.size() - 1);
					}
				}, 0);
			}
		});

		mBackButton.setOnClickListener(new OnSingleClickListener(){

			@Override
			public void doOnClick(View v) {
				back();
			}
		});
	}

	/**
	 * 初始化Footer
	 */
	private void initFooterView() {
		// Adds a blank footer whose height is BLSettings.P_HEIGHT less 120 dp in pixels, giving
		// empty space under the last row; the footer sits at position mCmdList.size(), outside
		// mCmdList.
		int height = BLSettings.P_HEIGHT - BLCommonUtils.dip2px(this, 120);
		View view = new View(this);
		ListView.LayoutParams layoutParams = new ListView.LayoutParams(ListView.LayoutParams.WRAP_CONTENT, height);
		view.setLayoutParams(layoutParams);
		mCmdListView.addFooterView(view);
	}

	/**
	 * 参数设置
	 */
	public void setRegicerParam(){

		// Clearing PARAMS first drops any parameters set earlier, such as the engine and encoding
		// set for the lexicon upload, so each session starts from this exact set.
		mIat.setParameter(SpeechConstant.PARAMS, null);

		mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);

		mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");

		// The language is chosen on every start, so a locale change takes effect on the next
		// recognition without recreating the recognizer.
		if(BLCommonUtils.isZh(this)){
			mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		}else{
			mIat.setParameter(SpeechConstant.LANGUAGE, "en_us");
		}

		// VAD_BOS allows 10000 ms of silence before speech starts and VAD_EOS ends the session
		// after 1000 ms of silence; ASR_PTT "0" asks for text without punctuation, and the audio
		// is kept as a wav file under the cache path.
		mIat.setParameter(SpeechConstant.VAD_BOS, "10000");
		mIat.setParameter(SpeechConstant.VAD_EOS, "1000");
		mIat.setParameter(SpeechConstant.ASR_PTT, "0");
		mIat.setParameter(SpeechConstant.AUDIO_FORMAT,"wav");
		mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH, BLStorageUtils.CACHE_PATH+"/msc/iat.wav");
	}

	private void setTtsParam(){

		// Called only from the synthesizer's init callback on success; if init fails the
		// synthesizer keeps its defaults.
		mTts.setParameter(SpeechConstant.PARAMS, null);
		mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
		mTts.setParameter(SpeechConstant.VOICE_NAME,"xiaoyan");
		mTts.setParameter(SpeechConstant.REQUEST_AUDIO_FOCUS, "true");
		mTts.setParameter(SpeechConstant.AUDIO_FORMAT,"wav");
		mTts.setParameter(SpeechConstant.TTS_AUDIO_PATH, BLStorageUtils.CACHE_PATH+"/msc/tts.wav");
	}

	/**
	 * 初始化语音服务
	 */
	private void initVoice(){
		// Both engines initialise asynchronously; mInitListener drives lexicon upload and the
		// first recognition, and mTtsInitListener applies the speech output settings.
		mIat = SpeechRecognizer.createRecognizer(VoiceControlActivity.this, mInitListener);
		mTts = SpeechSynthesizer.createSynthesizer(this, mTtsInitListener);
	}

	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			if (code == ErrorCode.SUCCESS) {
				setTtsParam();
			}
		}
	};


	/**
	 * Speaks textRet and logs the outcome with device ids; the family id is sent as null when no
	 * family is set on the home page.
	 */
	private void playRecognizeResult(String did, String sdid, String moduleId, String param, String textCmd, String textRet, boolean isSucc, int errCode, String errMsg){
	    mTts.startSpeaking(textRet, null);
	    BLAppDataUploadUtils.Voice.onControl(HomePageActivity.mBlFamilyInfo != null ? HomePageActivity.mBlFamilyInfo.getFamilyId():null, null, did, sdid, moduleId, param, textCmd, textRet, isSucc, errCode, errMsg);
    }

    //  语音控制命令返回日志 没有关联关系
    private void playRecognizeResult(String cmd, String content, int errCode){

        // Used for failures with no device involved, so the log carries only the command text, the
        // spoken message, errCode and isSucc false.
        mTts.startSpeaking(content, null);
        BLAppDataUploadUtils.Voice.onControl(HomePageActivity.mBlFamilyInfo != null ? HomePageActivity.mBlFamilyInfo.getFamilyId():null, null, null, null, null, null, cmd, content, false, errCode, content);
    }

	/**
	 * 语音事件回调
	 */
	private RecognizerListener mRecognizerListener = new RecognizerListener(){

		// Last error code reported by the recognizer, kept only to choose between restarting and
		// reporting.
		private int mErrorCode;

		@Override
		public void onBeginOfSpeech() {
			BLLog.d("VoiceControlActivity","开始说话");
		}

		@Override
		public void onError(SpeechError error) {

			BLLog.d("VoiceControlActivity",error.getPlainDescription(true)+"");

			// Views are not touched once the activity is finishing.
			if(!isFinishing()){
				mErrorCode = error.getErrorCode();

				// In wake-up mode this error restarts listening directly with the current
				// parameters, skipping startRecognize, so there is no beep, mRoomInfo is not
				// reset, and the running auto-close timer keeps counting.
				if(mErrorCode == 10118 && mWakeUp){
				    // 用户过长时间没有说话 返回该错误码
					mIatResults.clear();
					
					mAnimView.setVisibility(View.VISIBLE);
					mVoiceButton.setVisibility(View.GONE);
					mLoadingView.setVisibility(View.GONE);
					mLoadingView.clearAnimation();
					
					mIat.startListening(mRecognizerListener);
					playAnim();

				}else{
					// Any other error, or this one outside wake-up mode, is shown and spoken as a
					// result row carrying the numeric code.
					mAnimView.setVisibility(View.GONE);
					endRecognize(false, getString(R.string.str_common_error_code, mErrorCode), mErrorCode);
				}
			}
		}

		@Override
		public void onEndOfSpeech() {
			BLLog.d("VoiceControlActivity","结束说话");
			// Swaps the waveform animation for the sliding loading bar, starting from X 0 so the
			// left-to-right pass begins at the edge.
			mAnimView.setVisibility(View.GONE);
			mLoadingView.setVisibility(View.VISIBLE);
			cancelAnim();
			ViewHelper.setTranslationX(mLoadingView, 0);
			playLeftLoadingAnim();
			
			// The close timer is stopped while the command is processed; onResult arms a new one
			// for the last result in wake-up mode.
			stopAutoCloseTimer();
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {

			// Each callback carries one segment; if the JSON has no readable sn the key becomes
			// null, which LinkedHashMap accepts as a single slot.
			String text = parseIatResult(results.getResultString());
			String sn = null;
			try {
				JSONObject resultJson = new JSONObject(results.getResultString());
				sn = resultJson.optString("sn");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mIatResults.put(sn, text);

			// The whole sentence is rebuilt on every segment, but it is used only when isLast is
			// true.
			StringBuffer resultBuffer = new StringBuffer();
			for (String key : mIatResults.keySet()) {
				resultBuffer.append(mIatResults.get(key));
			}
			if (isLast && !isFinishing()) {
			    // startAutoCloseTimer only creates a timer when none is running, which holds here
			    // because onEndOfSpeech stopped the previous one.
			    if(mWakeUp){
			        startAutoCloseTimer();
			    }
				endRecognize(true, resultBuffer.toString(), 0);
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {

		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

		}
	};

	/**
	 * Takes the first candidate word of each "ws" entry; for
	 * {"ws":[{"cw":[{"w":"turn"}]},{"cw":[{"w":" on"}]}]} it returns "turn on". On malformed JSON
	 * it returns the words gathered before the failure, or "" if none.
	 */
	public String parseIatResult(String json) {
		StringBuffer ret = new StringBuffer();
		try {
			JSONObject jsonObjBase = new JSONObject(json);
			JSONArray words = jsonObjBase.getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONObject jsonObjTemp = words.getJSONObject(i);
				JSONArray jsonArray = jsonObjTemp.getJSONArray("cw");
				JSONObject jsonWord = jsonArray.getJSONObject(0);
				ret.append(jsonWord.getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}

	private void playLeftLoadingAnim(){
		// Slides the loading image from its current X to screen width minus three 60 dp blocks
		// over 1000 ms while fading from 0.1 to 1; on a 1080 px screen at density 3 that is 1080 -
		// 540 = 540 px. Its end listener starts the right-to-left pass, and the two passes call
		// each other until the listener is removed.
		int phoneWidth = getResources().getDisplayMetrics().widthPixels;
		int width = BLCommonUtils.dip2px(this, 60) * 3;
		mLoadingView.setImageResource(R.drawable.voice_loading);
		ViewHelper.setAlpha(mLoadingView, 0.1f);
		ViewPropertyAnimator.animate(mLoadingView).setDuration(1000).alpha(1.0f).translationXBy(0).translationX(phoneWidth-width).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				playRightLoadingAnim();
			}
		});
	}

	private void playRightLoadingAnim(){
		// Mirror of the left pass: swaps in the left-facing image and slides back to X 0, then
		// starts the left pass again on completion.
		int phoneWidth = getResources().getDisplayMetrics().widthPixels;
		int width = BLCommonUtils.dip2px(this, 60) * 3;
		mLoadingView.setImageResource(R.drawable.voice_loading_left);
		ViewHelper.setAlpha(mLoadingView, 0.1f);
		ViewPropertyAnimator.animate(mLoadingView).setDuration(1000).alpha(1.0f).translationXBy(phoneWidth-width).translationX(0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				playLeftLoadingAnim();
			}
		});
	}


	/**
	 * 开始识别语音
	 */
	private void startRecognize(){
		// Old segments are dropped and any spoken reply is stopped so playback does not overlap
		// the new recording.
		mIatResults.clear();
		if(mTts.isSpeaking()){
			mTts.stopSpeaking();
		}
		// Parameters are reapplied each time because the lexicon upload changes recognizer
		// parameters.
		setRegicerParam();
		playBeepSound();
		// A new command starts with no room until RecognizeCommandTask finds one.
		mRoomInfo = null;

		mAnimView.setVisibility(View.VISIBLE);
		mVoiceButton.setVisibility(View.GONE);

		mIat.startListening(mRecognizerListener);
		playAnim();
	}


	private void endRecognize(boolean status,String result, int errCode){
		
		// The listener is removed before cancel so the cancel's end callback does not start the
		// opposite slide again; clearAnimation alone does not stop the property animator.
		mLoadingView.clearAnimation();
		ViewPropertyAnimator.animate(mLoadingView).setListener(null).cancel();
		mLoadingView.setVisibility(View.GONE);
		mVoiceButton.setVisibility(View.VISIBLE);
		
		// A successful result is shown right-aligned as the user's command and handed to
		// RecognizeCommandTask; a failure with text is shown and spoken, and a failure with empty
		// text only resets the views.
		if(status){
			VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
			voiceControlCmdInfo.setContent(result);
			voiceControlCmdInfo.setType(TYPE_CMD);
			mCmdList.add(voiceControlCmdInfo);
			mCmdListAdpater.notifyDataSetChanged();
			new RecognizeCommandTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,result.toString());
		}else{
			if(!TextUtils.isEmpty(result)){
				VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
				voiceControlCmdInfo.setContent(result);
				voiceControlCmdInfo.setType(TYPE_RESULT);
				mCmdList.add(voiceControlCmdInfo);
				mCmdListAdpater.notifyDataSetChanged();

				playRecognizeResult(null, result, errCode);
			}
		}

		// Posted so the scroll to the last row happens after the list has processed the new data.
		mCmdListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mCmdListView.requestFocusFromTouch();
        		mCmdListView.setSelection(mCmdList.size() - 1);        		
			}
		}, 0);     
	}

	private void playAnim(){
		// Requires the anim view's drawable to be an AnimationDrawable; any other drawable would
		// fail the cast.
		AnimationDrawable animationDrawable = (AnimationDrawable) mAnimView.getDrawable();
		animationDrawable.start();
	}

	private void cancelAnim(){
		AnimationDrawable animationDrawable = (AnimationDrawable) mAnimView.getDrawable();
		animationDrawable.stop();
	}

	/**
	 * Shows and speaks the "cannot recognize" message and logs it with error code -1.
	 */
	private void isUnFindeCmd(String cmd){
		VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
		voiceControlCmdInfo.setType(TYPE_RESULT);
		voiceControlCmdInfo.setContent(getString(R.string.str_audio_cannot_recognize_order));
		mCmdList.add(voiceControlCmdInfo);
		mCmdListAdpater.notifyDataSetChanged();
		playRecognizeResult(cmd, voiceControlCmdInfo.getContent(), -1);
	}

	/**
	 * Runs the matching on a background thread and keeps its findings in fields that onPostExecute
	 * reads on the UI thread. Priority order: whole-scope power actions 0 and 1, then matched
	 * custom scenes, then button matches, then modules combined with AC parsing.
	 */
	private class RecognizeCommandTask extends AsyncTask<String, Void, Integer>{

		private String mCmd;
		private int mAction;
		private List<BLModuleInfo> mModuleList;
		private BLVoiceAcRecognizeInfo acRecognizeInfo;
		private List<BLVoiceTvRecognizeInfo> tvRecognizeInfos;

		/**
		 * UNFIND_CMD and SUCCESS are the results doInBackground produces; onPostExecute also
		 * handles UNFIND_DEVICE.
		 */
		private final int UNFIND_CMD = -1;
		private final int UNFIND_DEVICE = -2;
		private final int SUCCESS = 100;

		@Override
		protected Integer doInBackground(String... params) {
			int result;
			if(params.length > 0 && params[0] != null){
				mCmd = params[0];
				// Lower-cased so it can be compared with the lower-cased room names, module names
				// and keywords.
				mCmd = mCmd.toLowerCase();
				// The room is matched first and stored in the shared field, which narrows both the
				// device lookup and the later power scope.
				mRoomInfo = checkOutRoom(mCmd);
				mAction = mBLVoiceCtrUtils.checkOutAction(mCmd);

				// Actions 0 and 1 apply to every device in the room or family, so no device
				// matching is needed.
				if(mAction == 0 || mAction == 1){
					result = SUCCESS;
				}else{
					mModuleList = checkOutDevice(mRoomInfo,mCmd);
					List<BLModuleInfo> sceneList = new ArrayList<BLModuleInfo>();
					// If any matched module is a custom scene, only scenes are kept and every
					// other match is discarded.
					for (BLModuleInfo blModuleInfo : mModuleList) {
						if(blModuleInfo.getType() == BLModuleType.CUSTOM_SCENE){
							sceneList.add(blModuleInfo);
						}
					}
					if(!sceneList.isEmpty()){
						mModuleList = sceneList;
						result = SUCCESS;
					}else{
						acRecognizeInfo = isAcCtlCmd(mAction,mCmd);
						// A non-empty button match takes priority over the module list below.
						tvRecognizeInfos = isTvCtlCmd(mModuleList,mRoomInfo,mCmd,mAction);

						if(!tvRecognizeInfos.isEmpty()){
							result = SUCCESS;
						}else{
							// For actions other than 2 and 3 a module match succeeds only with AC
							// content: with no modules it falls back to modules of type 10 in the
							// room or family, and with modules it keeps only RM ones.
							if(mAction != 2 && mAction != 3){
								if(mModuleList.isEmpty()){
									if(acRecognizeInfo == null){
										result = UNFIND_CMD;
									}else{
										mModuleList = queryModuleByType(mRoomInfo, 10);
										if(mModuleList.isEmpty()){
											result = UNFIND_CMD;
										}else{
											result = SUCCESS;
										}
									}
								}else{
									if(acRecognizeInfo == null){
										result = UNFIND_CMD;
									}else{
										List<BLModuleInfo> rmModuleList = new ArrayList<BLModuleInfo>();
										for (BLModuleInfo blModuleInfo : mModuleList) {
											if(BLModuleType.isRmModule(blModuleInfo.getType())){
												rmModuleList.add(blModuleInfo);
											}
										}

										if(rmModuleList.isEmpty()){
											result = UNFIND_CMD;
										}else{
											mModuleList = rmModuleList;
											result = SUCCESS;
										}
									}
								}
							}else{
								// For actions 2 and 3 matched modules are accepted as they are;
								// with none matched the same type-10 fallback applies when the
								// text parses as an AC command. For example, action 2 with two
								// non-scene modules and no buttons gives SUCCESS, and
								// onPostExecute lists both for the user to tap.
								if(mModuleList.isEmpty()){
									if(acRecognizeInfo == null){
										result = UNFIND_CMD;
									}else{
										mModuleList = queryModuleByType(mRoomInfo, 10);
										if(mModuleList.isEmpty()){
											result = UNFIND_CMD;
										}else{
											result = SUCCESS;
										}
									}
								}else{
									result = SUCCESS;
								}
							}
						}
					}
				}
			}else{
				result = UNFIND_CMD;
			}


			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			boolean recognizeSuccess = false;

			if(result == UNFIND_CMD){
				isUnFindeCmd(mCmd);
			}else if(result == UNFIND_DEVICE){
				VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
				voiceControlCmdInfo.setType(TYPE_RESULT);
				voiceControlCmdInfo.setContent(getString(R.string.str_audio_cannot_find_devices));
				mCmdList.add(voiceControlCmdInfo);
				mCmdListAdpater.notifyDataSetChanged();
			}else{
				recognizeSuccess = true;
				// Whole-scope power runs with no module; ControlPwrTask reads mRoomInfo to choose
				// room or family.
				if(mAction == 0 || mAction == 1){
					new ControlPwrTask(null,mAction,mCmd).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
				}else{
					if(tvRecognizeInfos != null && !tvRecognizeInfos.isEmpty()){
						// One button match runs at once; several are listed as module rows that
						// keep their button, so a tap sends that button's codes.
						if(tvRecognizeInfos.size() == 1){
							new ControlRmTask(tvRecognizeInfos.get(0).getModuleInfo(), mCmd).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,checkoutTvCode(tvRecognizeInfos.get(0).getModuleInfo(), tvRecognizeInfos.get(0).getBtnInfo()));
						}else{
							for (BLVoiceTvRecognizeInfo recognizeInfo : tvRecognizeInfos) {
								VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
								voiceControlCmdInfo.setModuleInfo(recognizeInfo.getModuleInfo());
								voiceControlCmdInfo.setBtnInfo(recognizeInfo.getBtnInfo());
								voiceControlCmdInfo.setType(TYPE_MODULE);
								voiceControlCmdInfo.setCmd(mCmd);
								voiceControlCmdInfo.setAction(mAction);
								mCmdList.add(voiceControlCmdInfo);
							}
							mCmdListAdpater.notifyDataSetChanged();
						}
					}else{
						if(mModuleList.size() == 1){
							BLModuleInfo moduleInfo = mModuleList.get(0);
							if(BLModuleType.isRmModule(moduleInfo.getType())){
								// acRecognizeInfo may be null here; checkOutCloudAcCode then
								// builds a power-only state for actions 0 to 3 and returns null
								// for other actions, which ControlRmTask reports as failure.
								new ControlRmTask(moduleInfo, mCmd).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,checkOutCloudAcCode(acRecognizeInfo,moduleInfo,mAction));
							}else if(moduleInfo.getType() == BLModuleType.CUSTOM_SCENE){
								executeCustomScene(mCmd, moduleInfo);
							}else{
			                    // A non-RM, non-scene module without a device id cannot receive a
			                    // power command, so it is reported as an unrecognized command.
			                    if (TextUtils.isEmpty(moduleInfo.getDid())) {
			                    	isUnFindeCmd(mCmd);
			                    }else{
			                        new ControlPwrTask(moduleInfo,mAction,mCmd).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
			                    }
							}
						}else{
							// Several modules are listed for the user to choose; each row keeps
							// the command and action for the tap handler.
							for (BLModuleInfo moduleInfo : mModuleList) {
								VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
								voiceControlCmdInfo.setModuleInfo(moduleInfo);
								voiceControlCmdInfo.setType(TYPE_MODULE);
								voiceControlCmdInfo.setCmd(mCmd);
								voiceControlCmdInfo.setAction(mAction);
								mCmdList.add(voiceControlCmdInfo);
							}
							mCmdListAdpater.notifyDataSetChanged();
						}
					}
				}
			}

			// Every finished command is counted as a success or failure statistic together with
			// the command text.
			BLAppStatsticUtils.setEventVoiceContrl(recognizeSuccess ? "voice_ctl_success":"voice_ctl_failed",mCmd);
		}
	}

	private class ControlPwrTask extends AsyncTask<Void, Void, BLStdControlResult>{

		private int mAction;
		private String mCmd;
		/**
		 * Starts true and is cleared by any device that fails all its attempts; the result is
		 * carried in this field because doInBackground always returns null.
		 */
		private boolean success = true;
		private BLModuleInfo moduleInfo;

		public ControlPwrTask(BLModuleInfo moduleInfo, int action,String cmd) {
			this.mAction = action;
			this.mCmd = cmd;
			this.moduleInfo = moduleInfo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Placeholder "sending" row; onPostExecute removes the last row, which is this one if
			// nothing else was appended in between.
			VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
			voiceControlCmdInfo.setType(TYPE_RESULT);
			voiceControlCmdInfo.setContent(getString(R.string.str_audio_send_order,mCmd));
			mCmdList.add(voiceControlCmdInfo);
			mCmdListAdpater.notifyDataSetChanged();
		}

		@Override
		protected BLStdControlResult doInBackground(Void... params) {

			// For actions 0 and 1 every device in the room, or in the family when no room matched,
			// gets a power command, then every switch module of the whole family gets its on or
			// off IR code; the IR send results do not affect success.
			if(mAction == 0 || mAction == 1){
				try {
					FamilyDeviceRelationDao relationDao = new FamilyDeviceRelationDao(getHelper());
					List<BLDeviceInfo> deviceList;
					if(mRoomInfo == null){
						deviceList = relationDao.queryDeviceAllListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId());
					}else{
						deviceList = relationDao.queryDeviceListByRoomId(mRoomInfo.getRoomId());
					}

					for (int i = 0; i < deviceList.size(); i++) {
						boolean result = executePwrDev(mAction, deviceList.get(i).getDid());
						if(!result){
							success = result;
						}
					}

					BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
					BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
					List<BLModuleInfo> moduleList = dao.queryFamilySwitchModuleList(mBlFamilyInfo.getFamilyId());
					for (BLModuleInfo moduleInfo : moduleList) {
						List<BLRmButtonCodeInfo> codeList = null;
						BLRmButtonInfo btnInfo = null;
						// AC modules get a generated code; curtains and lamps use the "on"/"off"
						// button, one-line switches "line_1_on"/"line_1_off", and two- or
						// three-line switches "all_on"/"all_off". Other types leave codeList null,
						// and controlRMSync returns false at once for them.
						if(moduleInfo.getType() == BLModuleType.RM_AC){
							codeList = checkOutCloudAcCode(null,moduleInfo,mAction);
						}else if(moduleInfo.getType() == BLModuleType.RM_CURTAIN || moduleInfo.getType() == BLModuleType.RM_CURTAIN_RADIO || moduleInfo.getType() == BLModuleType.RM_LAMP || moduleInfo.getType() == BLModuleType.RM_LAMP_RADIO){
							btnInfo = btnDao.queryBtnInfoByFuncation(moduleInfo.getModuleId(), mAction == 0 ? "on" : "off");
							codeList = checkoutTvCode(moduleInfo,btnInfo);
						}else if(moduleInfo.getType() == BLModuleType.RM_TC_1){
							btnInfo = btnDao.queryBtnInfoByFuncation(moduleInfo.getModuleId(), mAction == 0 ? "line_1_on" : "line_1_off");
							codeList = checkoutTvCode(moduleInfo,btnInfo);
						}else if(moduleInfo.getType() == BLModuleType.RM_TC_2 || moduleInfo.getType() == BLModuleType.RM_TC_3){
							btnInfo = btnDao.queryBtnInfoByFuncation(moduleInfo.getModuleId(), mAction == 0 ? "all_on" : "all_off");
							codeList = checkoutTvCode(moduleInfo,btnInfo);
						}
						controlRMSync(moduleInfo, codeList);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}else if(mAction == 2 || mAction == 3){
				// Single-device actions need a non-null moduleInfo; its device id is sent the
				// power command.
				success = executePwrDev(mAction, moduleInfo.getDid());
			}else{
				success = false;
			}

			return null;
		}


		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			// The placeholder is replaced by the outcome row appended at the end.
			mCmdList.remove(mCmdList.size()-1);
			mCmdListAdpater.notifyDataSetChanged();

			VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
			voiceControlCmdInfo.setType(TYPE_RESULT);

			if(success){

			    if(mAction == 2 || mAction == 3){

			        // Action 2 reads as start and 3 as close, with the room name if one matched,
			        // otherwise the family name.
			        voiceControlCmdInfo.setContent(getString(R.string.str_audio_order_succeed, mRoomInfo != null ? mRoomInfo.getName() : mBlFamilyInfo.getName(), moduleInfo.getName(), mAction == 2 ? getString(R.string.str_common_start) : getString(R.string.str_place_close)));

			    }else if(mAction == 0 || mAction == 1){

				    voiceControlCmdInfo.setContent(getString(R.string.str_audio_all_execute_successfully, mRoomInfo != null ? mRoomInfo.getName() : mBlFamilyInfo.getName(), mAction == 0 ? getString(R.string.str_common_start) : getString(R.string.str_place_close)));
			    }
			    // Whole-scope commands have no module, so they are logged without device ids.
			    if(moduleInfo != null){
			        playRecognizeResult(moduleInfo.getDid(), moduleInfo.getSubDevId(), moduleInfo.getModuleId(), null, mCmd, voiceControlCmdInfo.getContent(), true, 0, null);
			    }else{
			        playRecognizeResult(null, null, null, null, mCmd, voiceControlCmdInfo.getContent(), true, 0, null);
			    }

			}else{
				voiceControlCmdInfo.setContent(getString(R.string.str_audio_order_fail_and_repeat));

				// A failed whole-scope command has no module, so it is only shown as text, neither
				// spoken nor logged.
				if(moduleInfo != null){
					playRecognizeResult(moduleInfo.getDid(), moduleInfo.getSubDevId(), moduleInfo.getModuleId(), null, mCmd, voiceControlCmdInfo.getContent(), false, -1, voiceControlCmdInfo.getContent());
				}
			}
			mCmdList.add(voiceControlCmdInfo);
			mCmdListAdpater.notifyDataSetChanged();
		}
	}

	/**
	 * Takes the IR code list as its single execute argument; a null list counts as failure without
	 * contacting the device.
	 */
	private class ControlRmTask extends AsyncTask<List<BLRmButtonCodeInfo>, Void, Boolean>{

		private String mCmd;
		private BLModuleInfo moduleInfo;

		public ControlRmTask(BLModuleInfo moduleInfo, String cmd) {
			this.mCmd = cmd;
			this.moduleInfo = moduleInfo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
			voiceControlCmdInfo.setType(TYPE_RESULT);
			voiceControlCmdInfo.setContent(getString(R.string.str_audio_send_order,mCmd));
			mCmdList.add(voiceControlCmdInfo);
			mCmdListAdpater.notifyDataSetChanged();
		}


		@Override
		protected Boolean doInBackground(List<BLRmButtonCodeInfo>... params) {

			List<BLRmButtonCodeInfo> codeList = params[0];

			boolean executeSucceed = false;
			if(codeList == null){
				executeSucceed = false;
			}else{
				executeSucceed = controlRMSync(moduleInfo, codeList);
			}


			return executeSucceed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mCmdList.remove(mCmdList.size()-1);
			mCmdListAdpater.notifyDataSetChanged();

			VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
			voiceControlCmdInfo.setType(TYPE_RESULT);

			if(result){
				voiceControlCmdInfo.setContent(getString(R.string.str_audio_execute_successfully));
				// moduleInfo must be non-null here, as both outcomes read its ids for speaking and
				// logging.
				playRecognizeResult(moduleInfo.getDid(), moduleInfo.getSubDevId(), moduleInfo.getModuleId(), null, mCmd, voiceControlCmdInfo.getContent(), true, 0, null);

			}else{
				voiceControlCmdInfo.setContent(getString(R.string.str_audio_order_fail_and_repeat));
				playRecognizeResult(moduleInfo.getDid(), moduleInfo.getSubDevId(), moduleInfo.getModuleId(), null, mCmd, voiceControlCmdInfo.getContent(), false, -1, voiceControlCmdInfo.getContent());
			}
			mCmdList.add(voiceControlCmdInfo);
			mCmdListAdpater.notifyDataSetChanged();
		}
	}


	/**
	 * Shares mCmdList with the activity, so rows added there appear after notifyDataSetChanged;
	 * resource ids are 0 because getView builds every row itself.
	 */
	private class CmdListAdpater extends ArrayAdapter<VoiceControlCmdInfo>{

		private BLImageLoaderUtils mBlImageLoaderUtils;

		public CmdListAdpater(Context context, List<VoiceControlCmdInfo> objects) {
			super(context, 0, 0 ,objects);
			mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
		}

		@Override
		public int getViewTypeCount(){
			// Five types so the row values 1 to 4 are valid view type indices.
			return 5;
		}

		@Override
		public int getItemViewType(int position){
			return getItem(position).getType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CmdViewHolder cmdViewHolder = null;
			ViewHolder viewHolder = null;

			// The list only recycles a view for a row of the same view type, so the tag casts
			// below match the holder created for that layout.
			if(convertView == null){
				switch (getItemViewType(position)) {
					case TYPE_CMD:
					case TYPE_RESULT:
						cmdViewHolder = new CmdViewHolder();
						convertView = getLayoutInflater().inflate(R.layout.voice_control_cmd_layout, null);
						cmdViewHolder.cmdView = (TextView) convertView.findViewById(R.id.cmd_view);
						convertView.setTag(cmdViewHolder);
						break;
					case TYPE_MODULE:
						viewHolder = new ViewHolder();
						convertView = getLayoutInflater().inflate(R.layout.voice_module_item_layout, null);
						viewHolder.deivceIconView = (ImageView) convertView.findViewById(R.id.module_icon_view);
						viewHolder.deivceNameView = (TextView) convertView.findViewById(R.id.module_name_tv);
						convertView.setTag(viewHolder);
						break;
					// Help rows use a static layout and need no holder or binding.
					case TYPE_HELP:
						convertView = getLayoutInflater().inflate(R.layout.voice_control_help_layout, null);
						break;
					default:
						break;
				}
			}else{
				switch (getItemViewType(position)) {
					case TYPE_CMD:
					case TYPE_RESULT:
						cmdViewHolder = (CmdViewHolder) convertView.getTag();
						break;
					case TYPE_MODULE:
						viewHolder = (ViewHolder) convertView.getTag();
						break;
					default:
						break;
				}
			}

			switch (getItemViewType(position)) {
				case TYPE_CMD:
					cmdViewHolder.cmdView.setGravity(Gravity.RIGHT);
					cmdViewHolder.cmdView.setText(getItem(position).getContent());
					break;
				case TYPE_RESULT:
					cmdViewHolder.cmdView.setGravity(Gravity.LEFT);
					cmdViewHolder.cmdView.setText(getItem(position).getContent());
					break;
				case TYPE_MODULE:
					BLModuleInfo moduleInfo = getItem(position).getModuleInfo();
					viewHolder.deivceNameView.setText(moduleInfo.getName());
					// The icon is loaded by path through the shared image loader.
					mBlImageLoaderUtils.displayImage(moduleInfo.getIconPath(), viewHolder.deivceIconView, null);
					break;
				default:
					break;
			}

			return convertView;
		}

		private class CmdViewHolder{
			TextView cmdView;
		}

		private class ViewHolder {
			ImageView deivceIconView;
			TextView  deivceNameView;
		}
	}

	/**
	 * Returns null when module or button is missing, which callers treat as failure. For top-box
	 * channel modules the button's extend text holds the channel digits, and each digit is looked
	 * up as a function on the related module: extend "125" gives the first code for "1", "2" and
	 * "5" in that order, and digits with no code are skipped.
	 */
	private List<BLRmButtonCodeInfo> checkoutTvCode(BLModuleInfo moduleInfo, BLRmButtonInfo buttonInfo){

		List<BLRmButtonCodeInfo> codeList = null;
		if(moduleInfo != null && buttonInfo != null){
			codeList = new ArrayList<BLRmButtonCodeInfo>();
			try {
				BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
				if(moduleInfo.getType() == BLModuleType.RM_TOPBOX_CHANNEL){
					ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());
					ModuleRelationInfo moduleRelationInfo = relationInfoDao.queryForId(moduleInfo.getModuleId());
					String channelNum = buttonInfo.getExtend();
					for (int i = 0; i < channelNum.length(); i++) {
						String num = String.valueOf(channelNum.charAt(i));
						List<BLRmButtonCodeInfo> tempList = buttonInfoDao.queryBtnIrCodeListByFuncation(moduleRelationInfo.getRelationId(), num);
						if(tempList != null && !tempList.isEmpty()){
							codeList.add(tempList.get(0));
						}
					}
				}else{
					BLRmButtonCodeInfoDao codeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
					// Other modules send every code stored for the button, in the order the DAO
					// returns them.
					codeList.addAll(codeInfoDao.queryCodeListbyBtnId(buttonInfo.getButtonId()));
				}
			} catch (SQLException e) {
				// A database error returns whatever was collected so far, possibly an empty list.
				e.printStackTrace();
			}
		}
		return codeList;
	}

	private List<BLRmButtonCodeInfo> checkOutCloudAcCode(BLVoiceAcRecognizeInfo recognizeInfo, BLModuleInfo moduleInfo, int action){

		// With no parsed AC command, actions 0 to 3 become a power-only request: 0 and 2 set power
		// 1, 1 and 3 set power 0.
		if((action == 2 || action == 3 || action == 1 || action == 0) && recognizeInfo == null){
			recognizeInfo = new BLVoiceAcRecognizeInfo();
			recognizeInfo.setPwr(action == 2 || action == 0 ? 1 : 0);
		}

		List<BLRmButtonCodeInfo> codeList = null;
		if(recognizeInfo != null && moduleInfo != null){
			codeList = new ArrayList<BLRmButtonCodeInfo>();
			try {
				BLIrdaConLib irdaConLib = new BLIrdaConLib();
				BLCloudAcInfoDao dao = new BLCloudAcInfoDao(getHelper());
				BLCloudAcInfo cloudAcInfo = dao.queryForId(moduleInfo.getModuleId());
				ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());
				ModuleRelationInfo relationInfo = relationInfoDao.queryForId(moduleInfo.getModuleId());
				// A module with no stored AC state gets a fresh record that is saved after this
				// code is built.
				if(cloudAcInfo == null){
					cloudAcInfo = new BLCloudAcInfo();
					cloudAcInfo.setModuleId(moduleInfo.getModuleId());
				}

				// Without a code URL, a downloaded code file or readable product info there is no
				// code; the early returns also skip saving the state.
				if(relationInfo == null || TextUtils.isEmpty(relationInfo.getCodeUrl())){
					codeList = null;
				}else{
					String codePath = BLStorageUtils.CONCODE_PATH + File.separator + BLFileUtils.getFileNameByUrlNew(relationInfo.getCodeUrl());
					File file = new File(codePath);
					if(!file.exists()){
						return null;
					}
					BLIrdaConProduct irpProduct = irdaConLib.irda_con_get_info(codePath);
					if(irpProduct == null){
						return null;
					}
					// The stored temperature is raised to the product minimum before it is used as
					// a base.
					if(cloudAcInfo.getTem() < irpProduct.min_temperature){
						cloudAcInfo.setTem(irpProduct.min_temperature);
					}
					// For relative commands the parsed temperature is a step: stored 24 plus 2
					// gives 26, and stored 29 plus 3 gives 32, cut to the product maximum such as
					// 30.
					if(recognizeInfo.isAdd()){
						recognizeInfo.setTemp(cloudAcInfo.getTem() + recognizeInfo.getTemp());
						if(recognizeInfo.getTemp() > irpProduct.max_temperature){
							recognizeInfo.setTemp(irpProduct.max_temperature);
						}
					}else if(recognizeInfo.isSub()){
						recognizeInfo.setTemp(cloudAcInfo.getTem() - recognizeInfo.getTemp());
						if(recognizeInfo.getTemp() < irpProduct.min_temperature){
							recognizeInfo.setTemp(irpProduct.min_temperature);
						}
					}

					BLIrdaConState blIrdaConState = new BLIrdaConState();
					// A negative parsed value means the command did not give it, so the stored
					// value is used; wind speed always comes from the stored state and the clock
					// fields from the current time.
					blIrdaConState.status = recognizeInfo.getPwr() < 0 ? cloudAcInfo.getStatus() : recognizeInfo.getPwr();
					blIrdaConState.temperature = recognizeInfo.getTemp() < 0 ? cloudAcInfo.getTem() : recognizeInfo.getTemp();
					blIrdaConState.mode = recognizeInfo.getMode() < 0 ? cloudAcInfo.getMode() : recognizeInfo.getMode();
					blIrdaConState.wind_speed = cloudAcInfo.getWindSpeed();
					blIrdaConState.hour = BLDateUtils.getCurrrentHour();
					blIrdaConState.minute = BLDateUtils.getCurrrentMin();

					byte[] data = irdaConLib.irda_low_data_output(codePath, 0, 38, blIrdaConState);

					BLRmButtonCodeInfo blRmButtonCodeInfo = new BLRmButtonCodeInfo();
					// The generated bytes become one hex-encoded code with no delay set here.
					blRmButtonCodeInfo.setCode(BLCommonUtils.bytesToHexString(data));
					codeList.add(blRmButtonCodeInfo);

					// Saving the sent mode, temperature and power lets the next relative command
					// build on this one.
					cloudAcInfo.setMode(blIrdaConState.mode);
					cloudAcInfo.setTem(blIrdaConState.temperature);
					cloudAcInfo.setStatus(blIrdaConState.status);
					dao.createOrUpdate(cloudAcInfo);
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return codeList;
	}

	/**
	 * Sends codes one after another on the calling thread, sleeping each code's delay first and
	 * trying each send up to 3 times. Returns false if any code fails all three tries, true for an
	 * empty list, and false for null.
	 */
	private boolean controlRMSync(BLModuleInfo moduleInfo, List<BLRmButtonCodeInfo> codeList){
		if(codeList == null){
			return false;
		}

		boolean succeed = true;
		for (BLRmButtonCodeInfo code : codeList) {

			try {
				Thread.sleep(code.getDelay());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			BLStdControlParam dataStr = BLDevCtrDataUtils.rmIrControl(code.getCode());

			boolean sent = false;
			for (int j = 0; j < 3; j++) {
				BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(null, moduleInfo.getDid(), null, dataStr);
				if(result != null && result.succeed()){
					sent = true;
					break;
				}
			}
			if(!sent){
				succeed = false;
			}

		}

		return succeed;
	}

	/**
	 * Does nothing when the scene has no devices or any exception occurs; otherwise the alert runs
	 * the scene and its end callback adds and speaks the finish row.
	 */
	private void executeCustomScene(String cmd, final BLModuleInfo moduleInfo){
	    try {
            BLModuleDevTableDao moduleDevTableDao = new BLModuleDevTableDao(getHelper());
            List<BLModuleDevInfo> moduleList = moduleDevTableDao.queryModuleDevList(moduleInfo.getModuleId());
            if(!moduleList.isEmpty()){
                BLSceneExecutAlert sceneExecutAlert = new BLSceneExecutAlert();
                sceneExecutAlert.executeScene(this, moduleInfo.getName(), moduleList,new BLSceneExecutAlert.OnSceneExecuteListener() {
                    @Override
                    public void end() {
                        VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
                        voiceControlCmdInfo.setType(TYPE_RESULT);
                        voiceControlCmdInfo.setContent(getString(R.string.str_add_scene_finish));
                        playRecognizeResult(moduleInfo.getDid(), moduleInfo.getSubDevId(), moduleInfo.getModuleId(), null, cmd, getString(R.string.str_add_scene_finish), true, 0, null);
                        mCmdList.add(voiceControlCmdInfo);
                        mCmdListAdpater.notifyDataSetChanged();
                    }
                }, false);
            }
        } catch (Exception e) {
        }
	}

	/**
	 * Heat and cool phrases set fixed presets (25 with mode 1, or 28 with mode 4, power on);
	 * otherwise the text is checked for a relative raise, then for a lower. isSub is only
	 * evaluated when isAdd is false, so the two are never both true and null is returned exactly
	 * when temperature and mode are both negative.
	 */
	private BLVoiceAcRecognizeInfo isAcCtlCmd(int action, String cmd){

		boolean isAdd = false;
		boolean isSub = false;
		int pwr = -1;
		int temp = mBLVoiceCtrUtils.checkOutAcTemp(cmd);
		int mode = mBLVoiceCtrUtils.checkOutAcMode(cmd);

		boolean isHeat = mBLVoiceCtrUtils.checkOutAcIsAutoHeatMode(cmd);
		boolean isCool = mBLVoiceCtrUtils.checkOutAcIsAutoCoolMode(cmd);

		if(isHeat){
			temp = 25;
			mode = 1;
			pwr  = 1;
		}else if(isCool){
			temp = 28;
			mode = 4;
			pwr = 1;
		}else{
			isAdd = mBLVoiceCtrUtils.checkOutAcTempIsAdd(cmd);
			if(!isAdd){
				isSub = mBLVoiceCtrUtils.checkOutAcTempIsSub(cmd);
			}
		}

		BLVoiceAcRecognizeInfo acRecognizeInfo;
		if(temp < 0 && mode < 0 && (!isAdd || !isSub) && temp < 0){
			acRecognizeInfo = null;
		}else{
			// A recognized AC command with no power given defaults to power on.
			pwr = pwr < 0 ? 1 : pwr;
			acRecognizeInfo = new BLVoiceAcRecognizeInfo();
			acRecognizeInfo.setAdd(isAdd);
			acRecognizeInfo.setSub(isSub);
			acRecognizeInfo.setMode(mode);
			acRecognizeInfo.setPwr(pwr);
			acRecognizeInfo.setTemp(temp);
		}

		return acRecognizeInfo;
	}


	private List<BLVoiceTvRecognizeInfo> isTvCtlCmd(List<BLModuleInfo> moduleList, BLRoomInfo roomInfo, String cmd, int action){

		List<BLVoiceTvRecognizeInfo> resList = new ArrayList<BLVoiceTvRecognizeInfo>();

		try {
			BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
			BLRmButtonInfoDao rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());

			// With no module matched by name, every module in the room, or in the family, is
			// scanned for matching button names.
			if(moduleList.isEmpty()){
				if(roomInfo == null){
					moduleList = moduleInfoDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId());
				}else{
					moduleList = moduleInfoDao.queryModuleListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomInfo.getRoomId());
				}
			}

			for (BLModuleInfo moduleInfo : moduleList) {
				// Curtains and lamps match by module name and map action 2 to the "on" button and
				// 3 to "off"; other positive actions find no button and add nothing.
				if(isRmCurtainAndLamp(moduleInfo) && cmd.contains(moduleInfo.getName()) && action > 0){
					BLRmButtonInfo btnInfo = null;
					if(action == 2){
						btnInfo = rmButtonInfoDao.queryBtnInfoByFuncation(moduleInfo.getModuleId(), "on");
					}else if(action == 3){
						btnInfo = rmButtonInfoDao.queryBtnInfoByFuncation(moduleInfo.getModuleId(), "off");
					}

					if(btnInfo != null){
						BLVoiceTvRecognizeInfo blVoiceTvRecognizeInfo = new BLVoiceTvRecognizeInfo();
						blVoiceTvRecognizeInfo.setBtnInfo(btnInfo);
						blVoiceTvRecognizeInfo.setModuleInfo(moduleInfo);
						resList.add(blVoiceTvRecognizeInfo);
					}
				}else if(BLModuleType.isRmModule(moduleInfo.getType()) && !isRmCurtainAndLamp(moduleInfo)){
					List<BLRmButtonInfo> list = rmButtonInfoDao.queryBtnlist(moduleInfo.getModuleId());
					for (int i = 0; i < list.size(); i++) {
						BLRmButtonInfo btnInfo = list.get(i);
						if(!TextUtils.isEmpty(btnInfo.getName()) && cmd.contains(btnInfo.getName())){
							// skip line buttons whose direction contradicts the spoken on/off action
	                        if(isRmTCModule(moduleInfo) && action > 0 && ((btnInfo.getFunction().equals("line_1_off") || btnInfo.getFunction().equals("line_2_off") || btnInfo.getFunction().equals("line_3_off")) && action == 2
	                                || (btnInfo.getFunction().equals("line_1_on") || btnInfo.getFunction().equals("line_2_on") || btnInfo.getFunction().equals("line_3_on")) && action == 3)){
	                            continue;
	                        }
							BLVoiceTvRecognizeInfo blVoiceTvRecognizeInfo = new BLVoiceTvRecognizeInfo();
							blVoiceTvRecognizeInfo.setBtnInfo(btnInfo);
							blVoiceTvRecognizeInfo.setModuleInfo(moduleInfo);
							resList.add(blVoiceTvRecognizeInfo);
						}
					}
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return resList;
	}

	/**
	 * Curtain and lamp types, including the radio variants, are the ones handled by on/off button
	 * name instead of free button names.
	 */
	public boolean isRmCurtainAndLamp(BLModuleInfo moduleInfo){
		boolean result = false;
		int moduleType = moduleInfo.getType();
        if(moduleType == BLModuleType.RM_CURTAIN
            || moduleType == BLModuleType.RM_CURTAIN_RADIO
            || moduleType == BLModuleType.RM_LAMP
            || moduleType == BLModuleType.RM_LAMP_RADIO){
            result = true;
        }
		return result;
	}

	/**
	 * Multi-line switch types whose line buttons are filtered against the spoken direction.
	 */
	public boolean isRmTCModule(BLModuleInfo moduleInfo){
	    boolean result = false;
	    int moduleType = moduleInfo.getType();
	    if(moduleType == BLModuleType.RM_TC_1
	            || moduleType == BLModuleType.RM_TC_2
	            || moduleType == BLModuleType.RM_TC_3){
	        result = true;
	    }
	    return result;
	}

	/**
	 * Builds one "set" request covering every power interface of the device, all with the same
	 * value: actions 1 and 3 write 0, anything else writes 1. For interfaces pwr1, pwr2 and temp
	 * with action 3 it sends params [pwr1, pwr2] with values [[0], [0]]. Returns null when the
	 * device has no profile or no power interface.
	 */
	private BLStdControlParam getPwrParam(int action, String did){
		BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByDid(did);

		if(profileInfo != null){
			List<String> pwrList = checkPwr(profileInfo);
			if(!pwrList.isEmpty()){
				BLStdControlParam param = new BLStdControlParam();
				param.setAct("set");
				for (String pwr : pwrList) {
					param.getParams().add(pwr);
					BLStdData.Value<Integer> controlValueInfo = new BLStdData.Value<Integer>();
					controlValueInfo.setVal(action != 1 && action != 3 ? 1 : 0);
					ArrayList<BLStdData.Value> pwrValList = new ArrayList<BLStdData.Value>();
					pwrValList.add(controlValueInfo);
					param.getVals().add(pwrValList);
				}
				return param;
			}
		}
		return null;
	}

	/**
	 * Tries the request up to 3 times and stops at the first success; a device without a power
	 * request counts as failed.
	 */
	public boolean executePwrDev(int action, String did){
		BLStdControlParam pwrParam = getPwrParam(action, did);
		if(pwrParam != null){
			for (int j = 0; j < 3; j++) {
				BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(null, did, null, pwrParam);
				if(result != null && result.succeed()){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only the first entry of the profile's suids list is read, and every interface name starting
	 * with "pwr" is taken.
	 */
	public List<String> checkPwr(BLDevProfileInfo profileInfo){
		List<String> pwrList = new ArrayList<String>();

		for (String key : profileInfo.getSuids().get(0).getIntfsList()) {
			if(key.startsWith("pwr")){
				pwrList.add(key);
			}
		}

		return pwrList;
	}

	/**
	 * Returns null if the query throws, in contrast to the empty lists returned by the other
	 * lookups.
	 */
	public List<BLModuleInfo> queryModuleByType(BLRoomInfo roomInfo, int moduleType){
		List<BLModuleInfo> list = null;
		try {
			BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
			if(roomInfo == null){
				list = moduleInfoDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), moduleType);
			}else{
				list = moduleInfoDao.queryModuleListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomInfo.getRoomId(), moduleType);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * First pass keeps every module whose normalised, lower-cased name appears in the command. If
	 * none match, the command's device keyword is mapped to its value, and modules whose names
	 * contain that value are kept; two or more such matches also post a "choose one" row.
	 */
	public List<BLModuleInfo> checkOutDevice(BLRoomInfo roomInfo, String cmd){
		List<BLModuleInfo> list = new ArrayList<BLModuleInfo>();
		try {
			BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
			List<BLModuleInfo> moduleList;
			if(roomInfo == null){
				moduleList = moduleInfoDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId());
			}else{
				moduleList = moduleInfoDao.queryModuleListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomInfo.getRoomId());
			}
			for (int j = 0; j < moduleList.size(); j++) {
				if(cmd.contains(marchName(moduleList.get(j).getName()).toLowerCase())){
					list.add(moduleList.get(j));
				}
			}

			if(list.isEmpty()){
				final String key = checkOutKey(cmd);
				if(key != null){
					for (int j = 0; j < moduleList.size(); j++) {
						if(marchName(moduleList.get(j).getName()).toLowerCase().contains(key)){
							list.add(moduleList.get(j));
						}
					}
				}

				if(list.size() >= 2){
					// This runs on the task's background thread, so the row is added through
					// runOnUiThread; it may appear before or after rows added in onPostExecute.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VoiceControlCmdInfo voiceControlCmdInfo = new VoiceControlCmdInfo();
							voiceControlCmdInfo.setType(TYPE_RESULT);
							voiceControlCmdInfo.setContent(getString(R.string.str_audio_choose_one_to_open, key));
							mCmdList.add(voiceControlCmdInfo);
							mCmdListAdpater.notifyDataSetChanged();
						}
					});
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Removes spaces and replaces digits 1 to 9 with their strings from mNumberStrs, leaving 0 as
	 * it is; "Lamp 2" becomes "Lamp" followed by the second array entry.
	 */
	private String marchName(String name){
		if(name.contains(" ")){
			name = name.replaceAll(" ", "");
		}
		if(name.contains("1")){
			name = name.replaceAll("1", mNumberStrs[0]);
		}
		if(name.contains("2")){
			name = name.replaceAll("2", mNumberStrs[1]);
		}
		if(name.contains("3")){
			name = name.replaceAll("3", mNumberStrs[2]);
		}
		if(name.contains("4")){
			name = name.replaceAll("4", mNumberStrs[3]);
		}
		if(name.contains("5")){
			name = name.replaceAll("5", mNumberStrs[4]);
		}
		if(name.contains("6")){
			name = name.replaceAll("6", mNumberStrs[5]);
		}
		if(name.contains("7")){
			name = name.replaceAll("7", mNumberStrs[6]);
		}
		if(name.contains("8")){
			name = name.replaceAll("8", mNumberStrs[7]);
		}
		if(name.contains("9")){
			name = name.replaceAll("9", mNumberStrs[8]);
		}

		return name;
	}


	/**
	 * The key and value arrays are parallel by index; the first key found in the command wins and
	 * its value is returned lower-cased, or null when no key appears.
	 */
	public String checkOutKey(String cmd){

		String[] keys = mBLVoiceCtrUtils.getDevKeys();
		String[] vals = mBLVoiceCtrUtils.getDevKeyValues();

		for (int i = 0; i < keys.length; i++) {
			if(cmd.contains(keys[i].toLowerCase())){
				return vals[i].toLowerCase();
			}
		}
		return null;
	}

	/**
	 * Returns the first room, in query order, whose normalised name appears in the command, so
	 * with overlapping names the earlier room wins.
	 */
	public BLRoomInfo checkOutRoom(String cmd){
		try {
			FamilyRoomRelationDao relationDao = new FamilyRoomRelationDao(getHelper());
			List<BLRoomInfo> roomList = relationDao.queryFamilyAllRoomList(HomePageActivity.mBlFamilyInfo.getFamilyId());
			for (BLRoomInfo info : roomList) {
				if(cmd.contains(marchName(info.getName()).toLowerCase())){
					return info;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void initBeepSound() {
		mPlayBeep = true;
		// The beep is only played when the ringer mode is normal.
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			mPlayBeep = false;
		}

		if (mPlayBeep) {
			// Uses the music stream so the beep follows media volume at half level.
			mMediaPlayer = MediaPlayer.create(this, R.raw.vioce);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
		}
	}

	private void playBeepSound(){
		if (mPlayBeep && mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * 上传用户名词
	 */
	private void updateLoadUserPord() {

		// Collects the open, close and device keyword phrases plus every module, room and family
		// name, and uploads them as the recognizer's "userword" lexicon in JSON built by fastjson.
		// A database error drops the names but the resource phrases are still uploaded.
		List<String> words = new ArrayList<String>();
		String[] ary_cat_all_opens = getResources().getStringArray(R.array.ary_cat_all_opens);
		String[] ary_cat_all_closes = getResources().getStringArray(R.array.ary_cat_all_closes);
		String[] ary_dev_keys = getResources().getStringArray(R.array.ary_dev_keys);
		String[] ary_dev_key_vals = getResources().getStringArray(R.array.ary_dev_key_vals);

		for (int i = 0; i < ary_cat_all_opens.length; i++) {
			words.add(ary_cat_all_opens[i]);
		}
		for (int i = 0; i < ary_cat_all_closes.length; i++) {
			words.add(ary_cat_all_closes[i]);
		}
		for (int i = 0; i < ary_dev_keys.length; i++) {
			words.add(ary_dev_keys[i]);
		}
		for (int i = 0; i < ary_dev_key_vals.length; i++) {
			words.add(ary_dev_key_vals[i]);
		}

		try {

			BLModuleInfoDao blModuleInfoDao  = new BLModuleInfoDao(getHelper());
			List<BLModuleInfo> moduList = blModuleInfoDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId());
			for (int i = 0; i < moduList.size(); i++) {
				words.add(moduList.get(i).getName());
			}

			FamilyRoomRelationDao relationDao = new FamilyRoomRelationDao(getHelper());
			List<BLRoomInfo> roomList = relationDao.queryFamilyAllRoomList(HomePageActivity.mBlFamilyInfo.getFamilyId());
			for (int i = 0; i < roomList.size(); i++) {
				words.add(roomList.get(i).getName());
			}
			words.add(HomePageActivity.mBlFamilyInfo.getName());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		XFUserWordInfo xfUserWordInfo = new XFUserWordInfo();
		xfUserWordInfo.setWords(words);
		XFUserWordParam userWordParam = new XFUserWordParam();
		userWordParam.getUserword().add(xfUserWordInfo);
		// These parameters stay on the recognizer until setRegicerParam clears them before the
		// next session.
		mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
		mIat.setParameter(SpeechConstant.TEXT_ENCODING,"utf-8");
		mIat.updateLexicon("userword", JSON.toJSONString(userWordParam), new LexiconListener() {
			@Override
			public void onLexiconUpdated(String s, SpeechError speechError) {
				if(speechError != null){
					BLLog.e("update userword err", speechError.toString());
				}else{
					BLLog.e("update userword","success");
				}
			}
		});
	}

	/**
	 * Recognizer readiness decides the first step: on success the lexicon is uploaded and
	 * listening starts at once, on failure an error row with the code is shown and spoken.
	 */
	private InitListener mInitListener = new InitListener(){

		@Override
		public void onInit(int code) {
			BLLog.d("VoiceControlActivity","SpeechRecognizer init() code = " + code);

			if(code == ErrorCode.SUCCESS){
				updateLoadUserPord();
				startRecognize();
			}else{
				endRecognize(false, getString(R.string.str_common_error_code, code), code);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Stops recognition and speech, the close timer and the loading loop, removing the
		// listener before cancelling so no new slide starts, then releases the beep player.
		super.onDestroy();
		if(mIat != null){
			mIat.cancel();
			mIat.destroy();
		}

		if( null != mTts ){
			mTts.stopSpeaking();
			mTts.destroy();
		}

		stopAutoCloseTimer();

		ViewPropertyAnimator.animate(mLoadingView).setListener(null).cancel();

		if(mMediaPlayer != null){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * At most one timer exists; startAutoCloseTimer does nothing while one is set, so a restart
	 * needs stopAutoCloseTimer first.
	 */
	private Timer mAutoTimer;

	private void startAutoCloseTimer(){
		if(mAutoTimer == null){
			mAutoTimer = new Timer();
			// Fires once, 30 x 1000 = 30000 ms later, on the Timer's own thread and calls finish.
			mAutoTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					finish();
				}
			}, 30 * 1000);
		}
	}

	private void stopAutoCloseTimer(){
		if(mAutoTimer != null){
			// Cancelling and clearing the field lets the next startAutoCloseTimer create a fresh
			// timer.
			mAutoTimer.cancel();
			mAutoTimer = null;
		}
	}
	
}
