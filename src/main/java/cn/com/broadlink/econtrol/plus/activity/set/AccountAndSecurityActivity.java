/*
 * Shows and edits the signed-in user's profile and security settings: avatar, nickname, gender,
 * birthday, phone, email, password, gesture password, third-party accounts and logout. onCreate
 * binds views and click listeners once; each onResume starts a GetUserNameTask, at most one at a
 * time, and redraws through initView, which reads stored user info from AppContents plus the last
 * fetched phone and email result. Gender and birthday edits go through UpdateSexAndBirthdayTask.
 * Avatar changes go camera or gallery, then CropActivity, then UpdateUserIconTask. Each task
 * writes back to AppContents and calls initView on success. The fetched result in
 * mGetUserNameResult gates the phone, email and password taps, and mCurYear, mCurMon and mCurDay
 * seed the birthday picker.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.account.result.BLModifyUserIconResult;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.CropActivity;
import cn.com.broadlink.econtrol.plus.activity.GesturePasswordSetActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.SettingThirdPlatformActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountEmailShowActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountForgotPasswordResetActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountPasswordChangeActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountPhoneShowActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountUserInfoEditNickActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.mvp.itfs.BasePushListener;
import cn.com.broadlink.econtrol.plus.push.BLPushServiceManager;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDatePickerAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

/**
 * Screen for the user's account fields; every edit ends by refreshing AppContents and calling
 * initView so the rows match the stored state.
 */
public class AccountAndSecurityActivity extends TitleActivity {

    /**
     * NONE is compared with resultCode, not a request code; 0 is the value of
     * Activity.RESULT_CANCELED, so any cancelled child screen is ignored in onActivityResult.
     */
    private final static int     NONE        = 0;
    /**
     * Request codes for camera capture, gallery pick and crop; the gesture screen uses the literal
     * 5, which differs from all three.
     */
    private final static int     PHOTOHRAPH  = 1;
    private static final int     PHOTOZOOM = 2;
    private static final int     PHOTO_CODE = 3;
    
    private BLImageLoaderUtils mBlImageLoaderUtils;
    
    private RelativeLayout  mNickLayout;
    private RelativeLayout  mGenderLayout;
    private RelativeLayout  mBirthdayLayout;
    private LinearLayout    mSetUserLayout;
    private LinearLayout    mAccountLayout;
    
    private RelativeLayout  mPhoneLayout;
    private RelativeLayout  mEmailLayout;
    private RelativeLayout  mPWLayout;
    private RelativeLayout  mGestureLayout;
    private LinearLayout    mModifyGestureLayout;
    private LinearLayout    mThirdPlatformContent;  
    
    private TextView        mPhoneNumView;
    private TextView        mEmailView;
    private TextView        mPWView;
    private TextView mGestureView;

    private TextView mUserNickName;
    private ImageView mUserIconView;
    private TextView mUserGender;
    private TextView mUserBrithday;
    private Button  mLoginOutButton;

    /**
     * True while a GetUserNameTask is running; onResume checks it so repeated resumes start at
     * most one fetch at a time, and the task clears it when it finishes.
     */
    private boolean                        mGetingUserName;
    /**
     * Last phone and email result, null until the first fetch completes; click handlers and
     * initView use it only when its error is 0.
     */
    private BLGetUserPhoneAndEmailResult   mGetUserNameResult;
    
    /**
     * Birthday parts passed to the date picker; they stay 0 until parseBirthdayStr fills them from
     * the stored birthday or a default on the first onResume.
     */
    private int                            mCurYear;
    private int                            mCurMon;
    private int                            mCurDay;
    
