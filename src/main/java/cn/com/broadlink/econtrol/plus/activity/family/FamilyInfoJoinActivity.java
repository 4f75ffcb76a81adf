/*
 * Shows a family reached through a QR code and lets the current user join it. The family summary
 * and the QR code arrive as intent extras. onCreate reads them before building the views, because
 * initView and the join button both use them. initView fills the name fields and the family image
 * at once, then starts a background profile lookup that can replace the creator field with a
 * nickname and a round avatar. Pressing join runs JoinFamilyInfoTask, which signs and encrypts the
 * request, posts it, stores the joined family's cloud data locally and, on success, opens the home
 * page on that family.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyDataInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyQrInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyQrJoinResult;
import cn.com.broadlink.econtrol.plus.http.data.MyFamilyVersionInfo;
import cn.com.broadlink.econtrol.plus.http.data.QueryQrFamilyResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class FamilyInfoJoinActivity extends TitleActivity {
    private ImageView                 mFamilyBgView;
    private ImageView                 mUserIconView;
    private ImageView                 mBgView;
    private TextView                  mUserNameView;
    private TextView                  mFamilyNameView;
    private Button                    mJoinBtn;
    private BLImageLoaderUtils        mImageLoaderUtils;
    /**
     * QR code text from the INTENT_ID extra, sent unchanged as the qrcode field of the join
     * request.
     */
    private String                    mQrCode;
    /**
     * Family summary from the INTENT_FAMILY extra; initView dereferences it without a null check,
     * so the caller must supply it.
     */
    private QueryQrFamilyResult       mQueryQrFamilyResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_info_join_layout);
        mQueryQrFamilyResult = (QueryQrFamilyResult) getIntent().getSerializableExtra("INTENT_FAMILY");
        mQrCode = getIntent().getStringExtra("INTENT_ID");
        mImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        setBackWhiteVisible();
        setBodyNoPadding();
        setTitleBackgroundColor(Color.TRANSPARENT);
        // findView must run before initView and setListener, which use the view fields it assigns.
        findView();
        initView();
        setListener();
    }

    private void findView() {
        mFamilyBgView = (ImageView) findViewById(R.id.family_bg_view);
        mUserIconView = (ImageView) findViewById(R.id.user_icon_view);
        mBgView = (ImageView) findViewById(R.id.bg_view);
        mUserNameView = (TextView) findViewById(R.id.user_name_view);
        mFamilyNameView = (TextView) findViewById(R.id.family_name_view);
        mJoinBtn = (Button) findViewById(R.id.btn_join);
    }

    private void setListener() {
        mJoinBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The join runs on the application's shared executor. The QR code is passed as the
                // task's single parameter and read back as params[0].
                new JoinFamilyInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                        new String[] { mQrCode });
            }
        });
    }

    private void initView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBgView.getLayoutParams();
        // The header background is sized to half of BLSettings.P_HEIGHT; for example, a value of
        // 1920 gives a height of 960.
        layoutParams.height = BLSettings.P_HEIGHT / 2;
        mBgView.setLayoutParams(layoutParams);
        // The createuser value is shown first. It is also used below as the user id for the
        // profile lookup, which replaces it with a nickname if that lookup succeeds.
        mUserNameView.setText(mQueryQrFamilyResult.getCreateuser());
        mFamilyNameView.setText(mQueryQrFamilyResult.getFamilyname());
        mImageLoaderUtils.displayImage(mQueryQrFamilyResult.getIcon(), mFamilyBgView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // A completed load with no bitmap and a failed load both fall back to the default
                // family background.
                if (null != loadedImage) {
                    ((ImageView) view).setImageBitmap(loadedImage);
                } else {
                    ((ImageView) view).setImageResource(R.drawable.default_family_bg);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                ((ImageView) view).setImageResource(R.drawable.default_family_bg);
            }
        });

        // A one-element list is built because the lookup takes a list of user ids; the raw
        // ArrayList array is how a generic list is passed to executeOnExecutor.
        ArrayList<String> useridList = new ArrayList<String>();
        useridList.add(mQueryQrFamilyResult.getCreateuser());
        new GetUserInfoListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, new ArrayList[] { useridList });
    }

    private void toHomePageActivity(String familyId) {
        // Navigation only happens when the family manager holds at least one family; with an empty
        // list the screen stays open after the success toast.
        if (!mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_FAMILY_ID", familyId);
            // Page index 1 and the joined family id are passed to HomePageActivity, and back()
            // then closes this screen after starting it.
            intent.putExtra("INTENT_PAGE_ID", 1);
            intent.setClass(FamilyInfoJoinActivity.this, HomePageActivity.class);
            startActivity(intent);
            back();
        }
    }

    /**
     * Joins the family in the background while a progress dialog is shown. The joined family's id
     * is kept in mFamilyId for the navigation that runs after the dialog closes.
     */
    class JoinFamilyInfoTask extends AsyncTask<String, Void, FamilyQrJoinResult> {

        private BLProgressDialog blProgressDialog;
        private String mFamilyId;

        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(FamilyInfoJoinActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected FamilyQrJoinResult doInBackground(String... params) {
            // Each request needs a fresh server timestamp and key: the timestamp goes into both
            // the signature and the header, and the key encrypts the body. Without them the task
            // returns null and the dialog is simply dismissed.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilyInfoJoinActivity.this);
            if (null == timestampResult || timestampResult.getError() != 0) {
                return null;
            }
            FamilyQrInfoParam qrInfoParam = new FamilyQrInfoParam();
            qrInfoParam.setUserid(AppContents.getUserInfo().getUserId());
            qrInfoParam.setQrcode(params[0]);
            // The fastjson text of the user id and QR code is both the signed text and the
            // plaintext of the encrypted body.
            String code = JSON.toJSONString(qrInfoParam);
            // The signature is the MD5 of the JSON text, a fixed key string, the timestamp and the
            // user id, concatenated in that order; changing the order or any part changes the
            // signature.
            String sign = BLEncryptUtils.MD5String(code + "YOUR_API_SIGN_KEY" + timestampResult.getTimestamp()
                    + AppContents.getUserInfo().getUserId());
            UserHeadParam headParam = new UserHeadParam(timestampResult.getTimestamp(), sign);
            headParam.setLoginsession(AppContents.getUserInfo().getSession());
            headParam.setUserid(AppContents.getUserInfo().getUserId());
            BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(FamilyInfoJoinActivity.this);

            // The key string from the timestamp result is converted to bytes by parseStringToByte
            // and used by BLEncryptUtils.aesNoPadding to encrypt the JSON text into the request
            // body.
            byte[] body = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()), code);
            FamilyQrJoinResult qrDevResult = postAccessor.execute(BLApiUrls.Family.FAMILY_JOIN_BY_QR(), headParam, body,
                    FamilyQrJoinResult.class);

            // On success, the new family's data is fetched from the cloud using a one-element
            // version list holding only its id, then written locally through the database helper.
            // If that fetch returns null the task returns null, so the join is not reported as
            // successful even though the server accepted it.
            if (null != qrDevResult && qrDevResult.getError() == 0) {
                mFamilyId = qrDevResult.getFamilyid();
                List<MyFamilyVersionInfo> list = new ArrayList<MyFamilyVersionInfo>();
                MyFamilyVersionInfo info = new MyFamilyVersionInfo();
                info.setFamilyid(mFamilyId);
                list.add(info);
                List<FamilyDataInfo> result = mApplication.mBLFamilyManager.loadCloudFamilyData(list);
                if (null == result) {
                    return null;
                }
                mApplication.mBLFamilyManager.createOrUpdateFamilyDate(getHelper(), result);
            }
            return qrDevResult;
        }

        protected void onPostExecute(FamilyQrJoinResult result) {
            super.onPostExecute(result);
            // Success requires a non-null result with error 0. Any other outcome, including the
            // null returns from doInBackground, just closes the dialog with no message.
            if ((null != result && result.getError() == 0)) {
                blProgressDialog.toastShow(getString(R.string.str_settings_enter_place_successfully), R.drawable.icon_ok);
                // Navigation waits until the dialog is dismissed, so the success toast is shown
                // before the home page opens.
                blProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        toHomePageActivity(mFamilyId);
                    }
                });
            } else {
                blProgressDialog.dismiss();
            }
        }
    }

    /**
     * Looks up profiles for the given user ids so that the creator field and avatar can be filled
     * in.
     */
    class GetUserInfoListTask extends AsyncTask<ArrayList<String>, Void, BLGetUserInfoResult> {
        protected BLGetUserInfoResult doInBackground(ArrayList<String>... params) {
            BLGetUserInfoResult result;
            // Up to three attempts are made. The first result with error 0 and a non-empty info
            // list is returned, or null if all three attempts fail.
            for (int i = 0; i < 3; i++) {
                result = BLAccount.getUserInfo(params[0]);
                if (null != result && result.getError() == 0 && null != result.getInfo() && !result.getInfo().isEmpty()) {
                    return result;
                }
            }
            return null;
        }

        protected void onPostExecute(BLGetUserInfoResult result) {
            super.onPostExecute(result);
            // Skipped when the activity is finishing, since its views will no longer be shown.
            if (isFinishing()) {
                return;
            }
            if (null != result && result.getError() == 0) {
                if (null != result.getInfo() && !result.getInfo().isEmpty()) {
                    // Only the first entry is used because the lookup was made for one user id.
                    mUserNameView.setText(result.getInfo().get(0).getNickname());
                    mImageLoaderUtils.displayImage(result.getInfo().get(0).getIcon(), mUserIconView,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    // The avatar is cropped to a circle by
                                    // BLBitmapUtils.toImageCircle; a load with no bitmap or a
                                    // failed load shows the default avatar.
                                    if (null != loadedImage) {
                                        ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                                    } else {
                                        ((ImageView) view).setImageResource(R.drawable.default_pc);
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    ((ImageView) view).setImageResource(R.drawable.default_pc);
                                }
                            });
                }
            }
        }
    }
}
