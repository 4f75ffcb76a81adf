/*
 * Shows the signed-in user's icon, nickname, gender and birthday from AppContents.getUserInfo()
 * and lets the user change each of them. Changing the icon is a chain of activity results: a
 * camera capture or gallery pick goes to CropActivity, and the crop is scaled to 160x160, shown as
 * a circle and uploaded by UpdateUserIconTask. Gender and birthday changes both go through
 * UpdateSexAndBirthdayTask, which sends the two values together and fills in whichever one is null
 * from the stored user info. Each successful task writes the new values into the shared user info
 * and calls initView, and onResume also calls initView, so the screen is redrawn from that shared
 * state after each success and on every resume.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLModifyUserIconResult;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.CropActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLDatePickerAlert;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

public class AccountUserInfoActivity extends TitleActivity {

    /**
     * NONE equals Activity.RESULT_CANCELED (0), so onActivityResult drops every cancelled request.
     * PHOTOHRAPH is the request code that initCamera passes.
     */
    private final static int   NONE        = 0;
    private final static int   PHOTOHRAPH  = 1;
    /**
     * Request code for the gallery pick; the picked content Uri is passed on to CropActivity.
     */
    private final static int   PHOTOZOOM   = 2;
    /**
     * Request code for CropActivity; its result carries the cropped file path in the "data" extra.
     */
    private final static int   PHOTO_CODE  = 3;

    private LinearLayout       mSetUserLayout;
    private ImageView          mUserIconView;
    private RelativeLayout     mNickLayout;
    private RelativeLayout     mGenderLayout;
    private RelativeLayout     mBirthdayLayout;
    private TextView           mNickNameView;
    private TextView           mGenderView;
    private TextView           mBirthdayView;
    private BLImageLoaderUtils mBlImageLoaderUtils;

    /**
     * Labels for the gender choice list; index 0 is sent to the server as "male" and any other
     * index as "female".
     */
    private String[]           mGenderArray;

    /**
     * Birthday parts the date picker opens at; parseBirthdayStr fills them on each initView from
     * the stored birthday, or with a fixed default date when none is stored.
     */
    private int                mCurYear;
    private int                mCurMon;
    private int                mCurDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_user_info_layout);

        setTitle(R.string.str_settings_personal_information);

        setBackWhiteVisible();

        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);

        findView();

        setListener();

        init();
    }

    private void findView() {
        mSetUserLayout = (LinearLayout) findViewById(R.id.set_user_layout);
        mNickLayout = (RelativeLayout) findViewById(R.id.nick_layout);
        mGenderLayout = (RelativeLayout) findViewById(R.id.gender_layout);
        mBirthdayLayout = (RelativeLayout) findViewById(R.id.birthday_layout);
        mUserIconView = (ImageView) findViewById(R.id.user_icon_view);
        mNickNameView = (TextView) findViewById(R.id.user_nick_view);
        mGenderView = (TextView) findViewById(R.id.user_gender_view);
        mBirthdayView = (TextView) findViewById(R.id.user_birthday_view);
    }

    private void init() {
        mBirthdayView.setText(getString(R.string.str_common_date2, mCurYear, mCurMon, mCurDay));
        mGenderArray = getResources().getStringArray(R.array.gender_array);
    }

    private void setListener() {
        mSetUserLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                selectIcon();
            }
        });

        mNickLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The nickname is edited on its own screen; when that screen closes, onResume here
                // reloads the saved nickname.
                Intent i = new Intent();
                i.setClass(AccountUserInfoActivity.this, AccountUserInfoEditNickActivity.class);
                startActivity(i);
            }
        });

        mGenderLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                BLListAlert.showAlert(AccountUserInfoActivity.this, getString(R.string.str_account_select_gender), mGenderArray, new BLListAlert.OnItemClickLister() {

                    @Override
                    public void onClick(int which) {
                        // which is the tapped index of mGenderArray, sent as text; the null
                        // birthday makes the task keep the stored birthday.
                        new UpdateSexAndBirthdayTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, String.valueOf(which), null);
                    }
                });
            }
        });

        mBirthdayLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                BLDatePickerAlert.showAlert(AccountUserInfoActivity.this, getString(R.string.str_account_select_date), true, mCurYear, mCurMon, mCurDay, new BLDatePickerAlert.OnSelectListener() {

                    @Override
                    public void onSure(int year, int month, int day) {
                        // The null sex makes the task keep the stored gender, so only the birthday
                        // changes.
                        new UpdateSexAndBirthdayTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, null, getBirthdayStr(year, month, day));
                    }
                });
            }
        });
    }

    /**
     * Zero-pads each part and keeps its last digits to build yyyy-MM-dd; for example year 7, month
     * 3, day 5 gives "0007-03-05", and a year of 12345 keeps only "2345".
     */
    private String getBirthdayStr(int year, int month, int day) {
        String y = "0000" + String.valueOf(year);
        String m = "00" + String.valueOf(month);
        String d = "00" + String.valueOf(day);
        return y.substring(y.length() - 4, y.length()) + "-" + m.substring(m.length() - 2, m.length()) + "-" + d.substring(d.length() - 2, d.length());
    }

    private void selectIcon() {
        BLListAlert.showAlert(this, null, new String[] { getString(R.string.str_common_take_photo), getString(R.string.str_common_choose_from_photos) }, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int which) {
                // Index 0 is the take-photo item and 1 the choose-from-photos item, in the order
                // of the array above.
                switch (which) {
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

    private void initCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The camera writes to temp.png in the cache folder through this FileProvider Uri;
        // onActivityResult reads back the same path, and the scaled icon later overwrites it.
        Uri uri = FileProvider.getUriForFile(this, "cn.com.broadlink.econtrol.plus.fileprovider", new File(BLStorageUtils.CACHE_PATH, "temp.png"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        startActivityForResult(intent, PHOTOHRAPH);
    }

    private void startToImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PHOTOZOOM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results return here and never reach super.onActivityResult.
        if (resultCode == NONE)
            return;
        
        if (requestCode == PHOTOHRAPH) {
            // Camera output is read from the fixed temp.png path rather than from data, because
            // EXTRA_OUTPUT was given; this runs before the null check, so a capture that returns
            // null data still goes on to cropping.
            startPhotoZoom(null, BLStorageUtils.CACHE_PATH + File.separator + "temp.png");
        }

        if (data == null) {
            return;
        }

        if (requestCode == PHOTOZOOM) {
            // A gallery pick passes only its content Uri, with a null path, to the crop screen.
            startPhotoZoom(data.getData(), null);
        }

        if (requestCode == PHOTO_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The cropped file's path comes back in the "data" extra; the bitmap is scaled to
                // 160x160 before it is both shown as a circle and uploaded.
                final Bitmap b = BLBitmapUtils.changBitmapSize(BLBitmapUtils.getBitmapFromFile(new File(data.getStringExtra("data"))), 160, 160);
                mUserIconView.setImageDrawable(new BitmapDrawable(BLBitmapUtils.toImageCircle(b)));

                // The scaled bitmap replaces temp.png, so the upload sends the 160x160 version
                // rather than the camera's full-size file.
                String file = BLStorageUtils.CACHE_PATH + File.separator + "temp.png";
                BLFileUtils.saveBitmapToFile(b, BLStorageUtils.CACHE_PATH, "temp.png");
                new UpdateUserIconTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, file);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens CropActivity for a 160 by 160 crop; callers pass either a Uri or a file path and null
     * for the other.
     */
    public void startPhotoZoom(Uri uri, String path) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CROP_X", 160);
        intent.putExtra("INTENT_CROP_Y", 160);
        intent.putExtra("INTENT_IMAGE_URI", uri);
        intent.putExtra("INTENT_IMAGE_PATH", path);
        intent.setClass(this, CropActivity.class);
        startActivityForResult(intent, PHOTO_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        initView();
    }

    /**
     * Redraws the whole profile from the shared user info; it runs on each resume and after each
     * successful update task.
     */
    private void initView() {
        String iconPath = AppContents.getUserInfo().getUserIconPath();

        if (!TextUtils.isEmpty(iconPath)) {
            // The loading listener replaces the loaded bitmap with a circular copy once it
            // arrives.
            mBlImageLoaderUtils.displayImage(iconPath, mUserIconView, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ImageView imageView = (ImageView) view;
                    imageView.setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                }
            });
        }

        try {

            // An empty value shows the unset label; a null value or a birthday shorter than ten
            // characters throws into the catch, which blanks all three labels.
            mNickNameView.setText(AppContents.getUserInfo().getUserNickName().equals("") ? getString(R.string.str_settings_safety_unsetting) : AppContents.getUserInfo().getUserNickName());

            // Any non-empty sex other than "male" is shown as female.
            mGenderView.setText(AppContents.getUserInfo().getSex().equals("") ? getString(R.string.str_settings_safety_unsetting) : (AppContents.getUserInfo().getSex().equals("male") ? getString(R.string.sex_male) : getString(R.string.sex_female)));

            // Keeps only the yyyy-MM-dd part of the stored birthday; the update task stores it
            // with a time of day appended.
            mBirthdayView.setText(AppContents.getUserInfo().getBirthday().equals("") ? getString(R.string.str_settings_safety_unsetting) : AppContents.getUserInfo().getBirthday().substring(0, 10));

        } catch (Exception e) {

            mNickNameView.setText("");

            mGenderView.setText("");

            mBirthdayView.setText("");
        }
        
        // Runs after the labels are set, so the picker's starting date matches the birthday just
        // shown.
        parseBirthdayStr();
    }
    
    private void parseBirthdayStr(){
        try {

            // Reads fixed offsets of the yyyy-MM-dd prefix; if parsing fails part-way, the parts
            // already set keep their new values and the rest keep their old ones.
            if (AppContents.getUserInfo().getBirthday().equals("")) {
                mCurYear = 1991;
                mCurMon = 11;
                mCurDay = 27;
            } else {
                mCurYear = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(0, 4));
                mCurMon = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(5, 7));
                mCurDay = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(8, 10));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends gender and birthday together; each null parameter is replaced by the stored value, so
     * one task can change either field. The converted values are kept in fields so that
     * onPostExecute stores exactly what was sent.
     */
    class UpdateSexAndBirthdayTask extends AsyncTask<String, Void, BLBaseResult> {

        private String  sex;
        private String  birthday;

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AccountUserInfoActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {

            // params[0] is a gender list index as text; "0" maps to "male" and every other index
            // to "female".
            sex = params[0];
            if (sex == null) {
                this.sex = AppContents.getUserInfo().getSex();
            } else {
                this.sex = sex.equals("0") ? "male" : "female";
            }

            birthday = params[1];
            if (birthday == null) {
                // An empty stored birthday is sent as an all-zero placeholder, and a picked date
                // gets a midnight time appended to match the stored format.
                birthday = AppContents.getUserInfo().getBirthday().equals("") ? "0000-00-00 00:00:00" : AppContents.getUserInfo().getBirthday();
            } else {
                birthday = birthday + " 00:00:00";
            }

            return BLAccount.modifyUserGenderBirthday(sex, birthday);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the result is checked, so it closes on success,
            // server error and network failure alike.
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {

                AppContents.getUserInfo().setSex(sex);
                AppContents.getUserInfo().setBirthday(birthday);

                initView();

            } else if (result != null) {
                BLCommonUtils.toastShow(AccountUserInfoActivity.this, result.getMsg());
            } else {
                // A null result is treated as a network failure.
                BLCommonUtils.toastShow(AccountUserInfoActivity.this, R.string.str_err_network);
            }
        }
    }

    /**
     * Uploads the image file at params[0] and, on success, stores the icon path the server returns
     * along with the current nickname.
     */
    class UpdateUserIconTask extends AsyncTask<String, Void, BLModifyUserIconResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AccountUserInfoActivity.this, null);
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

                // updateUserInfo takes both nickname and icon, so the existing nickname is passed
                // back unchanged.
                AppContents.getUserInfo().updateUserInfo(AppContents.getUserInfo().getUserNickName(), result.getIcon());

                initView();

            } else if (result != null) {
                // Unlike the gender task, this turns the error code into text with BLHttpErrCode
                // instead of showing the server's message.
                BLCommonUtils.toastShow(AccountUserInfoActivity.this, BLHttpErrCode.getErrorMsg(AccountUserInfoActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountUserInfoActivity.this, R.string.str_err_network);
            }
        }
    }
}