    /**
     * Gender labels; the index the user picks is sent to UpdateSexAndBirthdayTask, where index 0
     * maps to male and any other to female.
     */
    private String[] mGenderArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_and_security_layout);
        setTitle(R.string.str_settings_account_and_security);
        setBackWhiteVisible();
        
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        // Views must be found before setListener attaches handlers to them.
        findView();
        setListener();
        init();
    }
    
    private void findView(){
        mSetUserLayout = (LinearLayout) findViewById(R.id.set_user_layout);
        mAccountLayout = (LinearLayout) findViewById(R.id.account_info_layout);
        mNickLayout = (RelativeLayout) findViewById(R.id.nick_layout);
        mGenderLayout = (RelativeLayout) findViewById(R.id.gender_layout);
        mBirthdayLayout = (RelativeLayout) findViewById(R.id.birthday_layout);
        mUserIconView = (ImageView) findViewById(R.id.user_icon_view);
        mUserNickName = (TextView) findViewById(R.id.user_nick_view);
        mUserGender = (TextView) findViewById(R.id.user_gender_view);
        mUserBrithday = (TextView) findViewById(R.id.user_birthday_view);
        mPhoneLayout = (RelativeLayout) findViewById(R.id.phone_num_layout);
        mPhoneNumView = (TextView) findViewById(R.id.phone_num_tv);
        mEmailLayout = (RelativeLayout) findViewById(R.id.email_address_layout);
        mEmailView = (TextView) findViewById(R.id.email_address_tv);
        mPWLayout = (RelativeLayout) findViewById(R.id.pw_layout);
        mPWView = (TextView) findViewById(R.id.pw_flag);
        mGestureLayout = (RelativeLayout) findViewById(R.id.gesture_layout);
        mGestureView = (TextView) findViewById(R.id.gesture_flag);
        mModifyGestureLayout = (LinearLayout) findViewById(R.id.modify_gesture_password);
        mThirdPlatformContent = (LinearLayout) findViewById(R.id.third_platform_content);
        mLoginOutButton = (Button) findViewById(R.id.btn_loginout);
    }
    
    private void init(){
        // The date fields are still 0 here because parseBirthdayStr has not run yet; initView
        // overwrites this text during onResume.
        mUserBrithday.setText(getString(R.string.str_common_date2, mCurYear, mCurMon, mCurDay));
        mGenderArray = getResources().getStringArray(R.array.gender_array);
    }
    
    private void setListener(){
        mSetUserLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                selectIcon();
                
            }
        });
        
        mNickLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AccountAndSecurityActivity.this, AccountUserInfoEditNickActivity.class);
                startActivity(intent);
            }
        });
        
        mGenderLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLListAlert.showAlert(AccountAndSecurityActivity.this, getString(R.string.str_account_select_gender), mGenderArray,
                    new BLListAlert.OnItemClickLister() {
                        
                        @Override
                        public void onClick(int postion) {
                            // Only the sex argument is given; the null birthday tells the task to
                            // keep the stored birthday.
                            new UpdateSexAndBirthdayTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, String.valueOf(postion), null);
                        }
                    });
            }
        });
        
        mBirthdayLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLDatePickerAlert.showAlert(AccountAndSecurityActivity.this, getString(R.string.str_account_select_date), true, mCurYear, mCurMon, mCurDay,
                    new BLDatePickerAlert.OnSelectListener() {
                        
                        @Override
                        public void onSure(int year, int month, int day) {
                            // Only the birthday is given and the null sex keeps the stored one;
                            // for example 1991, 3, 7 is sent as 1991-03-07.
                            new UpdateSexAndBirthdayTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, null, getBirthdayStr(year, month, day));
                        }
                    });
                
            }
        });
        
        mPhoneLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Phone details open only after a successful fetch; before that, or after an error
                // result, the tap does nothing.
                if(mGetUserNameResult==null||mGetUserNameResult.getError()!=0){
                    return;
                }
                
                Intent intent = new Intent();
                intent.putExtra("INTENT_PHONE", mGetUserNameResult.getPhone());
                intent.setClass(AccountAndSecurityActivity.this,AccountPhoneShowActivity.class);
                startActivity(intent);
            }
        });
        
        mEmailLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if(mGetUserNameResult==null||mGetUserNameResult.getError()!=0){
                    return;
                }
                
                Intent intent = new Intent();
                intent.putExtra("INTENT_EMAIL", mGetUserNameResult.getEmail());
                intent.setClass(AccountAndSecurityActivity.this,AccountEmailShowActivity.class);
                startActivity(intent);
                
            }
        });
        
        mPWLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // A fetched result with no phone number opens the change-password screen directly.
                if(mGetUserNameResult!=null && (mGetUserNameResult.getPhone()==null||mGetUserNameResult.getPhone().equals(""))){
                    Intent intent = new Intent();
                    intent.setClass(AccountAndSecurityActivity.this,AccountPasswordChangeActivity.class);
                    startActivity(intent);
                }else if(!AppContents.getUserInfo().isPwdSetted()){
                    if(mGetUserNameResult==null){
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_PHONE", mGetUserNameResult.getPhone());
                    intent.setClass(AccountAndSecurityActivity.this,AccountForgotPasswordResetActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent();
                    intent.setClass(AccountAndSecurityActivity.this,AccountPasswordChangeActivity.class);
                    startActivity(intent);
                }
            }
        });

        mGestureLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AccountAndSecurityActivity.this, GesturePasswordSetActivity.class);
                // With a gesture password already stored, these two extras change what the gesture
                // screen is asked to do; with none stored it opens with no extras.
                if (!TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
                    intent.putExtra("INTENT_CODE", true);
                    intent.putExtra("INTENT_TYPE", false);
                }
                // Request 5 is handled in onActivityResult, which clears the stored gesture
                // password on RESULT_OK.
                startActivityForResult(intent, 5);
            }
        });

        mModifyGestureLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_TYPE", false);
                intent.setClass(AccountAndSecurityActivity.this, GesturePasswordSetActivity.class);
                startActivity(intent);
            }
        });

        mLoginOutButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAlert.showDilog(AccountAndSecurityActivity.this, R.string.str_common_hint, R.string.str_common_confirm_to_quit, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // Both callbacks call doLogout, so the local logout goes ahead whether the
                        // push-service logout succeeds or fails.
                        BLPushServiceManager.getInstance(AccountAndSecurityActivity.this).logoutUser(new BasePushListener() {
                            @Override
                            public void onSucc(BLBaseResult result) {
                                doLogout();
                            }

                            @Override
                            public void onFail(String message) {
                                doLogout();
                            }

                            private void doLogout(){
                                // Every tracked activity except instances of this class is
                                // finished first; this one stays alive to start
                                // AccountMainActivity and finishes itself last.
                                for (Activity activity : mApplication.mActivityList) {
                                    if(activity instanceof AccountAndSecurityActivity){
                                        continue;
                                    }else{
                                        activity.finish();
                                    }
                                }
                                // Device data and user info are cleared before the login screen
                                // opens.
                                mApplication.mBLDeviceManager.clearUserDevDate();
                                AppContents.getUserInfo().loginOut();
                                Intent intent = new Intent();
                                intent.setClass(AccountAndSecurityActivity.this, AccountMainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });


                    }
                });
            }
        });

        mThirdPlatformContent.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // A statistics click event is recorded before the third-party screen opens.
                BLAppStatsticUtils.setEventOnClick("third_platform");
                Intent intent = new Intent();
                intent.setClass(AccountAndSecurityActivity.this,SettingThirdPlatformActivity.class);
                startActivity(intent);
            }
        });
    }
    
    /**
     * Zero-pads each part by prefixing zeros and keeping only the last 4 or 2 characters; for
     * example 1991, 3, 7 gives "00001991", "003", "007" and returns 1991-03-07. Longer values keep
     * only their last digits.
     */
    private String getBirthdayStr(int mYear, int mMonth, int mDay) {
        String year =     "0000" + String.valueOf(mYear);
        String month = "00" + String.valueOf(mMonth);
        String day =     "00" + String.valueOf(mDay);


        int yearLen = year.length();
        int monthLen = month.length();
        int dayLen = day.length();

        year = year.substring(yearLen - 4, yearLen);
        month = month.substring(monthLen - 2, monthLen);
        day = day.substring(dayLen - 2, dayLen);

        return year + "-" + month + "-" + day;
    }
    
    private void selectIcon(){
        // Position 0 is the take-photo option and 1 the gallery, matching the array order.
        BLListAlert.showAlert(this, null, new String[]{getString(R.string.str_common_take_photo),getString(R.string.str_common_choose_from_photos)}, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int postion) {
                switch (postion) {
                case 0:
                    initCamera();
                    break;
                case 1:
                    startToImage();
                    break;
                default:
                    break;
                }
            }
        });
    }

     private  void initCamera(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE,null);
        // The camera app writes the full picture to temp.png in the cache directory through this
        // content URI; FileProvider requires the authority to match a declared provider, and
        // onActivityResult later reads the same path.
        Uri uri = FileProvider.getUriForFile(this, "cn.com.broadlink.econtrol.plus.fileprovider", new File(BLStorageUtils.CACHE_PATH, "temp.png"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
        startActivityForResult(intent,PHOTOHRAPH);


    }
     
    private void startToImage(){
       Intent intent = new Intent(Intent.ACTION_PICK);
       // The picked image's content URI comes back as the result Intent's data.
       intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
       startActivityForResult(intent, PHOTOZOOM);
    }
   
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, gallery, crop or gesture screen stops here, before
        // super.onActivityResult is called.
        if (resultCode == NONE){
            return;
        }

        // 拍照
        if (requestCode == PHOTOHRAPH) {
            // Handled before the null data check because the picture went to temp.png through
            // EXTRA_OUTPUT, and camera apps commonly return no data Intent in that case.
            startPhotoZoom(null, BLStorageUtils.CACHE_PATH + File.separator + "temp.png");
        }

        // The gesture screen reporting RESULT_OK on request 5 clears the stored gesture password,
        // and the rows are redrawn at once.
        if(requestCode == 5 && resultCode == RESULT_OK){
            AppContents.getSettingInfo().setGesturePassword(null);
            initView();
        }

        // The gallery and crop results below both need the Intent.
        if (data == null)
            return;

        // 读取相册缩放图片
        if (requestCode == PHOTOZOOM) {
            startPhotoZoom(data.getData(), null);
        }
        // 处理结果
        if (requestCode == PHOTO_CODE) {
            if(resultCode == RESULT_OK){
                // CropActivity returns the cropped file's path in the data extra; the bitmap is
                // scaled to 160 by 160, shown as a circle, and then saved.
                Bitmap photoBitmap = BLBitmapUtils.getBitmapFromFile(new File(data.getStringExtra("data")));
                photoBitmap = BLBitmapUtils.changBitmapSize(photoBitmap, 160, 160);
                mUserIconView.setImageDrawable(new BitmapDrawable(BLBitmapUtils.toImageCircle(photoBitmap)));
                String savePath = BLStorageUtils.CACHE_PATH +File.separator +"temp.png";
                // This overwrites any earlier camera capture in temp.png, and that same path is
                // what the upload task reads.
                BLFileUtils.saveBitmapToFile(photoBitmap, BLStorageUtils.CACHE_PATH, "temp.png");
                new UpdateUserIconTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, savePath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Callers here pass exactly one non-null argument: camera results the temp.png path, gallery
     * results the picked URI. Both ask CropActivity for a 160 by 160 crop returned under
     * PHOTO_CODE.
     */
    public void startPhotoZoom(Uri uri, String path) {
        Intent intent = new Intent();

        intent.putExtra("INTENT_CROP_X", 160);
        intent.putExtra("INTENT_CROP_Y", 160);
        intent.putExtra("INTENT_IMAGE_URI", uri);
        intent.putExtra("INTENT_IMAGE_PATH", path);
        intent.setClass(AccountAndSecurityActivity.this, CropActivity.class);

        startActivityForResult(intent, PHOTO_CODE);
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Starts a fetch only when none is running; the flag is set before execute so a quick
        // second resume cannot start another.
        if(!mGetingUserName){
            mGetingUserName = true;
            new GetUserNameTask().execute();
        }
        // Redraws right away from stored values; the fetch calls initView again when it finishes.
        initView();
    }
    
    /**
     * Rebuilds every row from AppContents and the last fetched result; it is called after resume,
     * after each successful edit, and after the fetch.
     */
    private void initView(){
        String userIcon = AppContents.getUserInfo().getUserIconPath();
        // An empty icon path leaves whatever image the view already shows.
        if(!TextUtils.isEmpty(userIcon)){
            mBlImageLoaderUtils.displayImage(userIcon, mUserIconView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ImageView imgView = (ImageView) view;
                    imgView.setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                }
            });
        }
        
        try{
            // Sex "male" shows the male label, "" the unset label and anything else the female
            // label; a birthday such as 1991-03-07 00:00:00 shows its first 10 characters. Any
            // exception here, such as a null field or a shorter birthday, blanks all three rows.
            mUserNickName.setText(AppContents.getUserInfo().getUserNickName().equals("") ? getString(R.string.str_settings_safety_unsetting) : AppContents.getUserInfo().getUserNickName());
            mUserGender.setText((AppContents.getUserInfo().getSex().equals("") ? getString(R.string.str_settings_safety_unsetting) : (AppContents.getUserInfo().getSex().equals("male") ? getString(R.string.sex_male) : getString(R.string.sex_female))));
            mUserBrithday.setText(AppContents.getUserInfo().getBirthday().equals("") ? getString(R.string.str_settings_safety_unsetting) : AppContents.getUserInfo().getBirthday().substring(0, 10));
        }catch(Exception e){
            mUserNickName.setText("");
            mUserGender.setText("");
            mUserBrithday.setText("");
        }
        
        // Parsed after the labels so the next date picker opens on the stored birthday.
        parseBirthdayStr();
        
        // Phone, email and password rows change only after a successful fetch; an empty phone or
        // email leaves the view's current text.
        if (mGetUserNameResult != null && mGetUserNameResult.getError() == 0) {
            if(!TextUtils.isEmpty(mGetUserNameResult.getPhone())){
                mPhoneNumView.setText(mGetUserNameResult.getPhone());
            }
            if(!TextUtils.isEmpty(mGetUserNameResult.getEmail())){
                mEmailView.setText(mGetUserNameResult.getEmail());
            }
            
            if(!AppContents.getUserInfo().isPwdSetted()){
                mPWView.setText(getString(R.string.str_settings_safety_unsetting));
            }else{
                mPWView.setText(getString(R.string.str_settings_safety_modify));
            }
            
            // The password row is shown only when a password is set; otherwise it is hidden.
            mPWLayout.setVisibility(AppContents.getUserInfo().isPwdSetted() ? View.VISIBLE : View.GONE);
        }

        // With no gesture password the modify row is hidden; once one is set the row shows and the
        // main row's label switches to the cancel text.
        if (TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
            mGestureView.setText(getString(R.string.str_settings_safety_unsetting));
            mModifyGestureLayout.setVisibility(View.GONE);
        } else {
            mGestureView.setText(getString(R.string.str_cancle));
            mModifyGestureLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Reads fixed positions yyyy-MM-dd from the stored birthday: 1991-03-07 00:00:00 gives 1991, 3
     * and 7. An empty birthday gives the default 1991, 11, 27.
     */
    private void parseBirthdayStr(){
        try{
            if (AppContents.getUserInfo().getBirthday().equals("")) {
                mCurYear = 1991;
                mCurMon = 11;
                mCurDay = 27;
            } else {
                mCurYear = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(0, 4));
                mCurMon =  Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(5, 7));
                mCurDay =  Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(8, 10));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Takes two parameters, a gender index string and a yyyy-MM-dd birthday, either of which may
     * be null to keep the stored value; a progress dialog covers the request.
     */
    class UpdateSexAndBirthdayTask extends AsyncTask<String, Void, BLBaseResult> {
        BLProgressDialog progressDialog;
        private String sex;
        private String birthday;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AccountAndSecurityActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            sex = params[0];
            // "0" maps to male and any other index string to female; null keeps the stored sex.
            sex = (sex == null) ? AppContents.getUserInfo().getSex() : (sex.equals("0") ? "male" : "female");
            birthday = params[1];
            // A given birthday gets " 00:00:00" appended, e.g. 1991-03-07 00:00:00; null keeps the
            // stored value, or sends "0000-00-00 00:00:00" when the stored one is empty.
            birthday = (birthday == null) ? (AppContents.getUserInfo().getBirthday().equals("") ? "0000-00-00 00:00:00" : AppContents.getUserInfo().getBirthday()) : (birthday + " 00:00:00");
            // Both values are kept in fields so onPostExecute stores exactly what was sent.
            return BLAccount.modifyUserGenderBirthday(sex, birthday);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // Local info is updated only on error 0; a non-null error shows the result's own
            // message, and a null result shows the network error string.
            if (result != null && result.getError() == 0) {
                AppContents.getUserInfo().setSex(sex);
                AppContents.getUserInfo().setBirthday(birthday);
                initView();
            } else if (result != null) {
                BLCommonUtils.toastShow(AccountAndSecurityActivity.this, result.getMsg());
            } else {
                BLCommonUtils.toastShow(AccountAndSecurityActivity.this, R.string.str_err_network);
            }

        }
    }
    
    /**
     * Uploads the image file at the given path, with a progress dialog shown for the duration.
     */
    class UpdateUserIconTask extends AsyncTask<String, Void, BLModifyUserIconResult> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AccountAndSecurityActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLModifyUserIconResult doInBackground(String... params) {
            return BLAccount.modifyUserIcon(new File(params[0]));
        }

        @Override
        protected void onPostExecute(BLModifyUserIconResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (result != null && result.getError() == 0) {
                // The nickname is passed back unchanged, so only the returned icon replaces the
                // stored one; initView then reloads it as a circle.
                AppContents.getUserInfo().updateUserInfo(AppContents.getUserInfo().getUserNickName(), result.getIcon());
                initView();
            } else if (result != null) {
                // Unlike the gender and birthday task, the message is looked up from the error
                // code rather than taken from the result.
                BLCommonUtils.toastShow(AccountAndSecurityActivity.this, BLHttpErrCode.getErrorMsg(AccountAndSecurityActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountAndSecurityActivity.this, R.string.str_err_network);
            }

        }
    }

    /**
     * Fetches the account's phone and email on the default AsyncTask executor; its result feeds
     * the phone, email and password rows.
     */
    private class GetUserNameTask extends AsyncTask<Void, Void, BLGetUserPhoneAndEmailResult> {
        @Override
        protected BLGetUserPhoneAndEmailResult doInBackground(Void... params) {

            return BLAccount.getUserPhoneAndEmail();

        }

        @Override
        protected void onPostExecute(BLGetUserPhoneAndEmailResult result) {
            super.onPostExecute(result);
            // Once the activity is finishing nothing is done, which also leaves mGetingUserName
            // set.
            if(!isFinishing()){
                // Any of the three session error codes shows its message, logs the user out
                // locally, clears the family info held by HomePageActivity and opens the login
                // screen.
                if (result != null && (result.getError() == BLHttpErrCode.ERR_SESSION_INVALID|| result.getError() == BLHttpErrCode.ERR_SESSION_OTHER ||result.getError() == BLHttpErrCode.ERR_SESSION)) {
                    BLCommonUtils.toastShow(AccountAndSecurityActivity.this,BLHttpErrCode.getErrorMsg(AccountAndSecurityActivity.this, result.getError()));
    
                    AppContents.getUserInfo().loginOut();
                    HomePageActivity.mBlFamilyInfo = null;
                    Activity activity = AccountAndSecurityActivity.this;
                    Intent intent = new Intent(activity, AccountMainActivity.class);
                    // CLEAR_TOP with NEW_TASK brings AccountMainActivity forward, clearing
                    // activities above it if it already runs in this task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
    
                }
                // Even after a session error the flag is cleared and the result stored, so the
                // rows below still redraw from it.
                mGetingUserName = false;
                mGetUserNameResult = result;
                // The password-set flag is refreshed from this result before initView reads
                // isPwdSetted.
                AppContents.getUserInfo().modifyPwdFlag(result);
                initView();
            }
        }
    }
}
