/*
 * Keeps the signed-in account and its brand details in the private preferences file
 * eControlUserInfoFile and mirrors them in fields. The constructor loads the stored values once.
 * login writes the account fields in one commit and fills the cache, and the individual setters
 * write through to the store and update the cache. loginOut deletes the start page and logo files,
 * clears the store and the cache, and resets the gesture password in the settings store. Getters
 * read only the fields, and every brand getter turns null into an empty string.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import cn.com.broadlink.account.result.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

import java.io.File;

public class BLUserInfoUint {

    private static final String USER_ID = "user_id";

    private static final String USER_NAME = "user_name";
    
    private static final String USER_NICKNAME = "user_nickname";
    
    private static final String USER_ICON = "user_icon";

    private static final String USER_PASSWORD = "user_password";

    private static final String USER_PWD = "user_pwd";

    private static final String USER_SEX = "user_sex";

    private static final String USER_BIRTH = "user_birth";

    private static final String PHONE_CODE = "phone_code";
    
    private static final String USER_SESSION = "session";
    
    private static final String BRAND_ID = "brand_id";
    
    private static final String BRAND_NAME = "brand_name";
    
    private static final String BRAND_COMPANY = "brand_company";
    
    private static final String BRAND_LOGO = "brand_logo";
    
    private static final String START_PAGE = "start_page";
    
    private static final String BRAND_WEBSITE = "brand_website";
    
    private static final String BRAND_ADDR = "brand_addr";
    
    private static final String BRAND_TEL = "brand_tel";
    
    private static final String BRAND_VERSION = "brand_version";
    
    private SharedPreferences mUserInfoPreferences;
    
    private String            userId;
    
    private String            userName;
    
    private String            userPassword;
    
    private String            userNickName;
    
    private String            userIcon;
    
    private String            sex;
    
    private String            birthday;
    
    private String            session;
    
    private String            brandId;
    
    private String            brandName;
    
    private String            brandCompany;
    
    private String            brandLogo;
    
    private String            startPage;
    
    private String            brandWebsite;
    
    private String            brandAddr;
    
    private String            brandTel;
    
    private String            brandVersion;
    
    /**
     * -1 when nothing is stored or after logout, otherwise the value given to login or setPwdflag;
     * modifyPwdFlag sets 1 or 0.
     */
    private int              pwdflag;
    
    private String              countryCode;

    /**
     * Loads most fields from storage. sex, birthday and countryCode are not read here, so a fresh
     * instance reports them as empty, or as the +86 default, until login or their setters run.
     */
    public BLUserInfoUint(Context context) {
        mUserInfoPreferences = context.getSharedPreferences("eControlUserInfoFile", Context.MODE_PRIVATE);
        userId = mUserInfoPreferences.getString(USER_ID, null);
        userName = mUserInfoPreferences.getString(USER_NAME, null);
        userPassword = mUserInfoPreferences.getString(USER_PASSWORD, null);
        userNickName = mUserInfoPreferences.getString(USER_NICKNAME, null);
        userIcon = mUserInfoPreferences.getString(USER_ICON, null);
        session = mUserInfoPreferences.getString(USER_SESSION, null);
        brandId = mUserInfoPreferences.getString(BRAND_ID, null);
        brandName = mUserInfoPreferences.getString(BRAND_NAME, null);
        brandCompany = mUserInfoPreferences.getString(BRAND_COMPANY, null);
        brandLogo = mUserInfoPreferences.getString(BRAND_LOGO, null);
        startPage = mUserInfoPreferences.getString(START_PAGE, null);
        brandWebsite = mUserInfoPreferences.getString(BRAND_WEBSITE, null);
        brandAddr = mUserInfoPreferences.getString(BRAND_ADDR, null);
        brandTel = mUserInfoPreferences.getString(BRAND_TEL, null);
        brandVersion = mUserInfoPreferences.getString(BRAND_VERSION, null);
        // -1 when no flag is stored, which isPwdSetted treats as no password.
        pwdflag = mUserInfoPreferences.getInt(USER_PWD, -1);
    }

    /**
     * Commits nickname and icon together, then mirrors both in the cache.
     */
    public void updateUserInfo(String nickName, String icon){
        Editor editor = mUserInfoPreferences.edit();
        editor.putString(USER_NICKNAME, nickName);
        editor.putString(USER_ICON, icon);
        editor.commit();
        userNickName = nickName;
        userIcon = icon;
    }
    
    /**
     * Delegates with a null country code, so getCountryCode then falls back to +86.
     */
    public void login(String userId, String userName, String userPassword, String userNickName, String userIcon, String sex, String birthday, String session, int pwdflag){
        login(userId, userName, userPassword, userNickName, userIcon, sex, birthday, session, pwdflag, null);
    }
    /**
     * Commits the account fields, then mirrors them in memory. The stored password entry is
     * written as null while the userPassword field keeps the passed value, so the password exists
     * only in this instance. Brand fields are left untouched.
     */
    public void login(String userId, String userName, String userPassword, String userNickName, String userIcon, String sex, String birthday, String session, int pwdflag, String coountryCode){
        Editor editor = mUserInfoPreferences.edit();
        editor.putString(USER_ID, userId);
        editor.putString(USER_NAME, userName);
        editor.putString(USER_PASSWORD, null);
        editor.putString(USER_NICKNAME, userNickName);
        editor.putString(USER_ICON, userIcon);
        editor.putString(USER_SEX, sex);
        editor.putString(USER_BIRTH, birthday);
        editor.putString(USER_SESSION, session);
        editor.putInt(USER_PWD, pwdflag);
        editor.putString(PHONE_CODE, coountryCode);
        editor.commit();
        
        this.userId = userId;
        this.userName = userName;
        this.userPassword = userPassword;
        this.userNickName = userNickName;
        this.userIcon = userIcon;
        this.sex = sex;
        this.birthday = birthday;
        this.session = session;
        this.pwdflag = pwdflag;
        this.countryCode = coountryCode;
    }

    public void loginOut() {

        // Deletes the start page and brand logo files whose paths come from the shared user info,
        // before those paths are cleared below.
        String filePath =  AppContents.getUserInfo().getStartPage();
        File file = new File(filePath);
        if(file.exists()){
           file.delete();
        }


        filePath = AppContents.getUserInfo().getBrandLogo();
        file = new File(filePath);
        if(file.exists()){
            file.delete();
        }

    	// Clears all account and brand keys in one commit. USER_NAME is not cleared, so
    	// getUserName keeps returning the last name.
    	Editor editor = mUserInfoPreferences.edit();

        editor.putString(USER_ID, null);
        editor.putString(USER_PASSWORD, null);
        editor.putString(USER_NICKNAME, null);
        editor.putString(USER_ICON, null);
        editor.putString(USER_SEX, null);
        editor.putString(USER_BIRTH, null);
        editor.putString(USER_SESSION, null);
        editor.putInt(USER_PWD, -1);
        editor.putString(PHONE_CODE, null);
        editor.putString(BRAND_ID, null);
        editor.putString(BRAND_NAME, null);
        editor.putString(BRAND_COMPANY, null);
        editor.putString(BRAND_LOGO, null);
        editor.putString(START_PAGE, null);
        editor.putString(BRAND_WEBSITE, null);
        editor.putString(BRAND_ADDR, null);
        editor.putString(BRAND_TEL, null);
        editor.putString(BRAND_VERSION, null);
        editor.commit();
        
        userId = null;
        userPassword = null;
        userNickName = null;
        userIcon = null;
        sex = null;
        birthday = null;
        session = null;
        pwdflag = -1;
        countryCode = null;
        brandId = null;
        brandName = null;
        brandCompany = null;
        brandLogo = null;
        startPage = null;
        brandWebsite = null;
        brandAddr = null;
        brandTel = null;
        brandVersion = null;
        // Also clears the gesture password held in the settings store, so a later account does not
        // inherit it.
        AppContents.getSettingInfo().setGesturePassword(null);
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public String getUserIconPath() {
        return userIcon;
    }
    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
        Editor editor = mUserInfoPreferences.edit();
        editor.putString(USER_NICKNAME, userNickName);
        editor.commit();
    }
    
    public void setUserIconPath(String userIcon) {
        this.userIcon = userIcon;
        Editor editor = mUserInfoPreferences.edit();
        editor.putString(USER_ICON, userIcon);
        editor.commit();
    }
    
    public void setSex(String sex) {
        this.sex = sex;
        Editor editor = mUserInfoPreferences.edit();
        editor.putString(USER_SEX, sex);
        editor.commit();
    }
    
    public String getSex() {
        // Null is returned as an empty string.
        return sex == null ? "" : sex;
    }
    
    public void setBirthday(String birthday) {
        this.birthday = birthday;
        Editor editor = mUserInfoPreferences.edit();
        editor.putString(USER_BIRTH, birthday);
        editor.commit();
    }
    
    public String getBirthday() {
        // Null, or any value beginning with 0000, yields an empty string; every other value is
        // returned unchanged.
        return birthday == null ? "" : birthday.startsWith("0000") ? "" : birthday;
    }

    public String getSession() {
        return session;
    }
    
    /**
     * Writes through to storage and the cache; isPwdSetted and getPWDFlag read the cached value.
     */
    public void setPwdflag(int pwdflag) {
        this.pwdflag = pwdflag;
        Editor editor = mUserInfoPreferences.edit();
        editor.putInt(USER_PWD, pwdflag);
        editor.commit();
    }
    
    /**
     * Maps the account's contact details to the flag. No email and no phone gives 1, which
     * isPwdSetted reports as not set, and either one present gives 0. A null result leaves the
     * flag unchanged.
     */
    public void modifyPwdFlag(BLGetUserPhoneAndEmailResult info){
        if (info != null) {
            if (TextUtils.isEmpty(info.getEmail()) && TextUtils.isEmpty(info.getPhone())) {
                setPwdflag(1);
            } else {
                setPwdflag(0);
            }
        }
    }
    
    public int getPWDFlag() {
        return pwdflag;
    }
    
    /**
     * Any value other than -1 and 1 counts as set. For example, 0 returns true, while the
     * logged-out value -1 returns false.
     */
    public boolean isPwdSetted(){
        if (this.pwdflag == -1 || this.pwdflag == 1) {
            return false;
        } else {
            return true;
        }
    }
    
    public String getCountryCode() {
        // +86 is the fallback whenever no code has been set on this instance.
        return countryCode == null ? "+86" : countryCode;
    }
    
    public void setCountryCode(String countryCode){
        this.countryCode = countryCode;
        Editor editor = mUserInfoPreferences.edit();
        editor.putString(PHONE_CODE, countryCode);
        editor.commit();
    }

    
    /**
     * Updates seven brand fields, then commits all nine brand keys. The logo and start page keys
     * are rewritten from their cached values, which setBrandLogo and setStartPage maintain
     * separately.
     */
    public void setBrandInfo(String brandId, String brandName, String brandCompany, String brandWebsite, String brandAddr, String brandTel, String brandVersion){
        this.brandId = brandId;
        this.brandName = brandName;
        this.brandCompany = brandCompany;
        this.brandWebsite = brandWebsite;
        this.brandAddr = brandAddr;
        this.brandTel = brandTel;
        this.brandVersion = brandVersion;
        
        Editor editor = mUserInfoPreferences.edit();
        editor.putString(BRAND_ID, brandId);
        editor.putString(BRAND_NAME, brandName);
        editor.putString(BRAND_COMPANY, brandCompany);
        editor.putString(BRAND_LOGO, brandLogo);
        editor.putString(START_PAGE, startPage);
        editor.putString(BRAND_WEBSITE, brandWebsite);
        editor.putString(BRAND_ADDR, brandAddr);
        editor.putString(BRAND_TEL, brandTel);
        editor.putString(BRAND_VERSION, brandVersion);
        editor.commit();
    }
    
    public void setBrandLogo(String brandLogo){
        this.brandLogo = brandLogo;
        Editor editor = mUserInfoPreferences.edit();
        editor.putString(BRAND_LOGO, brandLogo);
        editor.commit();
    }
    
    public void setStartPage(String startPage){
        this.startPage = startPage;
        Editor editor = mUserInfoPreferences.edit();
        editor.putString(START_PAGE, startPage);
        editor.commit();
    }
    
    /**
     * Each brand getter returns an empty string in place of null.
     */
    public String getBrandId() {
        return brandId == null ? "" : brandId;
    }
    
    public String getBrandName() {
        return brandName == null ? "" : brandName;
    }
    
    public String getBrandCompany() {
        return brandCompany == null ? "" : brandCompany;
    }
    
    public String getBrandLogo() {
        return brandLogo == null ? "" : brandLogo;
    }
    
    public String getStartPage() {
        return startPage == null ? "" : startPage;
    }
    
    public String getBrandWebsite() {
        return brandWebsite == null ? "" : brandWebsite;
    }
    
    public String getBrandAddr() {
        return brandAddr == null ? "" : brandAddr;
    }
    
    public String getBrandTel() {
        return brandTel == null ? "" : brandTel;
    }
    
    public String getBrandVersion() {
        return brandVersion == null ? "" : brandVersion;
    }
    
    /**
     * False for a null family. Otherwise the family's admin id is compared with the cached user
     * id, so after logout the result is false.
     */
    public boolean isFamilyAdmin(BLFamilyInfo familyInfo){
        return familyInfo != null && familyInfo.getAdminId().equals(userId);
    }
    
}
