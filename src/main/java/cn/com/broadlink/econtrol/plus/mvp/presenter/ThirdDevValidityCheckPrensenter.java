/*
 * Sends a third-party device type and product serial id for a family to the server's
 * validity-check endpoint, and looks up mapping entries by serial id. checkDev wraps the two ids
 * in a one-entry list and runs CheckThirdDevTask. That task posts the list as JSON with the user's
 * session and the family id, then hands the parsed result, or null, to the listener on the main
 * thread. getSerialidMapInfo is a local lookup with no network use.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevCheckResult;
import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevMapCheckParam;
import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevMapInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.ThirdDevValidityCheckModel;
import cn.com.broadlink.econtrol.plus.mvp.view.ThirdDevValidityCheckListener;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class ThirdDevValidityCheckPrensenter implements ThirdDevValidityCheckModel{

    private Context mContext;

    public ThirdDevValidityCheckPrensenter(Context context) {
        mContext = context;
    }

    /**
     * Always sends a list of exactly one check. It uses execute(), so the task runs on AsyncTask's
     * default serial executor and queues behind other tasks started that way.
     */
    @Override
    public void checkDev(String familyId, String devType, String productSerialId,
                         ThirdDevValidityCheckListener listener) {
        List<ThirdDevMapCheckParam> checks = new ArrayList<>();
        ThirdDevMapCheckParam param = new ThirdDevMapCheckParam();
        param.setDevtype(devType);
        param.setProductserialid(productSerialId);
        checks.add(param);
        new CheckThirdDevTask(familyId, listener).execute(checks);
    }

    /**
     * Linear scan returning the first entry whose product serial id equals serialid. Returns null
     * when either argument is null or nothing matches; an entry with a null serial id throws
     * NullPointerException.
     */
    @Override
    public ThirdDevMapInfo getSerialidMapInfo(String serialid,
                                              List<ThirdDevMapInfo> thirdDevMapInfos) {
        if (null != thirdDevMapInfos && null != serialid){
            for (ThirdDevMapInfo thirdDevMapInfo : thirdDevMapInfos){
                if (thirdDevMapInfo.getProductserialid().equals(serialid)){
                    return thirdDevMapInfo;
                }
            }
        }
        return null;
    }

    /**
     * Listener callbacks bracket the request: onPreExecute before it, onPostExecute after it with
     * the result. A null listener simply skips both.
     */
    private class CheckThirdDevTask extends AsyncTask<List<ThirdDevMapCheckParam>, Void, ThirdDevCheckResult>{

        private String mFamilyId;
        private ThirdDevValidityCheckListener listener;

        public CheckThirdDevTask(String familyId, ThirdDevValidityCheckListener listener){
            this.listener = listener;
            mFamilyId = familyId;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (null != listener){
                listener.onPreExecute();
            }
        }

        @Override
        protected ThirdDevCheckResult doInBackground(List<ThirdDevMapCheckParam>... params) {
            // Only the first argument list is used; a null list skips the request and passes null
            // to the listener.
            if (params[0] == null){
                return null;
            }
            UserHeadParam head = new UserHeadParam();
            head.setUserid(AppContents.getUserInfo().getUserId());
            head.setLoginsession(AppContents.getUserInfo().getSession());
            head.setFamilyid(mFamilyId);

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);

            // The body is the JSON array of check params. A null result from the accessor reaches
            // the listener unchanged.
            return accessor.execute(BLApiUrls.THRID_DEV_VALIDITY_CHECK_RUL, head, JSON.toJSONString(params[0]), ThirdDevCheckResult.class);
        }

        @Override
        protected void onPostExecute(ThirdDevCheckResult thirdDevCheckResult) {
            super.onPostExecute(thirdDevCheckResult);

            if (null != listener){
                listener.onPostExecute(thirdDevCheckResult);
            }
        }
    }
}
