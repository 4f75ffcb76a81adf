/*
 * Fetches the user's peak-time electricity pricing in the background and stores it in the app
 * settings. doInBackground gets a timestamp and key, then serializes the user id as JSON. It signs
 * that JSON with MD5 over body, salt, timestamp and user id, encrypts it with AES, and posts it
 * with error toasts off. onPostExecute saves the pricing and calls the listener only on a
 * successful reply that carries pricing data, so failures pass silently.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.GetPeakTimeInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.UserIdParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;

import com.alibaba.fastjson.JSON;

public class PeakTimeQueryTask extends AsyncTask<Void, Void, GetPeakTimeInfoResult> {

    private Context             mContext;
    private GetPeakListener     mGetPeakListener;

    public PeakTimeQueryTask(Context context){
        mContext = context;
    }

    @Override
    protected GetPeakTimeInfoResult doInBackground(Void... params) {
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        // A failed timestamp fetch returns null, which onPostExecute treats like any failure:
        // nothing stored, no callback.
        if (timestampResult != null
                && timestampResult.getError() == 0) {

            UserIdParam userIdParam = new UserIdParam();
            userIdParam.setUserid(AppContents.getUserInfo().getUserId());
            // The same jsonBody string is both signed and encrypted, so the signature is computed
            // over exactly the plaintext that gets encrypted.
            String jsonBody = JSON.toJSONString(userIdParam);

            StringBuilder paraDest = new StringBuilder();
            paraDest.append(jsonBody);
            paraDest.append("TOKEN_SALT_PLACEHOLDER");
            paraDest.append(timestampResult.getTimestamp());
            paraDest.append(AppContents.getUserInfo().getUserId());

            String md5Str = BLEncryptUtils.MD5String(paraDest.toString());
            UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), md5Str);
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());

            // The key string is converted by parseStringToByte before being passed to the
            // no-padding AES routine.
            byte[] encodeContetBytes = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()), jsonBody);

            BLHttpPostAccessor httpPostAccessor = new BLHttpPostAccessor(mContext);
            // Error toasts are switched off, so a failed query shows nothing to the user.
            httpPostAccessor.setToastError(false);
            return httpPostAccessor.execute(BLApiUrls.Family.QUERY_PEAK_INFO(), userHeadParam, encodeContetBytes, GetPeakTimeInfoResult.class);
        }
        return null;
    }

    @Override
    protected void onPostExecute(GetPeakTimeInfoResult getPeakTimeInfoResult) {
        super.onPostExecute(getPeakTimeInfoResult);
        // A zero error with null pricing counts as failure. Settings keep their previous value and
        // success is not called.
        if (getPeakTimeInfoResult != null && getPeakTimeInfoResult .getError() == 0
                && getPeakTimeInfoResult.getElectricpriinfo() != null){
            AppContents.getSettingInfo().setPeakTimeInfo(getPeakTimeInfoResult.getElectricpriinfo());
            if (mGetPeakListener != null){
                mGetPeakListener.success();
            }
        }
    }

    /**
     * Set before execute; without a listener the pricing is still saved, but nobody is notified.
     */
    public void setGetPeakListener(GetPeakListener getPeakListener) {
        mGetPeakListener = getPeakListener;
    }

    public interface  GetPeakListener{
        void success();
    }
}
