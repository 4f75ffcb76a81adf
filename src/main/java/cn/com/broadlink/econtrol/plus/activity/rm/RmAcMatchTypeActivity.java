/*
 * Offers three ways to add an air-conditioner remote to an RM device: one-touch cloud matching,
 * picking a brand, or a custom panel. One-touch matching first learns one infrared code through
 * RmStudyUtils. QueryCloudAcInfoTask then posts that code to the cloud recognition API off the
 * main thread and turns the reply into a list of candidate code sets. Depending on how many
 * candidates come back, the user is offered the custom panel or a pick list, or the single match
 * is used directly. Every path that creates a module ends in AddRmSubModuleActivity, with the
 * device, icon and type taken from the incoming intent.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RmBrandListACResp;
import cn.com.broadlink.econtrol.plus.http.data.RmCloudAcRecognizeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmCloudAcRecognizeResponse;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;

public class RmAcMatchTypeActivity extends TitleActivity {

    private BLDeviceInfo      mDeviceInfo;
    private RmStudyUtils      mRmStudyUtils;
    private BLModulePresenter mBLModulePresenter;

    /**
     * Image path received as INTENT_IMAGE_PATH; it is forwarded as the icon of any module created
     * here and to the brand list.
     */
    private String            mProductIcon;
    /**
     * The room is forwarded only to the brand list; modules created directly from this screen do
     * not carry it.
     */
    private BLRoomInfo        mSelectRoom;

    private ImageButton       mOneKeyBtn;
    private ImageButton       mBandBtn, mCustomBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rmac_match_type_layout);
        setTitle(R.string.str_ac_match_type);
        setBackWhiteVisible();

        mRmStudyUtils = RmStudyUtils.getInstance(this);
        mBLModulePresenter = new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper());

        // The device, room and icon come from the caller's intent and are passed unchanged to
        // whichever screen the user picks next.
        mProductIcon = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mSelectRoom = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");

        findView();
        setListener();
    }

    private void findView() {
        mOneKeyBtn = (ImageButton) findViewById(R.id.btn_ac_one_touch);
        mBandBtn = (ImageButton) findViewById(R.id.btn_ac_brand);
        mCustomBtn = (ImageButton) findViewById(R.id.btn_ac_panel);
    }

    private void setListener() {

        mOneKeyBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                mactchCloudAc();
            }

        });

        mBandBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                toSelectBrandActivity();
            }

        });

        mCustomBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The custom panel needs no learned code, so no extend data is passed.
                createAcModule(null, BLModuleType.RM_CUSTOM_AC);
            }

        });

    }

    /**
     * Hands the device, room and icon to the brand list with type RM_AC, leaving code selection to
     * that screen.
     */
    private void toSelectBrandActivity() {

        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", getString(R.string.str_devices_air_conditioner));
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_ROOM", mSelectRoom);
        intent.putExtra("INTENT_TYPE", BLModuleType.RM_AC);
        intent.putExtra("INTENT_IMAGE_PATH", mProductIcon);
        intent.setClass(this, RMAcTvBrandListActivity.class);
        startActivity(intent);
    }

    /**
     * Asks the device to learn one infrared press. The learned command reaches end() as a hex
     * string, which is then sent to cloud recognition by QueryCloudAcInfoTask.
     */
    private void mactchCloudAc() {
        mRmStudyUtils.irStudy(mDeviceInfo, getString(R.string.str_study_one_match),
                              getString(R.string.str_study_one_match_hint),
                              null,
                              "irdastudy",
                              new RmStudyUtils.RMStudyIrdaListener() {

                                  @Override
                                  public void end(String cmd) {
                                      new QueryCloudAcInfoTask().execute(cmd);
                                  }
                              });
    }

    /**
     * Derives the code download URL from the candidate's URL and random key. It wraps that URL in
     * a ModuleRelationInfo and passes its JSON as the module's extend data, so the created RM_AC
     * module records where its code set is.
     */
    private void createMacthAcModule(RmCloudAcRecognizeInfo info) {
        String codeUrl = BLFileUtils.getNewUrlByUrlKey(info.getUrl(), info.getRandkey());

        ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
        moduleRelationInfo.setCodeUrl(codeUrl);

        String extend = JSON.toJSONString(moduleRelationInfo);
        createAcModule(extend, BLModuleType.RM_AC);
    }

    /**
     * Starts AddRmSubModuleActivity for the given module type. Extend is null for the custom panel
     * and holds the code-URL JSON for a matched AC.
     */
    private void createAcModule(String extend, int type) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_EXTEND", extend);
        intent.putExtra("INTENT_NAME", getString(R.string.str_devices_air_conditioner));
        intent.putExtra("INTENT_ICON", mProductIcon);
        intent.putExtra("INTENT_TYPE", type);
        intent.setClass(this, AddRmSubModuleActivity.class);
        startActivity(intent);

    }

    /**
     * Posts the learned code to the cloud AC recognition API in the background and reacts to the
     * candidates on the UI thread; a progress dialog is shown from before the request until the
     * result arrives.
     */
    private class QueryCloudAcInfoTask extends AsyncTask<String, Void, RmCloudAcRecognizeResponse> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RmAcMatchTypeActivity.this);
            progressDialog.show();
        }

        @Override
        protected RmCloudAcRecognizeResponse doInBackground(String... param) {
            // The request header carries the user session, user id, language, SDK license id and a
            // Unix timestamp in seconds.
            UserHeadParam head = new UserHeadParam();
            head.setLoginsession(AppContents.getUserInfo().getSession());
            head.setUserid(AppContents.getUserInfo().getUserId());
            head.setLanguage(BLCommonUtils.getLanguage());
            head.setLicenseid(BLLet.getLicenseId());
            head.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            // The signature is computed over the API URL with its query string removed: the regex
            // drops everything from the first '?' on, so 'a/b?c=1' is signed as 'a/b'.
            head.setSign(BLApiUrls.IrdaAPI.CLOUD_AC_RECOGNIZE_LIST().replaceAll("\\?.+", ""), null);

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(
                    RmAcMatchTypeActivity.this);
            // The learned command, converted from its hex string by hexStringToByte, is the
            // request body; the reply is parsed as RmBrandListACResp.
            RmBrandListACResp result = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_AC_RECOGNIZE_LIST(), head,
                                                    BLCommonUtils.hexStringToByte(param[0]), RmBrandListACResp.class);
            // A null reply is passed on as null, and onPostExecute then shows nothing.
            if (null != result) {
                RmCloudAcRecognizeResponse response = new RmCloudAcRecognizeResponse();
                response.setError(result.getError());
                response.setMsg(result.getMsg());

                // Each downloadinfo entry becomes a candidate holding its URL, its fix key as the
                // random key, and its display name. Without downloadinfo, the response keeps only
                // the error and message.
                if (null != result.getRespbody() && null != result.getRespbody().getDownloadinfo()) {

                    RmCloudAcRecognizeResponse.RespbodyBean body = new RmCloudAcRecognizeResponse.RespbodyBean();
                    for (int i = 0; i < result.getRespbody().getDownloadinfo().size(); i++) {
                        RmCloudAcRecognizeInfo info = new RmCloudAcRecognizeInfo();
                        info.setUrl(result.getUrl(i));
                        info.setRandkey(result.getFixkey(i));
                        info.setName(result.getName(i));
                        body.getDownloadinfo().add(info);
                    }
                    response.setRespbody(body);
                }

                return response;

            } else {
                return null;
            }
        };

        @Override
        protected void onPostExecute(final RmCloudAcRecognizeResponse result) {
            super.onPostExecute(result);
            // Once the activity is finishing, no dialog or screen is started.
            if (RmAcMatchTypeActivity.this.isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            // A null result only dismisses the progress dialog.
            if (null != result) {
                if (result.getError() == 0) {
                    // No candidates: the user is offered the custom panel instead, and confirming
                    // creates an RM_CUSTOM_AC module.
                    if (result.getData() == null || result.getData().size() < 1) {

                        BLAlert.showDilog(RmAcMatchTypeActivity.this,
                                          getString(R.string.str_common_hint),
                                          getString(R.string.str_devices_match_correct_code_failed),
                                          getString(R.string.str_common_sure),
                                          getString(R.string.str_common_cancel),
                                          new BLDialogOnClickListener() {

                                              @Override
                                              public void onPositiveClick() {
                                                  super.onPositiveClick();
                                                  createAcModule(null, BLModuleType.RM_CUSTOM_AC);
                                              }

                                          });
                    } else if (result.getData().size() > 1) {
                        // Several candidates: the user picks one by name, and the tapped index
                        // selects the entry at the same position.
                        String[] items = new String[result.getData().size()];
                        for (int i = 0; i < result.getData().size(); i++) {
                            items[i] = result.getData().get(i).getName();
                        }

                        BLListAlert.showAlert(RmAcMatchTypeActivity.this,
                                              null,
                                              items,
                                              new BLListAlert.OnItemClickLister() {

                                                  @Override
                                                  public void onClick(int index) {
                                                      createMacthAcModule(result.getData().get(index));
                                                  }

                                              });
                    } else {
                        // Exactly one candidate is used without asking.
                        createMacthAcModule(result.getData().get(0));
                    }
                } else {
                    // A non-zero error code is shown as a toast with the message BLHttpErrCode
                    // maps it to.
                    BLCommonUtils.toastShow(RmAcMatchTypeActivity.this,
                                            BLHttpErrCode.getErrorMsg(RmAcMatchTypeActivity.this,
                                                                      result.getError()));
                }
            }

        }
    }

}
