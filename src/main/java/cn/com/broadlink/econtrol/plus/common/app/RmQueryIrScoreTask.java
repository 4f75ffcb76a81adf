/*
 * Asks the server whether the current user has already scored an IR code, identified by the id
 * passed to execute. doInBackground builds a request named "score" in namespace "ircode" carrying
 * the score id and user id. It signs the JSON with MD5 over body, salt, timestamp and user id, and
 * adds session, user id and the home page's current family id to the header. onPostExecute passes
 * the scored flag to the listener only on status 0 with a result body.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.QueryIrScorePalarm;
import cn.com.broadlink.econtrol.plus.http.data.QueryIrScoreResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;

import com.alibaba.fastjson.JSON;

public class RmQueryIrScoreTask extends AsyncTask<String, Void, QueryIrScoreResult> {

    private Context                     mContext;
    private OnQueryIrScoreListener      mListener;

    /**
     * The listener may be null; then the query still runs, but its answer is dropped.
     */
    public RmQueryIrScoreTask(Context context, OnQueryIrScoreListener listener){
        mContext = context;
        mListener = listener;
    }

    @Override
    protected QueryIrScoreResult doInBackground(String... params) {
        // Only the first parameter is read, so execute must be given at least one id.
        String scoreid = params[0];

        QueryIrScorePalarm queryIrScorePalarm = new QueryIrScorePalarm();
        queryIrScorePalarm.setName("score");
        queryIrScorePalarm.setNamespace("ircode");

        QueryIrScorePalarm.IrScoreData irScoreData = new QueryIrScorePalarm.IrScoreData();
        irScoreData.setScoreid(scoreid);
        irScoreData.setUserId(AppContents.getUserInfo().getUserId());
        queryIrScorePalarm.setData(irScoreData);

        QueryIrScoreResult result = null;
        // Serialized once so the exact string that is signed is also the one sent.
        String jsonBody = JSON.toJSONString(queryIrScorePalarm);

        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (timestampResult != null
                && timestampResult.getError() == 0) {

            StringBuilder paraDest = new StringBuilder();
            paraDest.append(jsonBody);
            paraDest.append("TOKEN_SALT_PLACEHOLDER");
            paraDest.append(timestampResult.getTimestamp());
            paraDest.append(AppContents.getUserInfo().getUserId());

            String md5Str = BLEncryptUtils.MD5String(paraDest.toString());
            UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), md5Str);
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            // The family id comes from the static HomePageActivity.mBlFamilyInfo, so that must
            // already be set when this task runs.
            userHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
            // jsonBody itself is passed as the content argument. Unlike the timestamp-keyed
            // requests above, no AES step is applied here.
            result = accessor.execute(BLApiUrls.RM_QUERY_SCORE(), userHeadParam, jsonBody, QueryIrScoreResult.class);
            return result;
        }
        return result;
    }

    @Override
    protected void onPostExecute(QueryIrScoreResult queryIrScoreResult) {
        super.onPostExecute(queryIrScoreResult);
        // Success is judged by getStatus() rather than getError(). Any other status, a null reply
        // or a null result body leads to no callback.
        if (queryIrScoreResult != null && queryIrScoreResult.getStatus() == 0){
            QueryIrScoreResult.ResultBean resultBean = queryIrScoreResult.getResult();
            if (mListener != null && resultBean != null) {
                mListener.onQuerySuccess(resultBean.isScored());
            }
        }
    }

    public interface OnQueryIrScoreListener{
        void onQuerySuccess(boolean isScored);
    }


}
