/*
 * Builds a signed, AES-encrypted POST for a family-scoped API and runs it. request first fetches a
 * server timestamp and key, and stops with null if that fails. Otherwise it encrypts the content,
 * computes an MD5 signature over content, a fixed salt, the timestamp and the user id, and puts
 * the timestamp, signature, session, user id and family id in the header.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;

public class FamilyHttpRequester {

    private Context mContext;
    private BLHttpPostAccessor mBLHttpPostAccessor;

    public FamilyHttpRequester(Context context) {
        mContext = context;
        mBLHttpPostAccessor = new BLHttpPostAccessor(mContext);
    }

    public <T> T request(String url, String familyId, String content, Class<T> clazz) {
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        // A null timestamp result or any non-zero error skips the request entirely, so callers see
        // null rather than an error object.
        if (timestampResult != null && timestampResult.getError() == 0) {

            byte[] encodeContent = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), content);

            StringBuilder paraDest = new StringBuilder();
            paraDest.append(content);
            // The signature covers content, then salt, then timestamp, then user id in this order.
            // Changing any part or the order changes the MD5 that is sent.
            paraDest.append("TOKEN_SALT_PLACEHOLDER");
            paraDest.append(timestampResult.getTimestamp());
            paraDest.append(AppContents.getUserInfo().getUserId());

            String md5Str = BLEncryptUtils.MD5String(paraDest.toString());
            UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), md5Str);
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setFamilyid(familyId);

            // execute hands back the parsed reply of type clazz directly, so this call waits for
            // the network round trip.
            return mBLHttpPostAccessor.execute(url, userHeadParam, encodeContent, clazz);
        }
        return null;
    }

    public void setToastError(boolean toastError) {
        mBLHttpPostAccessor.setToastError(toastError);
    }
}
