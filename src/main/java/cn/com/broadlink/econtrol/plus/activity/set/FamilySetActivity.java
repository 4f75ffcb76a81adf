/*
 * Runs the settings screen for one family, which is looked up by the id passed in the intent. It
 * shows the family's name, icon, room count and location, plus an on/off switch for the family's
 * control-centre module, and it opens the sub-screens for the QR code, rooms, members,
 * authorization, local electricity, icon and location. The three background tasks build their
 * requests the same way. Each fetches a timestamp and key, serializes a parameter object to JSON,
 * AES-encrypts it with the key, and signs it with an MD5 of JSON, fixed text, timestamp and user
 * id. The icon and module tasks write the server's returned version back into the shared family
 * object and persist it, so later requests carry that version.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.authorize.AuthCenterActivity;
import cn.com.broadlink.econtrol.plus.activity.family.CountrySelectActivity;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyNumActivity;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyQrActivity;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyRoomListActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostFileAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.EditFamilyIconParam;
import cn.com.broadlink.econtrol.plus.http.data.EditFamilyIconResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyLocation;
import cn.com.broadlink.econtrol.plus.http.data.FamilyNumResult;
import cn.com.broadlink.econtrol.plus.http.data.FilePostParam;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UpdateModuleflagParam;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FamilySetActivity extends TitleActivity {
    /**
     * Request code for the image library; onActivityResult matches it to start the icon upload
     * with the returned picture path.
     */
    private   static final int EDIT_ICON                              = 4;
    /**
     * Request code for the country screen, whose result carries the chosen
     * MatchCountryProvinceInfo that replaces the shown location.
     */
    private static final int EDIT_COUNTRY = 5;
    // Fixed text mixed into the request signature
    private static final String HEAD_FIX_TEXT = "SIGN_SALT_PLACEHOLDER";
    /**
     * Family being edited, loaded once in onCreate and then mutated in place (icon path, version)
     * by the tasks before being persisted; every request reads its id and version from here.
     */
    private BLFamilyInfo           mBlFamilyInfo;
    private BLImageLoaderUtils     mBlImageLoaderUtils;
    private TextView               mFamilyNameView;
    private ImageView              mFamilyIconView;
    private TextView               mRoomCountView;
    private TextView               mCountryView;
    /**
     * Control-centre module of this family, reloaded on each initView; when it is null the switch
     * row is hidden and a click on the switch sends nothing.
     */
    private BLModuleInfo           mCtrlCentreModule;
    private LinearLayout           mQrLayout;
    private LinearLayout           mRoomListLayout;
    private LinearLayout           mIconLyaout;
    private LinearLayout           mCtrlLayout;
    private ImageView              mModuleEnableView;
    private Button mFamilyNumBtn;
    private Button                 mLocalElectricity;
    private LinearLayout mFamilyAddressBtn;
    /**
     * Location currently shown. It is filled from country data on load or from the country
     * screen's result, and handed back to that screen as its starting value. When it is null, the
     * view shows the "unset" text.
     */
    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;
    private CountryContentProvider mCountryContentProvider;
    private View mTopLineView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_set_layout);
        setBackWhiteVisible();
        // The family id is this screen's only input, and every sub-screen receives it back under
        // the same extra key.
        String familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        mCountryContentProvider = CountryContentProvider.getInstance(this);
        // Views must be bound first, because the listener setup and both init calls below
        // dereference these fields.
        findView();
        setListener();
        initFamilyIconView();
        initLocationView();
    }

    private void findView() {
        mFamilyNumBtn = (Button) findViewById(R.id.btn_family_num);
        mLocalElectricity = (Button) findViewById(R.id.btn_local_electricity);
        mFamilyIconView = (ImageView) findViewById(R.id.fiamily_icon_view);
        mFamilyNameView = (TextView) findViewById(R.id.family_name_view);
        mRoomCountView = (TextView) findViewById(R.id.room_count_view);
        mCountryView = (TextView) findViewById(R.id.country_view);
        mModuleEnableView = (ImageView) findViewById(R.id.module_enable_view);
        mQrLayout = (LinearLayout) findViewById(R.id.family_qr_layout);
        mIconLyaout = (LinearLayout) findViewById(R.id.icon_layout);
        mRoomListLayout = (LinearLayout) findViewById(R.id.room_list_layout);
        mCtrlLayout = (LinearLayout) findViewById(R.id.ctrl_layout);
        mFamilyAddressBtn = (LinearLayout) findViewById(R.id.btn_family_address);
        mTopLineView = findViewById(R.id.v_top_line);
    }

    private void setListener() {
        mIconLyaout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The bean tells the image library which family's picture to update; the chosen
                // picture comes back as a local file path in onActivityResult.
                UpdateTypeBean typeBean = new UpdateTypeBean();
                typeBean.setUpdateCmd(0);
                typeBean.setId(mBlFamilyInfo.getFamilyId());
                typeBean.setIdType(String.valueOf(0));
                typeBean.setOrther(String.valueOf(10));
                Intent intent = new Intent(FamilySetActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", typeBean);
                startActivityForResult(intent, EDIT_ICON);
            }
        });
        mFamilyAddressBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FamilySetActivity.this, CountrySelectActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_VALUE", mMatchCountryProvinceInfo);
                startActivityForResult(intent, EDIT_COUNTRY);
            }
        });

        mLocalElectricity.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.setClass(FamilySetActivity.this, LocalElectricityActivity.class);
                startActivity(intent);
            }
        });
        mFamilyNumBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Runs on the application's shared executor; the task fetches the member list and
                // only then opens the member screen.
                new QueryFamilyNumTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });

        mQrLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.setClass(FamilySetActivity.this, FamilyQrActivity.class);
                startActivity(intent);
            }
        });

        mRoomListLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.setClass(FamilySetActivity.this, FamilyRoomListActivity.class);
                startActivity(intent);
                BLAppDataUploadUtils.UserClick.onClickFunEntry(2, 2);
            }
        });

        mModuleEnableView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The switch row is hidden when no module exists, and this check also keeps a
                // stray click from starting a task with a null module.
                if (mCtrlCentreModule != null) {
                    new EditStbChannelTask().execute(mCtrlCentreModule);
                }
            }
        });
    }

    private void initFamilyIconView() {
        // Both callbacks fall back to the default background, so a null bitmap or a failed or
        // unset icon path still leaves an image in the view.
        mBlImageLoaderUtils.displayImage(
                mBlFamilyInfo.getIconPath(), mFamilyIconView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        if (loadedImage != null) {
                            ((ImageView)view).setImageBitmap(loadedImage);
                        } else {
                            ((ImageView)view).setImageResource(R.drawable.default_family_bg);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        ((ImageView)view).setImageResource(R.drawable.default_family_bg);
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Data is read only for RESULT_OK, so a cancelled pick uploads nothing and a cancelled
        // country choice keeps the shown location.
        if (requestCode == EDIT_ICON && resultCode == Activity.RESULT_OK) {
            String localUrl = data.getStringExtra("INTENT_PHONE");
            new EditTaskFamilyIconTask().execute(localUrl);
        } else if (requestCode == EDIT_COUNTRY && resultCode == Activity.RESULT_OK) {
            mMatchCountryProvinceInfo = data.getParcelableExtra("INTENT_VALUE");
            refreshCountryView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uploads a new family icon; the single parameter is the local path of the picture file.
     */
    private class EditTaskFamilyIconTask extends AsyncTask<String, Void, EditFamilyIconResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(FamilySetActivity.this,
                                                             R.string.str_common_uploading);
            blProgressDialog.show();
        }

        @Override
        protected EditFamilyIconResult doInBackground(String... params) {
            // Every request needs a fresh timestamp and key. If fetching them fails the task
            // returns null, and onPostExecute only dismisses the dialog.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilySetActivity.this);
            EditFamilyIconResult editFamilyIconResult = null;
            if (timestampResult != null && timestampResult.getError() == 0) {
                EditFamilyIconParam upFamilyIconParam = new EditFamilyIconParam();
                upFamilyIconParam.setUserid(AppContents.getUserInfo().getUserId());
                upFamilyIconParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                // Sends the version held locally; on success the version in the reply replaces it.
                upFamilyIconParam.setVersion(mBlFamilyInfo.getVersion());
                String json = JSON.toJSONString(upFamilyIconParam);
                // Only the JSON body is encrypted with the key; the picture file is attached
                // separately as picdata.
                byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                // For timestamp T and user U the MD5 input is json + fixed text + T + U, in that
                // order, and T is also sent in the header so both sides use the same value.
                UserHeadParam userHeadParam = new UserHeadParam(
                        timestampResult.getTimestamp(), BLEncryptUtils
                        .MD5String(json + HEAD_FIX_TEXT
                                   + timestampResult.getTimestamp() + AppContents.getUserInfo()
                                           .getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                FilePostParam filePostParam = new FilePostParam();
                filePostParam.setText(data);
                filePostParam.setPicdata(new File(params[0]));
                // Posts the header, encrypted text and picture file in one request and parses the
                // reply as EditFamilyIconResult.
                editFamilyIconResult =
                        new BLHttpPostFileAccessor(FamilySetActivity.this).execute(
                                BLApiUrls.Family.EDIT_FAMILY_ICON(),
                                userHeadParam, filePostParam, EditFamilyIconResult.class);
            }
            return editFamilyIconResult;
        }

        @Override
        protected void onPostExecute(EditFamilyIconResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // On success the server's icon path and version are stored and persisted, then the
            // image is reloaded from the new path, so the next edit sends the version the server
            // just returned.
            if (result != null && result.getError() == 0) {
                mBlFamilyInfo.setIconPath(result.getIconpath());
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                initFamilyIconView();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate makes the room count and module switch reflect
        // changes made in sub-screens started with startActivity.
        initView();
    }

    private void initView() {
        setTitle(mBlFamilyInfo.getName());
        if (mBlFamilyInfo != null) {
            mFamilyNameView.setText(mBlFamilyInfo.getName());
            try {
                // The count comes from the local room relation table, not the server, and is
                // formatted into the string resource as text.
                int roomCount =
                        new FamilyRoomRelationDao(getHelper())
                                .queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()).size();
                mRoomCountView.setText(getString(R.string.str_settings_place_number_of_room, "" + roomCount));
            } catch (SQLException e) {
                // A database error only logs, leaving the room count text as it was.
                e.printStackTrace();
            }
        }
        initModuleEnableView();
    }

    private void initLocationView() {
        // The callback treats state 0 as country data being ready. Only then are the family's
        // saved country, province and city codes matched. With no saved location nothing is
        // refreshed.
        mCountryContentProvider.initData(new OnCountryDataDownLoadListener() {
            @Override
            public void onDownLoad(int state) {
                if (state == 0){
                    FamilyLocation location = mBlFamilyInfo.getLocationObject();
                    if (location!=null){
                        mMatchCountryProvinceInfo = mCountryContentProvider.matchCountryProvinceByCode(location.getCountry(), location.getProvince(), location.getCity());
                        refreshCountryView();
                    }
                }
            }
        });

    }

    private void refreshCountryView() {
        // Builds "country province city", appending each later part with a leading space only when
        // present; a match with country and province but no city gives "country province".
        if (mMatchCountryProvinceInfo != null){
            mCountryView.setText(mMatchCountryProvinceInfo.getCountryInfo().getCountry());
            if (mMatchCountryProvinceInfo.getProvincesInfo() != null){
                mCountryView.append(" ");
                mCountryView.append(mMatchCountryProvinceInfo.getProvincesInfo().getProvince());
            }
            if (mMatchCountryProvinceInfo.getCityInfo() != null){
                mCountryView.append(" ");
                mCountryView.append(mMatchCountryProvinceInfo.getCityInfo().getCity());
            }
        }else {
            mCountryView.setText(R.string.str_settings_safety_unsetting);
        }
    }

    private void initModuleEnableView() {
        try {
            // A flag of 2 is drawn as off and any other value as on; the same rule is used after a
            // toggle in EditStbChannelTask.
            mCtrlCentreModule =
                    new BLModuleInfoDao(getHelper()).queryCtrCentreModuleInfo(mBlFamilyInfo.getFamilyId());
            if (mCtrlCentreModule == null) {
                mCtrlLayout.setVisibility(View.GONE);
            } else {
                mCtrlLayout.setVisibility(View.VISIBLE);
                mModuleEnableView.setImageResource(
                        mCtrlCentreModule.getFlag() == 2 ?
                                R.drawable.switch_off : R.drawable.switch_on);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the authorization center for this family.
     */
    public void authCenter(View view) {
        Intent intent = new Intent();
        intent.setClass(this, AuthCenterActivity.class);
        intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
        startActivity(intent);
    }


    /**
     * Toggles the control-centre module's flag on the server and then locally.
     */
    private class EditStbChannelTask extends AsyncTask<BLModuleInfo, Void, FamilyEditResult> {

        private BLProgressDialog progressDialog;
        private BLModuleInfo     info;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(FamilySetActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(BLModuleInfo... params) {
            // Kept in a field so onPostExecute flips and saves the same module object that was
            // sent.
            info = params[0];
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilySetActivity.this);
            FamilyEditResult familyEditResult = null;
            if (timestampResult != null && timestampResult.getError() == 0) {
                UpdateModuleflagParam updateModuleflagParam = new UpdateModuleflagParam();
                updateModuleflagParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                updateModuleflagParam.setModuleid(info.getModuleId());
                updateModuleflagParam.setUserid(AppContents.getUserInfo().getUserId());
                updateModuleflagParam.setVersion(mBlFamilyInfo.getVersion());
                // New flag: 2 becomes 0 and any other value becomes 2; for example a module with
                // flag 0 is sent with new flag 2 and then drawn as off.
                updateModuleflagParam.setNewflag(
                        info.getFlag() == 2 ?
                                0 :
                                2);
                String json = JSON.toJSONString(updateModuleflagParam);
                byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam userHeadParam = new UserHeadParam(
                        timestampResult.getTimestamp(), BLEncryptUtils
                        .MD5String(json + HEAD_FIX_TEXT
                                   + timestampResult.getTimestamp() + AppContents.getUserInfo()
                                           .getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                // This accessor takes the family id separately alongside the signed header and the
                // encrypted body, and parses the reply as FamilyEditResult.
                familyEditResult =
                        new FamilyHttpPostAccesser(FamilySetActivity.this).execute(
                                BLApiUrls.Family.EDIT_MODULE_FLAG(),
                                mBlFamilyInfo.getFamilyId(), userHeadParam, data,
                                FamilyEditResult.class);
            }
            return familyEditResult;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Only a successful reply changes anything. The family version is updated, then the
            // local flag is flipped by the same rule as the request, saved and redrawn. On failure
            // the switch keeps its old image.
            if (result != null && result.getError() == 0) {
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                try {
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                    info.setFlag(
                            info.getFlag() == 2 ?
                                    0 :
                                    2);
                    blModuleInfoDao.createOrUpdate(info);
                    mModuleEnableView.setImageResource(
                            info.getFlag() == 2 ?
                                    R.drawable.switch_off : R.drawable.switch_on);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * 家庭成员列表Task
     */
    class QueryFamilyNumTask extends AsyncTask<Void, Void, BLGetUserInfoResult> {
        /**
         * Dialog shown from pre-execute until the result arrives.
         */
        BLProgressDialog progressDialog;
        /**
         * Kept as a field so onPostExecute can hand the raw member query result to the member
         * screen alongside the user details.
         */
        private FamilyNumResult familyNumResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(FamilySetActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLGetUserInfoResult doInBackground(Void... params) {

            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilySetActivity.this);

            BLGetUserInfoResult blGetUserInfoResult = null;

            if(null != timestampResult && 0 == timestampResult.getError()){

                // Reuses the icon parameter type but fills only user id and family id, with no
                // version.
                EditFamilyIconParam editFamilyIconParam = new EditFamilyIconParam();
                editFamilyIconParam.setUserid(AppContents.getUserInfo().getUserId());
                editFamilyIconParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                String json = JSON.toJSONString(editFamilyIconParam);
                byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam userHeadParam =
                        new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils
                                .MD5String(json + HEAD_FIX_TEXT
                                                   + timestampResult.getTimestamp()
                                                   + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                familyNumResult =
                        new BLHttpPostAccessor(FamilySetActivity.this).execute(BLApiUrls.Family.FAMILY_NUM_QUERY(), userHeadParam, data,
                                                                               FamilyNumResult.class);
                // Member details are fetched only after a successful query that returns a member
                // list; otherwise the task returns null.
                if (familyNumResult != null && familyNumResult.getError() == 0
                    && familyNumResult.getFamilymember() != null) {
                    List<BLGetUserInfoResult.UserInfo> infos = new ArrayList<>();
                    List<String> uids = new ArrayList<>();
                    // User ids are sent in batches of up to 20, with a final batch at the last
                    // member. For 45 members, calls go out at 20, 40 and then 5 ids, and infos
                    // ends with 45 entries.
                    for (FamilyNumResult.FamilyNumInfo info : familyNumResult.getFamilymember()) {
                        uids.add(info.getUserid());
                        if (uids.size() == 20
                            || familyNumResult.getFamilymember().indexOf(info) == familyNumResult.getFamilymember().size() - 1) {
                            blGetUserInfoResult = BLAccount.getUserInfo(uids);
                            if (blGetUserInfoResult != null && blGetUserInfoResult.getError() == 0) {
                                infos.addAll(blGetUserInfoResult.getInfo());
                                uids.clear();
                            } else {
                                // Any failed batch aborts the loop and returns the failing result,
                                // so onPostExecute shows the network error toast.
                                return blGetUserInfoResult;
                            }
                        }
                    }
                    // Replaces the last batch's info with the details gathered from all batches,
                    // so the returned result describes every member.
                    if (blGetUserInfoResult != null) {
                        blGetUserInfoResult.setInfo(infos);
                    }
                }
            }
            
            return blGetUserInfoResult;
        }

        @Override
        protected void onPostExecute(BLGetUserInfoResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A null result covers a failed timestamp, a failed member query or a missing member
            // list, and all of these show the network error toast.
            if (result != null && result.getError() == 0) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY", mBlFamilyInfo);

                // Copies into an ArrayList because putParcelableArrayListExtra takes that type.
                ArrayList<BLGetUserInfoResult.UserInfo> list = new ArrayList<>();
                list.addAll(result.getInfo());
                intent.putParcelableArrayListExtra("INTENT_ARRAY", list);

                // The raw member query result is passed along with the user details.
                intent.putExtra("INTENT_ACTION", familyNumResult);
                intent.setClass(FamilySetActivity.this, FamilyNumActivity.class);
                startActivity(intent);
            } else {
                BLToast.show(FamilySetActivity.this, R.string.err_network);
            }
        }
    }

}
