/*
 * Shows a family that was read from a scanned QR code and lets the user join it. onCreate reads
 * the raw QR text and a serializable family result from the intent, then fills in the family name
 * and icon. onResume fetches the creator's nickname in the background. Tapping the family layout
 * runs JoinFamilyInfoTask, which gets a timestamp and key, sends a signed and encrypted join
 * request, then loads and stores the joined family's data. After that it opens the home page on
 * that family.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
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

import java.util.ArrayList;
import java.util.List;

public class FamilyShowQrInfoActivity extends TitleActivity {
    
    private LinearLayout mFamilyLayout;
    
    private ImageView mFamilyIconView;
    
    private TextView mFamilyNameView, mFamilyAdimNickView;

    /**
     * Raw QR text from the "INTENT_ACTION" extra. It is sent unchanged as the qrcode field of the
     * join request.
     */
    private String mQrInfoString;
    
    /**
     * May be null. In that case the name, the icon and the creator lookup are all skipped, but
     * joining still works from mQrInfoString alone.
     */
    private QueryQrFamilyResult mQrFamilyResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_show_qr_info_layout);
        setTitle(R.string.str_settings_place_data);
        setBackWhiteVisible();
        mQrInfoString = getIntent().getStringExtra("INTENT_ACTION");
        mQrFamilyResult = (QueryQrFamilyResult) getIntent().getSerializableExtra("INTENT_FAMILY");
        // Views must be found before setListener and initView use them, or those calls would hit
        // null fields.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mFamilyLayout = (LinearLayout) findViewById(R.id.family_layout);
        mFamilyIconView = (ImageView) findViewById(R.id.fiamily_icon_view);
        mFamilyNameView = (TextView) findViewById(R.id.fiamily_name_view);
        mFamilyAdimNickView = (TextView) findViewById(R.id.fiamily_admin_view);

    }

    private void setListener() {
        mFamilyLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // The QR text is passed as the task's single parameter. Each tap that reaches
                // doOnClick starts a new task instance.
                new JoinFamilyInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mQrInfoString);
            }
        });
    }

    private void initView() {
        if (mQrFamilyResult != null) {
            mFamilyNameView.setText(mQrFamilyResult.getFamilyname());
            BLImageLoaderUtils.getInstence(FamilyShowQrInfoActivity.this).displayImage(mQrFamilyResult.getIcon(), mFamilyIconView, null);
        }
    }
    
    private void toHomePageActivity(String familyid){
        // Navigation happens only when the family manager's list is non-empty. Otherwise the
        // activity stays open after the success toast is dismissed.
        if(!mApplication.mBLFamilyManager.getFamilyList().isEmpty()){
            Intent intent = new Intent();
            intent.putExtra("INTENT_FAMILY_ID", familyid);
            intent.setClass(FamilyShowQrInfoActivity.this, HomePageActivity.class);
            startActivity(intent);
            // Closes this screen after the home page is started, so going back does not return to
            // the QR details.
            back();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the creator nickname is fetched again each time the screen
        // comes back to the front.
        if(mQrFamilyResult != null){
            ArrayList<String> useridList = new ArrayList<String>();
            useridList.add(mQrFamilyResult.getCreateuser());
            new GetUserInfoListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, useridList);
        }
    }
    
    class GetUserInfoListTask extends AsyncTask<ArrayList<String>, Void, BLGetUserInfoResult>{

        @Override
        protected BLGetUserInfoResult doInBackground(ArrayList<String>... params) {
            return BLAccount.getUserInfo(params[0]);
        }

        @Override
        protected void onPostExecute(BLGetUserInfoResult result) {
            super.onPostExecute(result);
            // Skips touching views once the activity is finishing, since the request can outlive
            // the screen.
            if(isFinishing()) return;
            // Only the first entry of the returned list is used, which matches the single creator
            // id that was sent.
            if(result != null && result.getError() == 0 && result.getInfo() != null && !result.getInfo().isEmpty()){
                mFamilyAdimNickView.setText(getString(R.string.str_settings_place_creator, result.getInfo().get(0).getNickname()));
            }
        }
    }
    
    class JoinFamilyInfoTask extends AsyncTask<String, Void, FamilyQrJoinResult>{

        private BLProgressDialog blProgressDialog;
        
        private String mFamilyId; 
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created on the UI thread before the background work starts. It is kept
            // so onPostExecute can show the outcome or dismiss it.
            blProgressDialog = BLProgressDialog.createDialog(FamilyShowQrInfoActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected FamilyQrJoinResult doInBackground(String... params) {
            // Supplies both the timestamp used in the signature and the key used to encrypt the
            // body. If it is null or reports an error, the method returns null with no request
            // sent.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilyShowQrInfoActivity.this);
            FamilyQrJoinResult result = null;
            if(timestampResult != null && timestampResult.getError() == 0){
                FamilyQrInfoParam param = new FamilyQrInfoParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                param.setQrcode(params[0]);
                
                String jsonParams = JSON.toJSONString(param);
                // The signature is the MD5 of the plaintext JSON, then a fixed key string, then
                // the timestamp, then the user id, joined in that order. It is computed before
                // encryption, so the exact same JSON string must be used for both.
                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), 
                        BLEncryptUtils.MD5String(jsonParams+"SERVER_SIGN_KEY_PLACEHOLDER"+timestampResult.getTimestamp()+AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                
                // The body is AES-encrypted without padding, using key bytes parsed from the
                // timestamp result's key string.
                byte[] requestContent = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()), jsonParams);
                
                BLHttpPostAccessor blHttpPostAccessor = new BLHttpPostAccessor(FamilyShowQrInfoActivity.this);
                result = blHttpPostAccessor.execute(BLApiUrls.Family.FAMILY_JOIN_BY_QR(), userHeadParam, requestContent, FamilyQrJoinResult.class);
                if(result != null && result.getError() == 0){
                    mFamilyId = result.getFamilyid();
                    // Builds a one-entry list holding only the new family id, so
                    // loadCloudFamilyData fetches just the joined family.
                    List<MyFamilyVersionInfo> familyList = new ArrayList<MyFamilyVersionInfo>();
                    MyFamilyVersionInfo versionInfo = new MyFamilyVersionInfo();
                    versionInfo.setFamilyid(mFamilyId);
                    familyList.add(versionInfo);
                    List<FamilyDataInfo> dataList = mApplication.mBLFamilyManager.loadCloudFamilyData(familyList);
                    
                    // If the cloud load fails, the task returns null. onPostExecute then treats it
                    // as a failure even though the server accepted the join.
                    if (dataList != null) {
                        mApplication.mBLFamilyManager.createOrUpdateFamilyDate(getHelper(), dataList);
                    }else{
                        return null;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(FamilyQrJoinResult result) {
            super.onPostExecute(result);
            // On success, the toast is shown in the same dialog, and navigation waits until that
            // dialog is dismissed. On failure, the dialog is simply dismissed with no message.
            if(result != null && result.getError() == 0){
                
                blProgressDialog.toastShow(getString(R.string.str_settings_enter_place_successfully), R.drawable.icon_ok);
                blProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        toHomePageActivity(mFamilyId);
                    }
                });
            }else{
                blProgressDialog.dismiss();
            }
        }
    }
}
