/*
 * Sends linkage rule requests to the family linkage service: add or update, delete, list, and a
 * raw call to any path under the linkage base URL. Every method first fetches a timestamp and key
 * through BLFamilyTimestampPresenter, then AES-encrypts the body with that key. The plaintext body
 * is signed with an MD5 over the body, a fixed salt string, the timestamp and the user id. The
 * timestamp, signature, login session, user id and family id go in the headers. BLHttpPostAccessor
 * posts the encrypted bytes and parses the reply into the requested type.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageAddResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.QueryLinkageListResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLLinkageModel;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;
import org.json.JSONObject;

public class BLLinkagePrensenter implements BLLinkageModel {

    /**
     * Used to fetch the timestamp and to build each HTTP accessor.
     */
    private Context mContext;

    public BLLinkagePrensenter(Context context) {
        mContext = context;
    }

    @Override
    public LinkageAddResult editLinkage(LinkageInfo linkageInfo, String familyId) {
        // Without a valid timestamp and key the body cannot be encrypted or signed, so null is
        // returned before any request is made. Callers must treat null as a local failure,
        // separate from a server error code.
        RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (requestTimestampResult == null || requestTimestampResult.getError() != 0) {
            return null;
        }

        // The whole LinkageInfo is serialized with fastjson, so its bean properties decide the
        // body that is sent.
        String jsonString = JSON.toJSONString(linkageInfo);
        byte[] enBytes = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(),
                jsonString);

        // The MD5 covers the unencrypted JSON, not the encrypted bytes. It uses the same timestamp
        // that goes in the header, so both must come from one timestamp result.
        UserHeadParam headParam = new UserHeadParam(requestTimestampResult.getTimestamp(),
                                                    BLEncryptUtils.MD5String(jsonString
                                                            + "YOUR_SIGN_SALT"
                                                            + requestTimestampResult.getTimestamp()
                                                            + AppContents.getUserInfo()
                                                                    .getUserId()));
        headParam.setLoginsession(AppContents.getUserInfo().getSession());
        headParam.setUserid(AppContents.getUserInfo().getUserId());
        headParam.setFamilyid(familyId);

        // A rule with an empty or null rule id is created through the add endpoint. One that
        // already has an id goes to the update endpoint.
        return new BLHttpPostAccessor(mContext).execute(TextUtils.isEmpty(linkageInfo.getRuleid())
                ? BLApiUrls.Family.LINKAGE_ADD() : BLApiUrls.Family.LINKAGE_UPDATE(),
                headParam, enBytes, LinkageAddResult.class);
    }

    @Override
    public BaseResult deleteLinkage(String ruleid, String familyId) {
        RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (requestTimestampResult == null || requestTimestampResult.getError() != 0) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // If put throws, the exception is only printed and the body sent is an empty JSON
            // object.
            jsonObject.put("ruleid", ruleid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = jsonObject.toString();
        byte[] enBytes = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(),
                jsonString);

        UserHeadParam headParam = new UserHeadParam(requestTimestampResult.getTimestamp(),
                                                    BLEncryptUtils.MD5String(jsonString
                                                            + "YOUR_SIGN_SALT"
                                                            + requestTimestampResult.getTimestamp()
                                                            + AppContents.getUserInfo()
                                                                    .getUserId()));
        headParam.setLoginsession(AppContents.getUserInfo().getSession());
        headParam.setUserid(AppContents.getUserInfo().getUserId());
        headParam.setFamilyid(familyId);

        return new BLHttpPostAccessor(mContext).execute(BLApiUrls.Family.LINKAGE_DELETE(),
                headParam, enBytes, BaseResult.class);
    }

    @Override
    public QueryLinkageListResult queryLinkageList(String familyId) {
        RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (requestTimestampResult == null || requestTimestampResult.getError() != 0) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // The family id is sent both in the encrypted body and in the family header.
            jsonObject.put("familyid", familyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = jsonObject.toString();
        byte[] enBytes = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(),
                jsonString);

        UserHeadParam headParam = new UserHeadParam(requestTimestampResult.getTimestamp(),
                                                    BLEncryptUtils.MD5String(jsonString
                                                            + "YOUR_SIGN_SALT"
                                                            + requestTimestampResult.getTimestamp()
                                                            + AppContents.getUserInfo()
                                                                    .getUserId()));
        headParam.setLoginsession(AppContents.getUserInfo().getSession());
        headParam.setUserid(AppContents.getUserInfo().getUserId());
        headParam.setFamilyid(familyId);

        return new BLHttpPostAccessor(mContext).execute(BLApiUrls.Family.LINKAGE_QUERY(),
                headParam, enBytes, QueryLinkageListResult.class);
    }

    @Override
    public String linkageService(String url, String params) {

        RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (requestTimestampResult == null || requestTimestampResult.getError() != 0) {
            return null;
        }

        byte[] enBytes = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(),
                params);

        UserHeadParam headParam = new UserHeadParam(requestTimestampResult.getTimestamp(),
                BLEncryptUtils.MD5String(params + "YOUR_SIGN_SALT"
                        + requestTimestampResult.getTimestamp() + AppContents.getUserInfo()
                                .getUserId()));
        headParam.setLoginsession(AppContents.getUserInfo().getSession());
        headParam.setUserid(AppContents.getUserInfo().getUserId());
        // The family id is read from HomePageActivity's static family, not from a parameter, so
        // that family must be set before this call.
        headParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

        // url is appended as-is to the linkage base URL.
        return new BLHttpPostAccessor(mContext).execute(BLApiUrls.BASE_LINKAGE + url, headParam, enBytes, String.class);
    }

}
