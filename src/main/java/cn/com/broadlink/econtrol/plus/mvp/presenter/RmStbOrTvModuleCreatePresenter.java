/*
 * Creates a set-top-box or TV remote module for the current family on the server, then copies it
 * and its buttons into the local database. createModule starts RmModuleSaveTask. On a background
 * thread that task fetches a timestamp and key, builds a ModuleInfo from the caller's
 * BaseModuleInfo and the listener's room, device id and buttons, then encrypts and posts it.
 * onPostExecute then stores the new family version, saves the module through createMode and the
 * buttons through createBtnList, and closes screens. queryChanelList and cloueIrCodeTOBtnInfo are
 * separate helpers that turn cloud channel lists and IR codes into button rows.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.app.Activity;
import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmModuleListActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvChannelResponse;
import cn.com.broadlink.econtrol.plus.http.data.RmTvChannelResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RmStbOrTvModuleCreatePresenter {

    private EControlApplication mApplication;

    private Activity mContext;
    /**
     * Holds whatever object HomePageActivity.mBlFamilyInfo referred to when the presenter was
     * built; its family id and version feed every request and local save here, and its version is
     * overwritten after each successful create.
     */
    private BLFamilyInfo mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
    private DatabaseHelper mHelper;

    /**
     * Takes a BaseActivity because the application instance is read from its mApplication field;
     * this activity is finished after a successful save.
     */
    public RmStbOrTvModuleCreatePresenter(BaseActivity context, DatabaseHelper helper) {
        this.mContext = context;
        this.mHelper = helper;
        this.mApplication = context.mApplication;
    }

    /**
     * Returns at once; the outcome reaches the listener on the main thread, through createSuccess,
     * or through createFail for any failure other than error -2014. A null progressDialog makes
     * the task create and show its own saving dialog.
     */
    public void createModule(BLProgressDialog progressDialog, BaseModuleInfo baseModuleInfo,
                             CreateRMModuleInterfacer listener) {
        RmModuleSaveTask rmModuleSaveTask = new RmModuleSaveTask(progressDialog, baseModuleInfo, listener);
        rmModuleSaveTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Copies the fields that were sent to the server into a local BLModuleInfo under the
     * server-assigned module id and the RM device id, then writes it with createOrUpdate. Errors
     * are only printed, so the returned object can be partly filled or unsaved; it is non-null
     * unless the BLModuleInfo constructor itself threw.
     */
    private BLModuleInfo createMode(ModuleInfo createModuleInfo, String moduleID, String did) {
        BLModuleInfo moduleInfo = null;
        try {
            moduleInfo = new BLModuleInfo();
            moduleInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
            moduleInfo.setDid(did);
            moduleInfo.setModuleId(moduleID);
            moduleInfo.setName(createModuleInfo.getName());
            moduleInfo.setRoomId(createModuleInfo.getRoomid());
            moduleInfo.setType(createModuleInfo.getModuletype());
            moduleInfo.setFollowDev(createModuleInfo.getFollowdev());
            moduleInfo.setIconPath(createModuleInfo.getIcon());
            moduleInfo.setFlag(createModuleInfo.getFlag());
            moduleInfo.setExtend(createModuleInfo.getExtend());

            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(mHelper);
            moduleInfoDao.createOrUpdate(moduleInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return moduleInfo;
    }

    /**
     * Maps each cloud IR code entry to one button, keeping list order. A non-null raw code becomes
     * a single hex-string BLRmButtonCodeInfo appended to the button's code list; a null code
     * leaves that list untouched. A null input list throws NullPointerException.
     */
    public List<BLRmButtonInfo> cloueIrCodeTOBtnInfo(List<RmTvCodeInfo> list) {
        List<BLRmButtonInfo> arrayList = new ArrayList<BLRmButtonInfo>();
        for (RmTvCodeInfo codeInfo : list) {
            BLRmButtonInfo rmButtonInfo = new BLRmButtonInfo();
            rmButtonInfo.setIndex(codeInfo.getIndex());
            rmButtonInfo.setName(codeInfo.getName());
            rmButtonInfo.setFunction(codeInfo.getFunction());
            rmButtonInfo.setType(codeInfo.getType());
            rmButtonInfo.setBackgroud(codeInfo.getBackgroud());
            rmButtonInfo.setChannelId(codeInfo.getChannelId());
            rmButtonInfo.setExtend(codeInfo.getExtend());
            if (null != codeInfo.getCode()) {
                BLRmButtonCodeInfo buttonCodeInfo = new BLRmButtonCodeInfo();
                buttonCodeInfo.setCode(BLCommonUtils.bytesToHexString(codeInfo.getCode()));
                rmButtonInfo.getCodeList().add(buttonCodeInfo);
            }
            arrayList.add(rmButtonInfo);
        }
        return arrayList;
    }

    /**
     * Fetches the TV channel list for a location and/or provider id and turns each channel into a
     * type-3 button. Returns null when both ids are zero or negative, when the request throws, or
     * when the server reports a non-zero error or no data; an empty channel list yields an empty
     * list.
     */
    public List<BLRmButtonInfo> queryChanelList(long locateId, long providerId) {
        if (locateId > 0 || providerId > 0) {
            try {
                UserHeadParam head = new UserHeadParam();
                head.setLoginsession(AppContents.getUserInfo().getSession());
                head.setUserid(AppContents.getUserInfo().getUserId());
                head.setLanguage(BLCommonUtils.getLanguage());
                head.setLicenseid(BLLet.getLicenseId());
                // The header timestamp is in whole seconds, not milliseconds.
                long timeStamp = System.currentTimeMillis() / 1000;
                head.setTimestamp(String.valueOf(timeStamp));
                // Only the sign uses the URL with its query string cut off: the regex drops
                // everything from the first '?' that is followed by at least one character, e.g.
                // "…/list?a=1" signs as "…/list". The request itself still goes to the full URL.
                String url = BLApiUrls.IrdaAPI.CLOUD_CHANNEL_LIST_BY_ID().replaceAll("\\?.+", "");

                head.setSign(url, null);

                JSONObject json = new JSONObject();
                json.put("locateid", locateId);
                json.put("providerid", providerId);
                String postBody = json.toString();

                BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
                RmTvChannelResponse response = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_CHANNEL_LIST_BY_ID(),
                        head, postBody, RmTvChannelResponse.class);

                RmTvChannelResult result = null;
                // The raw response is repackaged with version "0"; a response whose respbody is
                // null throws here, which the catch turns into a null return.
                if (null != response) {
                    result = new RmTvChannelResult();
                    result.setError(response.getError());
                    result.setMsg(response.getMsg());
                    result.setVerision("0");
                    result.setData(response.getRespbody().getTvchannel());
                }

                if (null != result && result.getError() == 0 && null != result.getData()) {
                    List<BLRmButtonInfo> arrayList = new ArrayList<BLRmButtonInfo>();
                    for (BLRmBrandInfo brandInfo : result.getData()) {
                        BLRmButtonInfo rmButtonInfo = new BLRmButtonInfo();
                        // The channel's serial number is kept as a string in extend, which is
                        // where the button stores channel data.
                        rmButtonInfo.setExtend(String.valueOf(brandInfo.getSerialnum()));
                        rmButtonInfo.setType(3);
                        rmButtonInfo.setName(brandInfo.getName());
                        rmButtonInfo.setBackgroud(brandInfo.getIcon());
                        rmButtonInfo.setChannelId(brandInfo.getChannelid());
                        arrayList.add(rmButtonInfo);
                    }

                    return arrayList;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Called after a successful save so the remaining screens are the home page and the module
     * list; the current activity is finished separately by onPostExecute.
     */
    private void cleanActivityList() {
        // Close every open screen except the home page and the module list
        for (Activity activity : mApplication.mActivityList) {
            if (!(activity instanceof HomePageActivity)
                && !(activity instanceof RmModuleListActivity)) {
                activity.finish();
            }
        }
    }

    /**
     * Stores all buttons under the new module id in one DAO call. Failures are printed and
     * swallowed, so the save is still reported as a success even if the buttons were not written
     * locally.
     */
    private void createBtnList(List<BLRmButtonInfo> btnList, String moduleId) {
        try {
            BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(mHelper);
            buttonInfoDao.create(btnList, moduleId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies the task's inputs and receives its outcome. selectRoom and rmDid must both return
     * non-null or the task skips the request and reports createFail. Both are called again later
     * in the task, so they should return the same values each time.
     */
    public interface CreateRMModuleInterfacer {

        BLRoomInfo selectRoom();

        String rmDid();

        List<BLRmButtonInfo> btnList();

        void createSuccess(BLModuleInfo moduleInfo);

        void createFail();
    }

    /**
     * mCreateModuleInfo and btnList are filled in doInBackground and read again in onPostExecute,
     * which AsyncTask runs after the background step, so the local copy matches exactly what was
     * sent.
     */
    private class RmModuleSaveTask extends AsyncTask<Void, Void, CreateModuleResult> {

        private ModuleInfo mCreateModuleInfo;
        private BaseModuleInfo baseModuleInfo;
        private List<BLRmButtonInfo> btnList;
        private CreateRMModuleInterfacer listener;
        private BLProgressDialog progressDialog;

        public RmModuleSaveTask(BLProgressDialog progressDialog, BaseModuleInfo baseModuleInfo,
                                CreateRMModuleInterfacer listener) {
            this.progressDialog = progressDialog;
            this.baseModuleInfo = baseModuleInfo;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A caller-supplied dialog is left as is; whichever dialog ends up here is dismissed
            // in onPostExecute.
            if (progressDialog == null) {
                progressDialog = BLProgressDialog.createDialog(mContext, R.string.str_common_saving);
                progressDialog.show();
            }
        }

        @Override
        protected CreateModuleResult doInBackground(Void... params) {

            if (null != listener && null != listener.selectRoom()
                && null != listener.rmDid()) {
                // Each create needs a fresh server timestamp and key; if that fetch fails, null is
                // returned and the listener gets createFail.
                RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
                if (null != timestampResult && timestampResult.getError() == 0) {
                    byte[] requestBody;

                    CreateModuleParam createModuleParam = new CreateModuleParam();
                    createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                    createModuleParam.setVersion(mBlFamilyInfo.getVersion());

                    mCreateModuleInfo = new ModuleInfo();

                    // RM-type modules are sent with followdev 0; every other type gets 1.
                    if (BLModuleType.isRmModule(baseModuleInfo.getModuletype())) {
                        mCreateModuleInfo.setFollowdev(0);
                    } else {
                        mCreateModuleInfo.setFollowdev(1);
                    }

                    mCreateModuleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
                    mCreateModuleInfo.setModuletype(baseModuleInfo.getModuletype());
                    mCreateModuleInfo.setName(baseModuleInfo.getName());
                    mCreateModuleInfo.setRoomid(listener.selectRoom().getRoomId());
                    mCreateModuleInfo.setIcon(baseModuleInfo.getIcon());
                    mCreateModuleInfo.setExtend(baseModuleInfo.getExtend());

                    // The listener's own list is appended to, not copied. A null list is replaced
                    // with an empty one so the demo button can be added and the content serializes
                    // as "[]".
                    btnList = listener.btnList();

                    if (btnList == null) {
                        btnList = new ArrayList<BLRmButtonInfo>();
                    }

                    // Module types 24 and 25 get a demo channel button
                    if (mCreateModuleInfo.getModuletype() == 25 || mCreateModuleInfo.getModuletype() == 24) {
                        BLRmButtonInfo btn = new BLRmButtonInfo();
                        btn.setName(mContext.getString(R.string.str_demo_channel));
                        btn.setExtend("12");
                        btn.setType(3);
                        btnList.add(btn);
                    }


                    ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
                    content.setDid(listener.rmDid());
                    // DisableCircularReferenceDetect makes fastjson write repeated button objects
                    // in full instead of as $ref references.
                    content.setContent(JSON.toJSONString(btnList, SerializerFeature.DisableCircularReferenceDetect));
                    mCreateModuleInfo.getModuledev().add(content);

                    createModuleParam.setModuleinfo(mCreateModuleInfo);

                    String reuqestJson = JSON.toJSONString(createModuleParam);
                    // The body is the request JSON encrypted with AES and the timestamp key. The
                    // header carries the timestamp and an MD5 sign computed over the plain JSON, a
                    // fixed salt string, the timestamp and the user id, concatenated in that
                    // order.
                    requestBody = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), reuqestJson);
                    UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(),
                                                                  BLEncryptUtils.MD5String(reuqestJson + "YOUR_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                    head.setLoginsession(AppContents.getUserInfo().getSession());
                    head.setUserid(AppContents.getUserInfo().getUserId());
                    head.setFamilyid(mBlFamilyInfo.getFamilyId());

                    FamilyHttpPostAccesser accesser = new FamilyHttpPostAccesser(mContext);
                    // Whenever the accessor calls success(), a new RmModuleSaveTask starts with
                    // the same dialog, module data and listener, repeating the whole create from
                    // the timestamp fetch.
                    accesser.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                        @Override
                        public void success() {
                            RmModuleSaveTask rmModuleSaveTask = new RmModuleSaveTask(progressDialog, baseModuleInfo, listener);
                            rmModuleSaveTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                        }
                    });
                    // The accessor returns its parsed result synchronously on this background
                    // thread, and the result goes straight to onPostExecute.
                    CreateModuleResult result = accesser.execute(
                            BLApiUrls.Family.ADD_MODULE(),
                            mBlFamilyInfo.getFamilyId(),
                            head,
                            requestBody,
                            CreateModuleResult.class);

                    return result;
                }
            }
            return null;
        }

        protected void onPostExecute(CreateModuleResult result) {
            super.onPostExecute(result);

            // On success the rooms are flagged for refresh and the server's new family version is
            // persisted before the module is stored. createSuccess runs before any screen is
            // closed, so the callback still sees a live activity.
            if (null != result && result.getError() == 0) {
                BLSettings.MEED_REFRESH_ROOM = true;
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(mHelper, mBlFamilyInfo);

                BLModuleInfo moduleInfo = createMode(mCreateModuleInfo, result.getModuleid(), listener.rmDid());
                createBtnList(btnList, moduleInfo.getModuleId());

                listener.createSuccess(moduleInfo);
                cleanActivityList();
                mContext.finish();
            } else if (null == result || result.getError() != -2014) {
                listener.createFail();
            }
            // Runs on every path, including after mContext.finish() on success.
            progressDialog.dismiss();
        }

    }

}
