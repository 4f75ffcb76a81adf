/*
 * Persists app-wide settings in the private preferences file eControlConfigFile, one key per
 * value, with some keys built by appending a user id, device id, account or family id to a fixed
 * prefix. The constructor caches three values: the vibrate flag, the HIK login flag and the city.
 * Their setters update both the cached field and the store, while every other getter reads the
 * store directly. Each write goes through its own Editor and a synchronous commit. Missing keys
 * fall back to a default chosen per getter.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.http.data.UserPeakTimeInfo;

import com.alibaba.fastjson.JSON;

public class BLSettingUitls {
	private static final String INIT_STBLIST_INDEX = "INIT_STBLIST_INDEX";
	private static final String GESTURE_PASSWORD = "GESTURE_PASSWORD";
	private static final String USER_PEAK_TIME = "USER_PEAK_TIME";
	private static final String RM_VIBRATE = "RM_VIBRATE";
	private static final String RM_GUIDE = "RM_GUIDE";
	public static final String GUIDE_CONFIG = "GUIDE_CONFIG";
	public static final String GUIDE_FAMILY_CREATE = "GUIDE_FAMILY_CREATE";
	public static final String GUIDE_CONFIG_SP = "GUIDE_CONFIG_SP";
	public static final String GUIDE_CONFIG_COMMON = "GUIDE_CONFIG_COMMON";
	public static final String GUIDE_ADD_CLASS_MORE = "GUIDE_ADD_CLASS_MORE";
	private static final String MS1_FW_VERSION = "MS1_FW_VERSION";
	private static final String HIK_LOGIN = "HIK_LOGIN";
	private static final String HIK_LOGIN_TIME = "HIK_LOGIN_TIME";
	private static final String HIK_TOKEN = "HIK_TOKEN";
	private static final String HIK_TOKEN_EXPIRE = "HIK_TOKEN_EXPIRE";
	private static final String CITY = "city";
	private static final String HIK_VERIFY_CODE = "HIK_VERIFY_CODE";
    private static final String LAST_VERSION_CODE = "LAST_VERSION_CODE";
    private static final String SHOW_KILL_HINT = "SHOW_KILL_HINT";
	
    private static final String AUTO_CHECK_APP_VERSION = "AUTO_CHECK_APP_VERSION";
    private static final String SHOW_GUIDE_PAGE = "SHOW_GUIDE_PAGE";
    private static final String AD_INFO = "AD_INFO";
    
    /**
     * Backs every getter and setter here; fixed keys and composed keys share this one file.
     */
    private SharedPreferences mConfigPreferences;
	/**
	 * Loaded once in the constructor and refreshed only by this instance's own setters, so writes
	 * made through another instance are not seen here.
	 */
	private boolean rmIsVibrate;
	private boolean hikIsLogin;
	private String city;
	
	public BLSettingUitls(Context context) {
		mConfigPreferences = context.getSharedPreferences("eControlConfigFile", Context.MODE_PRIVATE);
		// Vibration defaults to on and the HIK login flag to off when nothing is stored yet.
		rmIsVibrate = mConfigPreferences.getBoolean(RM_VIBRATE, true);
		hikIsLogin = mConfigPreferences.getBoolean(HIK_LOGIN, false);
		// A fixed default city is returned until setCity stores one.
		city = mConfigPreferences.getString(CITY, "杭州");
	}
	
	public boolean setInitStbListIndex(boolean b){
		Editor editor = mConfigPreferences.edit();
		editor.putBoolean(INIT_STBLIST_INDEX, b);
		// commit writes synchronously, and its success flag is passed back to the caller.
		return editor.commit();
	}
	
	synchronized public boolean isInitStbListIndex(){
		return mConfigPreferences.getBoolean(INIT_STBLIST_INDEX, true);
	}
	
	/**
	 * The caller's type string is itself the key, so this returns the family id that
	 * setShowFamilyId last paired with it, or null.
	 */
	public String getShowFamilyId(String type){
		return mConfigPreferences.getString(type, null);
	}
	
	
	/**
	 * Second step of the lookup: the family id returned by getShowFamilyId is the key for its room
	 * id.
	 */
	public String getShowRoomId(String familyId){
		return mConfigPreferences.getString(familyId, null);
	}
	
	/**
	 * Stores two links in one commit. With type "a", family "f1" and room "r1" it stores a->f1 and
	 * f1->r1, so getShowFamilyId("a") followed by getShowRoomId("f1") gives r1. An empty type or
	 * family id writes nothing and returns false, and a null roomId removes the room entry.
	 */
	public boolean setShowFamilyId(String type, String familyId, String roomId){
		if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(familyId)){
			Editor editor = mConfigPreferences.edit();
			editor.putString(type, familyId);
			editor.putString(familyId, roomId);
			return editor.commit();
		}
		return false;
	}
	
	public String getGesturePassword(){
		return mConfigPreferences.getString(GESTURE_PASSWORD, null);
	}
	
	public boolean setGesturePassword(String pass){
		Editor editor = mConfigPreferences.edit();
		editor.putString(GESTURE_PASSWORD, pass);
		return editor.commit();
	}
	
	public void setPeakTimeInfo(UserPeakTimeInfo info) {
		if(info != null){
			Editor editor = mConfigPreferences.edit();
			// The key is suffixed with the current user id, so each account keeps its own entry,
			// stored as fastjson text.
			editor.putString(USER_PEAK_TIME + AppContents.getUserInfo().getUserId(), JSON.toJSONString(info));
			editor.commit();
		}
	}
	
	public UserPeakTimeInfo getPeakTimeInfo() {
		String  jsonStr = mConfigPreferences.getString(USER_PEAK_TIME + AppContents.getUserInfo().getUserId(), null);
		// Missing or empty text yields a fresh default object instead of null.
		if(!TextUtils.isEmpty(jsonStr)){
			return JSON.parseObject(jsonStr, UserPeakTimeInfo.class);
		}else{			
			return new UserPeakTimeInfo();
		}
	}
	
	public String getIemi(){
		// Stored under the fixed key emptyDevId and null until putIemi writes it.
		return mConfigPreferences.getString("emptyDevId", null);
	}
	
	public void putIemi(String iemi){
		Editor editor = mConfigPreferences.edit();
		editor.putString("emptyDevId", iemi);
		editor.commit();
	}
	
	
	public boolean rmIsVibrate() {
		return rmIsVibrate;
	}

	/**
	 * Keeps the field read by rmIsVibrate and the stored value in step.
	 */
	public void setRmVibrate(boolean rmIsVibrate) {
		this.rmIsVibrate = rmIsVibrate;
		Editor editor = mConfigPreferences.edit();
		editor.putBoolean(RM_VIBRATE, rmIsVibrate);
		editor.commit();
	}

	public boolean hikLogin() {
		return hikIsLogin;
	}
	
	public void setHikLogin(boolean login) {
		hikIsLogin = login;
		Editor editor = mConfigPreferences.edit();
		editor.putBoolean(HIK_LOGIN, login);
		editor.commit();
	}
	
	/**
	 * 0 means no login time has been stored.
	 */
	public long hikLoginTime() {
		return mConfigPreferences.getLong(HIK_LOGIN_TIME, 0);
	}
	
	public void setHikLoginTime(long time) {
		Editor editor = mConfigPreferences.edit();
		editor.putLong(HIK_LOGIN_TIME, time);
		editor.commit();
	}
	
	public void setHikTokenExpire(long time) {
		Editor editor = mConfigPreferences.edit();
		editor.putLong(HIK_TOKEN_EXPIRE, time);
		editor.commit();
	}
	
	public long hikTokenExpire() {
		return mConfigPreferences.getLong(HIK_TOKEN_EXPIRE, 0);
	}
	
	public void setHikToken(String token){
		Editor editor = mConfigPreferences.edit();
		editor.putString(HIK_TOKEN, token);
		editor.commit();
	}
	
	public String hikToken(){
		return mConfigPreferences.getString(HIK_TOKEN, null);
	}
	
	/**
	 * Per-device key: device "d1" reads MS1_FW_VERSIONd1, and a device with no stored version
	 * gives 0.
	 */
	public int ms1FwVersion(String deviceId){
		return mConfigPreferences.getInt(MS1_FW_VERSION + deviceId, 0);
	}
	
	public void setMs1FwVersion(String deviceId, int version){
		Editor editor = mConfigPreferences.edit();
		editor.putInt(MS1_FW_VERSION + deviceId, version);
		editor.commit();
	}
	
	
	/**
	 * True while the guide named by tag has not been closed. A null or empty tag always gives
	 * true, because commonGuideClose never records one.
	 */
	public boolean commonGuide(String tag) {
		
		if(tag == null || tag.equals("")){
			return true;
		}
		return mConfigPreferences.getBoolean(tag, true);
	}
	
	/**
	 * Stores false under the tag itself, so later commonGuide calls with the same tag return
	 * false.
	 */
	public void commonGuideClose(String tag){
		if(tag == null || tag.equals("")){
			return;
		}
		
		Editor editor = mConfigPreferences.edit();
		editor.putBoolean(tag, false);
		editor.commit();
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
		Editor editor = mConfigPreferences.edit();
		editor.putString(CITY, city);
		editor.commit();
	}
	
	/**
	 * The key is HIK_VERIFY_CODE plus the account, so each account keeps its own code; null when
	 * none is stored.
	 */
	public String getHikVerifyCode(String account){
		return mConfigPreferences.getString(HIK_VERIFY_CODE + account, null);
	}
	
	public void setHikVerifyCode(String account, String code){
		Editor editor = mConfigPreferences.edit();
		editor.putString(HIK_VERIFY_CODE + account, code);
		editor.commit();
    }			

	public int getLastVersionCode(){
		return mConfigPreferences.getInt(LAST_VERSION_CODE, 0);
	}
	public void setLastVersionCode(int versionCode){
		Editor editor = mConfigPreferences.edit();
		editor.putInt(LAST_VERSION_CODE, versionCode);
		editor.commit();
	}

	/**
	 * Reads the SHOW_KILL_HINT key, which stays true until a value is stored.
	 */
	public boolean getShowSkillHint(){
		return mConfigPreferences.getBoolean(SHOW_KILL_HINT, true);
	}
	public void setShowSkillHint(boolean value){
		Editor editor = mConfigPreferences.edit();
		editor.putBoolean(SHOW_KILL_HINT, value);
		editor.commit();
	}

	/**
	 * Whether the control centre stays in landscape (locked) rather than turning with the phone.
	 */
	public boolean ctrlCentreIsLandscape(){
		return mConfigPreferences.getBoolean("CTRL_CENTRE_LANDSCAPE", false);
	}

	/**
	 * Setter overload that writes the same literal key as the getter, so the two strings must stay
	 * identical.
	 */
	public void ctrlCentreIsLandscape(boolean value){
		Editor editor = mConfigPreferences.edit();
		editor.putBoolean("CTRL_CENTRE_LANDSCAPE", value);
		editor.commit();
	}

}
