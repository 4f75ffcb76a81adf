/*
 * Lets the user back up the buttons and infrared codes of one remote module to a server, with a
 * brand, an optional model and an optional picture, and update that backup later. On start the
 * module's buttons are read from the local database into upload objects, and a background query
 * looks for an earlier backup of the same module that fills in the form. Submitting uploads the
 * picked picture first when one was chosen, then fetches a timestamp, builds the JSON request body
 * by hand and posts it. The picture path, the compression flag, the existing backup record and the
 * share tag on the share icon are shared between the UI callbacks and the two background tasks.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.service.PicHttpMethod;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.RmBackUpData;
import cn.com.broadlink.econtrol.plus.http.data.RmBackUpData.BackUpCodeData;
import cn.com.broadlink.econtrol.plus.http.data.RmBackUpData.BackUpCodeData.CodeListBean;
import cn.com.broadlink.econtrol.plus.http.data.RmBackUpData.BackUpData;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult.UserBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLAlert.DialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RmBackUpActivity extends TitleActivity {

    /**
     * Request codes that tell onActivityResult whether a picture came from the camera or from the
     * gallery.
     */
    private static final int       FROMCAMERA                  = 1;
    private static final int       FROMALBUN                   = 2;

    private BLRoomInfo             mRoomInfo;
    private BLModuleInfo           mModuleInfo;

    private EditText               mInputBrand;
    private EditText               mInputModel;

    /**
     * Filled once in initData from the database and sent unchanged as the button list of every
     * submit.
     */
    private List<BackUpCodeData>   mBackupBtns                 = new ArrayList<RmBackUpData.BackUpCodeData>();

    /**
     * Server path of the picture, either returned by postPic or taken from the first picfile entry
     * of an existing backup; empty means no picture is sent.
     */
    private String                 mUploadIconPath;
    /**
     * Local file path of the picture picked during this session; postPic runs only when it is
     * non-empty.
     */
    private String                 mSelectIconPath;

    private RelativeLayout         mPicLayout;
    private ImageView              mSelecImgView;
    private ImageView              mShowPicView;

    private Button                 mSubmit;
    private RelativeLayout         mSeletShareView;
    private ImageView              mSelecShareIcon;

    private TextView               mLastBackUpTime;

    private RelativeLayout         mReqView, mRestartReqView;

    private LinearLayout           mLoadingView;

    private FrameLayout            mAddOrUpdateView;

    /**
     * Existing backup record for this module, or null when the query found none or failed.
     */
    private UserBrandInfo          mUserBrandInfo;

    private Button                 mFailTry;

    /**
     * Camera shots are compressed in onActivityResult and clear this flag, while gallery picks set
     * it so postPic compresses them just before upload.
     */
    private boolean                mIsNeedCompress             = true;

    /**
     * Views are looked up before initData and initView because both use them, and the module from
     * the intent has to be read first since every later step reads mModuleInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.rm_back_up_layout);

        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");

        findView();
        initData();
        initView();
        setListener();
        new QueryBackUpStatusTask().execute();

    }

    private void findView() {
        mInputBrand = (EditText) findViewById(R.id.input_brand);
        mInputModel = (EditText) findViewById(R.id.input_model);
        mSubmit = (Button) findViewById(R.id.submit);
        mShowPicView = (ImageView) findViewById(R.id.back_show_pic);
        mPicLayout = (RelativeLayout) findViewById(R.id.pic_layout);
        mSelecImgView = (ImageView) findViewById(R.id.select_pic);
        mSeletShareView = (RelativeLayout) findViewById(R.id.select_share_view);
        mSelecShareIcon = (ImageView) findViewById(R.id.select_share_icon);
        mLastBackUpTime = (TextView) findViewById(R.id.rm_last_back_time);
        mReqView = (RelativeLayout) findViewById(R.id.req_view);
        mLoadingView = (LinearLayout) findViewById(R.id.loadingView);
        mRestartReqView = (RelativeLayout) findViewById(R.id.restart_req_View);
        mAddOrUpdateView = (FrameLayout) findViewById(R.id.add_back);
        mFailTry = (Button) findViewById(R.id.fail_retry);
    }

    /**
     * Copies each button of this module, with its codes, from the local database into mBackupBtns.
     * A SQLException is only logged, which can leave the room unset and the list partly filled or
     * empty.
     */
    private void initData() {
        try {
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            mRoomInfo = familyRoomRelationDao.queryRoomInfoByModuleInfo(mModuleInfo);
            BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
            List<BLRmButtonInfo> btns = btnDao.queryBtnlistWithCode(mModuleInfo.getModuleId());
            // For module types 25 and 24, the first type-3 button with extend "12" is left out of the backup
            if (mModuleInfo.getType() == BLModuleType.RM_NEW_STB || mModuleInfo.getType() == BLModuleType.RM_NEW_TV) {
                for (BLRmButtonInfo blRmButtonInfo : btns) {
                    if (blRmButtonInfo.getType() == 3
                            && !TextUtils.isEmpty(blRmButtonInfo.getExtend()) && blRmButtonInfo.getExtend().equals("12")) {
                        btns.remove(blRmButtonInfo);
                        break;
                    }
                }
            }
            // Each database button becomes one BackUpCodeData; a button with no codes gets no code
            // list, and getJsonString then writes no codeList key for it.
            for (BLRmButtonInfo blRmButtonInfo : btns) {
                BackUpCodeData backUpCodeData = new BackUpCodeData();
                backUpCodeData.setChannelId(blRmButtonInfo.getChannelId());
                if (blRmButtonInfo.getCodeList() != null && blRmButtonInfo.getCodeList().size() > 0) {
                    List<CodeListBean> beans = new ArrayList<>();
                    for (BLRmButtonCodeInfo info : blRmButtonInfo.getCodeList()) {
                        CodeListBean codeListBean = new CodeListBean();
                        codeListBean.setButtonId(info.getButtonId());
                        // Codes are stored as hex strings and converted to raw bytes here;
                        // getJsonString later writes them out as arrays of numbers.
                        codeListBean.setCode(BLCommonUtils.hexStringToByte(info.getCode()));
                        codeListBean.setDelay(info.getDelay());
                        codeListBean.setOrderIndex(info.getOrderIndex());
                        beans.add(codeListBean);
                    }
                    backUpCodeData.setCodeList(beans);
                }
                backUpCodeData.setFunction(blRmButtonInfo.getFunction());
                backUpCodeData.setIndex(blRmButtonInfo.getIndex());
                backUpCodeData.setName(blRmButtonInfo.getName());
                backUpCodeData.setOrderIndex(blRmButtonInfo.getOrderIndex());
                backUpCodeData.setType(blRmButtonInfo.getType());
                backUpCodeData.setBackgroud(blRmButtonInfo.getBackgroud());
                backUpCodeData.setExtend(blRmButtonInfo.getExtend());
                mBackupBtns.add(backUpCodeData);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the share option for air-conditioner modules and sets their share tag to "0", so a
     * submit for them sends share "0".
     */
    private void initView() {
        setBackWhiteVisible();
        setTitle(getString(R.string.str_rm_backup_title));
        if(mModuleInfo.getType() == BLModuleType.RM_AC){
            mSeletShareView.setVisibility(View.GONE);
            mSelecShareIcon.setTag("0");
        }
        // The back button leaves at once when a backup already exists; otherwise it asks first,
        // and only the negative "give up" choice calls back().
        setLeftButtonOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                if (mUserBrandInfo != null) {
                    back();
                } else {
                    BLAlert.showDilog(RmBackUpActivity.this, null, getString(R.string.str_giveup_dialog_msg),
                            getString(R.string.str_continute_write), getString(R.string.str_common_give_up), new DialogOnClickListener() {

                                // The positive "continue writing" choice has an empty handler, so
                                // the page stays open.
                                @Override
                                public void onPositiveClick() {

                                }

                                @Override
                                public void onNegativeClick() {
                                    back();
                                }
                            });
                }
            }
        });

        // Caps brand and model input at 40 UTF-8 bytes (39 fit), counting bytes rather than
        // characters so multi-byte text is cut sooner.
        mInputBrand.addTextChangedListener(new ByteLimitWatcher(mInputBrand, null, 40));
        mInputModel.addTextChangedListener(new ByteLimitWatcher(mInputModel, null, 40));
    }

    private void setListener() {
        mPicLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String[] items = new String[]{getString(R.string.str_common_take_photo),
                        getString(R.string.str_common_choose_from_photos)};
                // Position 0 takes a photo and position 1 picks from the gallery; both come back
                // through onActivityResult.
                BLListAlert.showAlert(RmBackUpActivity.this, null, items, new BLListAlert.OnItemClickLister() {

                    @Override
                    public void onClick(int position) {
                        switch (position) {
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
        });

        mSubmit.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Brand is the one required field; model and picture may be left empty.
                if (!TextUtils.isEmpty(mInputBrand.getText())) {
                    new RmBackUpTask().execute();
                } else {
                    BLToast.show(RmBackUpActivity.this, getString(R.string.str_brand_name_empty));
                }

            }
        });

        mSeletShareView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(RmBackUpActivity.this, RmUserLibExplainActivity.class);
                startActivity(intent);

            }
        });

        // The icon's tag holds the share choice as "1" or "0", and that tag is read directly as
        // the share value when submitting.
        mSelecShareIcon.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String tag = (String) v.getTag();
                changeSelectView(tag);
            }
        });

        // Retrying simply runs the status query again, which shows the loading view and hides the
        // retry view before it starts.
        mFailTry.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                new QueryBackUpStatusTask().execute();

            }
        });
    }

    /**
     * Toggles the share tag: "1" becomes "0", and any other value, null included, becomes "1", and
     * the icon image is swapped to match.
     */
    private void changeSelectView(String tag) {
        String select = "0";
        if (!TextUtils.isEmpty(tag) && tag.equals("1")) {
            select = "0";
        } else {
            select = "1";
        }
        mSelecShareIcon.setTag(select);
        mSelecShareIcon.setImageDrawable("1".equals(select) ? getResources().getDrawable(R.drawable.select_share_icon) : getResources().getDrawable(
                R.drawable.select_share_unselected));
    }

    /**
     * The dialog cannot be cancelled, so its one button is the only way out, and that button
     * closes the dialog and finishes the activity.
     */
    private void showBackSucDialog() {
        Dialog dialog = new Dialog(this, R.style.PermissionDialog);
        dialog.setContentView(R.layout.rm_bakcup_suc_dialog_layout);
        Button btnGot = (Button) dialog.findViewById(R.id.btn_got_it);
        btnGot.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Asks the camera to write the full image into temp.png in the cache folder; onActivityResult
     * reads the same path, so both places must keep the name in step.
     */
    private void initCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // FileProvider needs an authority string that matches a provider declared for the app; the
        // file URI is handed to the camera app through it.
        Uri outputFileUri = FileProvider.getUriForFile(RmBackUpActivity.this, "cn.com.broadlink.econtrol.plus.fileprovider",
                new File(BLStorageUtils.CACHE_PATH, "temp.png"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, FROMCAMERA);
    }

    /**
     * Opens the gallery picker on external images; the chosen item comes back as a content URI in
     * the result intent.
     */
    private void startToImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, FROMALBUN);
    }

    /**
     * A result that is cancelled or not OK leaves mSelectIconPath as it was, so an earlier pick is
     * still shown and uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FROMCAMERA && resultCode == RESULT_OK) {
            // The camera shot is compressed to a new JPEG right away and the flag is cleared so
            // postPic does not compress it again.
            mSelectIconPath = getCompressPic(BLStorageUtils.CACHE_PATH + File.separator + "temp.png");
            mIsNeedCompress = false;
        }
        if (requestCode == FROMALBUN && resultCode == RESULT_OK) {

            if (data != null) {
                // The gallery URI is turned into a file path here; the file is compressed later,
                // inside postPic.
                mSelectIconPath = BLCommonUtils.getPhotoPath(this, data.getData());
                mIsNeedCompress = true;
            }
        }
        // Runs for any request code, so it redisplays whichever local picture path is currently
        // set.
        if (!TextUtils.isEmpty(mSelectIconPath)) {
            mSelecImgView.setVisibility(View.VISIBLE);
            BLImageLoaderUtils.getInstence(RmBackUpActivity.this).displayImage(mSelectIconPath, mSelecImgView, null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Serializes the backup request with org.json field by field, nesting the module data under
     * "data" next to namespace and name. Each code byte is written as a signed number, so a byte
     * 0xFF appears as -1. A JSONException is logged and null is returned.
     */
    private String getJsonString(RmBackUpData data) {
        try {
            JSONObject base = new JSONObject();
            JSONObject dataOb = new JSONObject();

            dataOb.put("brand", data.getData().getBrand());
            dataOb.put("model", data.getData().getModel());
            dataOb.put("familyName", data.getData().getFamilyName());
            dataOb.put("irId", data.getData().getIrId());
            dataOb.put("moduleName", data.getData().getModuleName());
            dataOb.put("moduleid", data.getData().getModuleid());
            dataOb.put("nickName", data.getData().getNickName());

            JSONArray picArray = new JSONArray();
            // Assumes the picfile list is set; RmBackUpTask always sets it, possibly empty.
            for (String pic : data.getData().getPicfile()) {
                picArray.put(pic);
            }

            dataOb.put("picfile", picArray);

            dataOb.put("roomName", data.getData().getRoomName());
            dataOb.put("type", data.getData().getType());
            dataOb.put("userId", data.getData().getUserId());
            dataOb.put("extend", data.getData().getExtend());
            dataOb.put("share", data.getData().isShare());

            JSONArray dataArray = new JSONArray();
            for (BackUpCodeData backUpCodeData : data.getData().getData()) {
                JSONObject irObject = new JSONObject();
                irObject.put("channelId", backUpCodeData.getChannelId());
                irObject.put("function", backUpCodeData.getFunction());
                irObject.put("index", backUpCodeData.getIndex());
                irObject.put("name", backUpCodeData.getName());
                irObject.put("orderIndex", backUpCodeData.getOrderIndex());
                irObject.put("type", backUpCodeData.getType());
                // The getter is named getBackgroud but the key written is "background".
                irObject.put("background", backUpCodeData.getBackgroud());
                irObject.put("extend", backUpCodeData.getExtend());

                // Buttons without codes are written without a codeList key rather than with an
                // empty array.
                if (backUpCodeData.getCodeList() != null && backUpCodeData.getCodeList().size() > 0) {
                    JSONArray codeBeanArray = new JSONArray();
                    for (CodeListBean bean : backUpCodeData.getCodeList()) {
                        JSONObject codeListBean = new JSONObject();
                        codeListBean.put("buttonId", bean.getButtonId());
                        codeListBean.put("codeId", bean.getCodeId());
                        codeListBean.put("delay", bean.getDelay());
                        codeListBean.put("orderIndex", bean.getOrderIndex());

                        JSONArray bytes = new JSONArray();
                        byte[] code = bean.getCode();
                        for (int i = 0; i < code.length; i++) {
                            bytes.put(code[i]);
                        }

                        codeListBean.put("code", bytes);

                        codeBeanArray.put(codeListBean);
                    }
                    irObject.put("codeList", codeBeanArray);
                }
                dataArray.put(irObject);
            }
            dataOb.put("data", dataArray);

            base.put("data", dataOb);
            base.put("namespace", data.getNamespace());
            base.put("name", data.getName());

            return base.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Submits the backup on a background thread while a progress dialog blocks the screen;
     * onPostExecute shows the success dialog or the server message.
     */
    private class RmBackUpTask extends AsyncTask<Void, Void, BaseResult> {

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RmBackUpActivity.this);
            progressDialog.show();
        }

        /**
         * Returns null when the picture upload fails, or when the timestamp request fails or
         * reports a non-zero error; the timestamp is only checked here, not put into the body.
         */
        @Override
        protected BaseResult doInBackground(Void... params) {
            boolean result = true;
            // The picture is uploaded before the backup so the server path it returns can go into
            // picfile.
            if (!TextUtils.isEmpty(mSelectIconPath)) {
                result = postPic();
            }
            if (result) {
                RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RmBackUpActivity.this);
                if (timestampResult != null && timestampResult.getError() == 0) {
                    RmBackUpData backUpData = new RmBackUpData();
                    backUpData.setNamespace("ircode");
                    backUpData.setName("shareircode");

                    BackUpData data = new BackUpData();
                    data.setUserId(AppContents.getUserInfo().getUserId());
                    data.setModuleid(mModuleInfo.getModuleId());
                    data.setData(mBackupBtns);

                    if (mRoomInfo != null) {
                        data.setRoomName(mRoomInfo.getName());
                    }
                    if (!TextUtils.isEmpty(mInputBrand.getText())) {
                        data.setBrand(mInputBrand.getText().toString());
                    }
                    if (!TextUtils.isEmpty(mInputModel.getText())) {
                        data.setModel(mInputModel.getText().toString());
                    }
                    List<String> pics = new ArrayList<>();
                    if (!TextUtils.isEmpty(mUploadIconPath)) {
                        pics.add(mUploadIconPath);
                    }
                    data.setPicfile(pics);
                    data.setFamilyName(HomePageActivity.mBlFamilyInfo.getName());
                    data.setModuleName(mModuleInfo.getName());
                    data.setNickName(AppContents.getUserInfo().getUserNickName());
                    // The share value is the icon tag, "1" or "0", set by initView,
                    // changeSelectView or the status query.
                    data.setShare((String) mSelecShareIcon.getTag());
                    // When updating an existing backup its irId and type are reused so the server
                    // updates that record; a first backup sends no irId and the module's pid as
                    // type.
                    if (mUserBrandInfo != null) {
                        data.setIrId(mUserBrandInfo.getIrid());
                        data.setType(mUserBrandInfo.getType());
                    } else {
                        data.setType(getModuleTypePid());
                    }
                    data.setExtend(mModuleInfo.getExtend());

                    backUpData.setData(data);
                    String jsonString = getJsonString(backUpData);
                    UserHeadParam headParam = new UserHeadParam();
                    headParam.setUserid(AppContents.getUserInfo().getUserId());
                    headParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                    BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(RmBackUpActivity.this);
                    // The user and family ids travel in the request header and the JSON string is
                    // the body; the reply is parsed into BaseResult.
                    return postAccessor.execute(BLApiUrls.RM_BACKUP_FEEDBACK(), headParam, jsonString, BaseResult.class);
                }
            }
            return null;
        }

        /**
         * A null result only closes the progress dialog and shows nothing, while a non-zero status
         * shows the server's message as a toast.
         */
        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);

            // Nothing is touched once the activity is finishing, so no dialog is shown on a
            // closing window.
            if (isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            if (result != null && result.getStatus() == 0) {
                showBackSucDialog();
            } else if (result != null) {
                BLCommonUtils.toastShow(RmBackUpActivity.this, result.getMsg());
            }

        }
    }

    /**
     * Asks the server which backups the user has for this module's pid, then shows either the form
     * or the retry view.
     */
    private class QueryBackUpStatusTask extends AsyncTask<String, Void, UserBrandInfoResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingView.setVisibility(View.VISIBLE);
            mRestartReqView.setVisibility(View.GONE);
        }

        /**
         * The pid list holds just this module's pid, which can be null for a custom panel without
         * a pid in extend.
         */
        @Override
        protected UserBrandInfoResult doInBackground(String... params) {
            BLIRServicePresenter presenter = new BLIRServicePresenter(RmBackUpActivity.this);
            List<String> pids = getPids();
            return presenter.queryUserBrand(pids, null, AppContents.getUserInfo().getUserId());
        }

        @Override
        protected void onPostExecute(UserBrandInfoResult result) {
            super.onPostExecute(result);

            if (isFinishing()) {
                return;
            }
            // Status 0 counts as success even when no matching backup exists; mUserBrandInfo is
            // then null and the form stays empty for a first backup.
            if (result != null && result.getStatus() == 0) {
                mUserBrandInfo = hasBackUpdata(result);
                mReqView.setVisibility(View.GONE);
                mAddOrUpdateView.setVisibility(View.VISIBLE);
            } else {
                mReqView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                mRestartReqView.setVisibility(View.VISIBLE);
            }
            // With an existing backup the form is prefilled, the submit button turns into an
            // update button and the last backup time is shown.
            if (mUserBrandInfo != null) {
                mInputBrand.setText(mUserBrandInfo.getBrand());
                mInputModel.setText(mUserBrandInfo.getModel());
                if (mUserBrandInfo.getPicfile() != null && mUserBrandInfo.getPicfile().size() > 0) {
                    // The saved server path is kept as mUploadIconPath so an update without a new
                    // picture sends the old picture again.
                    mUploadIconPath = mUserBrandInfo.getPicfile().get(0);
                    String path = BLApiUrls.getBackupIconPath(mUploadIconPath);
                    BLImageLoaderUtils.getInstence(RmBackUpActivity.this).displayImage(path, mSelecImgView, null);
                }
                mSubmit.setText(getString(R.string.str_backup_update));
                mLastBackUpTime.setVisibility(View.VISIBLE);
                String time = BLDateUtils.getTimeByTimeZone(mUserBrandInfo.getSharetime(), 8, "yyyy-MM-dd HH:mm:ss");
                mLastBackUpTime.setText(String.format(getString(R.string.str_backup_last_time), time));
                // A blank share value from the server defaults the tag to "1"; the image choice
                // below reads the server value directly rather than the tag.
                if (!TextUtils.isEmpty(mUserBrandInfo.isShare())) {
                    mSelecShareIcon.setTag(mUserBrandInfo.isShare());
                } else {
                    mSelecShareIcon.setTag("1");
                }
                mSelecShareIcon.setImageDrawable("1".equals(mUserBrandInfo.isShare()) ? getResources().getDrawable(R.drawable.select_share_icon) : getResources()
                        .getDrawable(R.drawable.select_share_unselected));
            }

            // The sample picture shown to the user is chosen by the app language.
            if (BLCommonUtils.isZh(RmBackUpActivity.this)) {
                mShowPicView.setImageDrawable(getResources().getDrawable(R.drawable.brand_pic_show_icon_zh));
            } else {
                mShowPicView.setImageDrawable(getResources().getDrawable(R.drawable.brand_pic_show_icon));
            }
        }

    }

    /**
     * Returns the first backup whose moduleid equals this module's id, or null when the list is
     * null, empty or has no match.
     */
    private UserBrandInfo hasBackUpdata(UserBrandInfoResult result) {
        if (result.getIrcodeList() != null && result.getIrcodeList().size() > 0) {
            for (UserBrandInfo info : result.getIrcodeList()) {
                if (mModuleInfo.getModuleId().equals(info.getModuleid())) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the single pid in a list, since the brand query takes a list.
     */
    private List<String> getPids() {
        List<String> pids = new ArrayList<String>();
        pids.add(getModuleTypePid());
        return pids;
    }

    /**
     * A custom panel reads its pid from the "pid" key of the module's extend JSON, and returns
     * null when extend is empty or does not parse to an object. Any other type is mapped from the
     * module type by BLCommonUtils.rmModuleType2Pid.
     */
    private String getModuleTypePid() {
        if (mModuleInfo.getType() == BLModuleType.RM_CUSTONM_PANEL_TYPE) {
            if (!TextUtils.isEmpty(mModuleInfo.getExtend())) {
                com.alibaba.fastjson.JSONObject ext = com.alibaba.fastjson.JSONObject.parseObject(mModuleInfo.getExtend());
                if (ext != null) {
                    return ext.getString("pid");
                }
            }
            return null;
        } else {
            return BLCommonUtils.rmModuleType2Pid(mModuleInfo.getType());
        }
    }

    /**
     * Runs on the RmBackUpTask thread. It compresses gallery pictures first, uploads the file
     * under its own file name and, when the reply has status 0, stores the returned filepath in
     * mUploadIconPath. An empty reply, a reply that is not JSON or a non-zero status returns
     * false.
     */
    private boolean postPic() {
        if (mIsNeedCompress) {
            mSelectIconPath = getCompressPic(mSelectIconPath);
        }
        // Takes the text after the last separator as the upload name, for example "1700.jpg" from
        // "/cache/1700.jpg".
        int type = mSelectIconPath.lastIndexOf(File.separator);
        String name = mSelectIconPath.substring(type + 1);
        String picPath = PicHttpMethod.uploadImage(this, BLApiUrls.RM_BACKUP_PIC(), new File(mSelectIconPath), name);

        if (!TextUtils.isEmpty(picPath)) {
            com.alibaba.fastjson.JSONObject object;
            try {
                object = JSON.parseObject(picPath);
            } catch (com.alibaba.fastjson.JSONException e) {
                return false;
            }
            // fastjson's getIntValue gives 0 when the key is absent, so a reply without a status
            // field counts as success.
            int status = object.getIntValue("status");
            if (object != null && status == 0) {
                mUploadIconPath = object.getString("filepath");
                return true;
            }
        }

        return false;

    }

    /**
     * Reads the picture with 1920 and 1080 passed as size bounds, saves it as a JPEG in the cache
     * folder with a quality chosen from the bitmap, and returns the new path. The name comes from
     * the current time in milliseconds, so each call writes a new file and leaves the source
     * untouched.
     */
    private String getCompressPic(String path) {
        String name = String.valueOf(System.currentTimeMillis()) + ".jpg";
        Bitmap bitmap = BLBitmapUtils.getBitmapFromFile(new File(path), 1920, 1080);
        BLFileUtils.saveBitmapToFile(bitmap, CompressFormat.JPEG, BLFileUtils.getCompressQuality(bitmap), BLStorageUtils.CACHE_PATH,
                name);
        return BLStorageUtils.CACHE_PATH + File.separator + name;
    }

    /**
     * TextWatcher that keeps an EditText's UTF-8 length under byteLength by trimming newly
     * inserted text, and forwards every callback to an optional wrapped watcher.
     */
    public class ByteLimitWatcher implements TextWatcher {

        private int byteLength;

        private EditText editText;

        private TextWatcher watcher;

        public ByteLimitWatcher(EditText editText, TextWatcher watcher, int byteLength) {
            this.editText = editText;
            this.watcher = watcher;
            // A limit of zero or less is stored as 0, which turns the trimming off.
            this.byteLength = byteLength > 0 ? byteLength : 0;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (watcher != null) {
                watcher.beforeTextChanged(s, start, count, after);
            }
        }

        /**
         * Only insertions are checked (count above zero); deletions pass through unchanged.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s != null) {
                if (count > 0) {
                    try {
                        if (byteLength > 0) {
                            // Shorten the inserted text until the whole text is below the byte limit
                            int end = count;
                            String newStr = "";
                            // Starts from the full text and drops the last inserted character on
                            // each pass until the text is under the limit. With a limit of 40,
                            // typing "abc" after 38 ASCII bytes gives 41, then 40, then 39 bytes,
                            // so "ab" is removed and the cursor goes to 39.
                            do {
                                newStr = s.toString().substring(0, start + end) + s.toString().substring(start + count);
                            } while (newStr.getBytes("utf-8").length >= byteLength && end-- > 0);

                            // setText fires this watcher again with the shortened text, which is
                            // then under the limit and left alone, so the second pass ends without
                            // another change.
                            if (!newStr.equals(s.toString())) {
                                editText.setText(newStr);
                                editText.setSelection(start + end);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            }
            // The wrapped watcher receives the original callback arguments, even when the text was
            // just replaced above.
            if (watcher != null) {
                watcher.onTextChanged(s, start, before, count);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (watcher != null) {
                watcher.afterTextChanged(s);
            }
        }
    }

}
