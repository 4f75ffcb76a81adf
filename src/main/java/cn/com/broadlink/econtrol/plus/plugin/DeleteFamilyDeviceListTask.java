/*
 * Runs on a background thread. It merges the did and sub-did lists, then for each id it fetches a
 * fresh timestamp and key and posts an AES-encrypted, MD5-signed delete to the family cloud. It
 * then adopts the family version the cloud returns, drops the device from the device manager's
 * cache and deletes its modules from the database. The first failure ends the loop, and its error
 * code becomes the status. onPostExecute wraps that status as JSON and sends it to success for 0
 * and to error otherwise; deletions done before a failure stay done.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.DeleteDevParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.cordova.CallbackContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Removes devices and sub-devices from the current family for an H5 page
 * (deleteFamilyDeviceList): each one from the cloud, then from the app's device list and its
 * modules. Stops at the first the cloud refuses; answers {"status":..} with 0 when all went.
 */
public class DeleteFamilyDeviceListTask extends AsyncTask<Void, Void, Integer> {

    private BaseCordovaActivity mActivity;

    private List<String> mDids;

    private List<String> mSubDids;

    private CallbackContext mCallbackContext;

    public DeleteFamilyDeviceListTask(BaseCordovaActivity activity, List<String> dids, List<String> sdids, CallbackContext callbackContext) {
        mActivity = activity;
        mDids = dids;
        mSubDids = sdids;
        mCallbackContext = callbackContext;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Devices come before sub-devices. Either list may be null; when both are null or empty,
        // nothing is sent and the status is 0.
        List<String> all = new ArrayList<>();
        if (mDids != null) {
            all.addAll(mDids);
        }
        if (mSubDids != null) {
            all.addAll(mSubDids);
        }
        for (String did : all) {
            // A new timestamp is fetched for each id, because its key encrypts this body and its
            // timestamp goes into the signature. A null answer maps to -1; otherwise the cloud's
            // own error code is returned.
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mActivity);
            if (timestamp == null || timestamp.getError() != 0) {
                return timestamp == null ? -1 : timestamp.getError();
            }
            DeleteDevParam devParam = new DeleteDevParam();
            devParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            devParam.setUserid(AppContents.getUserInfo().getUserId());
            // The family version is read on each pass, so after the previous delete it is the
            // version the cloud returned for that delete.
            devParam.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());
            devParam.setDid(did);
            String data = JSON.toJSONString(devParam);
            byte[] body = BLEncryptUtils.aesNoPadding(timestamp.getKey(), data);
            // The signature is the MD5 of the plain JSON body, a fixed string, the timestamp and
            // the user id, in that order. The same body text that is signed is the text that was
            // encrypted above.
            UserHeadParam userHeadParam = new UserHeadParam(timestamp.getTimestamp(),
                    BLEncryptUtils.MD5String(data + "SIGN_SALT_PLACEHOLDER" + timestamp.getTimestamp() + AppContents.getUserInfo().getUserId()));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            FamilyEditResult result = new BLHttpPostAccessor(mActivity).execute(BLApiUrls.Family.DELETE_DEV(), userHeadParam, body,
                    FamilyEditResult.class);
            if (result == null || result.getError() != 0) {
                return result == null ? -1 : result.getError();
            }
            // Keeping the new version means the next delete in this loop, and later family edits,
            // send the version the cloud now holds.
            if (result.getVersion() != null) {
                HomePageActivity.mBlFamilyInfo.setVersion(result.getVersion());
            }
            BLDeviceInfo deviceInfo = mActivity.mApplication.mBLDeviceManager.queryDeivceFromCache(did);
            if (deviceInfo != null) {
                mActivity.mApplication.mBLDeviceManager.deleteDevice(deviceInfo);
            }
            // A database failure is only logged. The device is already gone from the cloud, so the
            // loop goes on and the status is unaffected.
            try {
                BLModuleInfoDao moduleDao = new BLModuleInfoDao(mActivity.getHelper());
                // Modules tied to the id as main device, and then as sub-device, are both removed.
                moduleDao.deleteModuleList(moduleDao.queryModuleInfoByDeviceId(did));
                moduleDao.deleteModuleList(moduleDao.queryModuleInfoBySubDeviceId(did));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer status) {
        super.onPostExecute(status);
        JSONObject answer = new JSONObject();
        answer.put("status", status);
        if (status == 0) {
            mCallbackContext.success(answer.toJSONString());
        } else {
            mCallbackContext.error(answer.toJSONString());
        }
    }
}
