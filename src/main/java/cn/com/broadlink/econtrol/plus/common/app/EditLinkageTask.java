/*
 * Creates or updates a linkage rule on the server. doInBackground fetches a timestamp and key,
 * encrypts the linkage JSON and signs it into a header for the current home-page family. It posts
 * to the add URL when the rule has no id, or to the update URL otherwise. On success,
 * onPostExecute copies the new rule id into the linkage and calls onAddSuccess for an add, or
 * calls onUpdateSuccess for an update. Failures only close the dialog.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageAddResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

public class EditLinkageTask  extends AsyncTask<Void, Void, LinkageAddResult> {
    private Context context;

    private LinkageInfo linkageInfo;

    private BLProgressDialog waitDialog;
    
    private OnEditLinkageListener linkageListener;

    public EditLinkageTask(Context context, LinkageInfo linkageInfo, OnEditLinkageListener linkageListener){
        this.context = context;
        this.linkageInfo = linkageInfo;
        this.linkageListener=linkageListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        waitDialog = BLProgressDialog.createDialog(context);
        waitDialog.show();
    }

    @Override
    protected LinkageAddResult doInBackground(Void... params) {
        RequestTimestampResult result = BLFamilyTimestampPresenter.getTimestamp(context);

        if (null != result && 0 == result.getError()) {
            String jsonStr = JSON.toJSONString(linkageInfo);
            // 对请求的数据使用AES加密
            byte[] data = BLEncryptUtils.aesNoPadding(result.getKey(), jsonStr);
            // 生成生成md5加密的字符串
            UserHeadParam param = new UserHeadParam(result.getTimestamp(),
                    BLEncryptUtils.MD5String(jsonStr + "YOUR_SIGN_SALT" + result.getTimestamp() + AppContents.getUserInfo().getUserId()));
            param.setLoginsession(AppContents.getUserInfo().getSession());
            param.setUserid(AppContents.getUserInfo().getUserId());
            // Reads the family from a static field on HomePageActivity, which must already hold a
            // family when this runs.
            param.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

            // The header is serialized before the identity is set, so the Base64 identity covers
            // every header field except itself.
            String headJson = JSON.toJSONString(param);

            param.setIdentity(BLEncryptUtils.Base64(headJson.getBytes()));

            // The add/update choice uses the rule id as it is now; onPostExecute checks the same
            // id, which stays empty after an add until it is copied from the result.
            return new BLHttpPostAccessor(context).execute((TextUtils.isEmpty(linkageInfo.getRuleid())?BLApiUrls.APPFRONT.ADD_LINKAGE_URL():BLApiUrls.APPFRONT.UPDATE_LINKAGE_URL()), param, data, LinkageAddResult.class);
        }
        return null;
    }

    @Override
    protected void onPostExecute(LinkageAddResult result) {
        super.onPostExecute(result);
        waitDialog.dismiss();

        if (null != result && result.isSuccess()) {
            if(TextUtils.isEmpty(linkageInfo.getRuleid())) {
                linkageInfo.setRuleid(result.getRuleid());
                if (linkageListener != null) {
                    linkageListener.onAddSuccess(linkageInfo);
                }
            }else{
                if (linkageListener != null) {
                    linkageListener.onUpdateSuccess();
                }
            }
        }
    }

    public interface OnEditLinkageListener{
        void onAddSuccess(LinkageInfo linkageInfo);

        void onUpdateSuccess();
    }
}
