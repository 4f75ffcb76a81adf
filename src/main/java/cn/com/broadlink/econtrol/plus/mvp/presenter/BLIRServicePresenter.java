package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CityInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmBrandListCommonResp;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * The cloud's IR code library: a remote's codes, the match tree and code files of a brand, the
 * code files of a set-top box provider, and the remotes users backed up. Every call blocks.
 * Requests are signed over their URL without the query string, as the other IR screens do.
 */
public class BLIRServicePresenter {

    /** Prefix of the key of a code file, joined with the file's random key. */
    private static final String CODE_KEY_PREFIX = "aas45^#*";

    private Context mContext;

    public BLIRServicePresenter(Context context) {
        mContext = context;
    }

    /** A remote's codes by its ir id. */
    public RmTvCodeInfoResult getIrCode(String irId) {
        JSONObject body = new JSONObject();
        body.put("ircodeid", irId);
        RmTvCodeInfoResult result = post(BLApiUrls.IrdaAPI.CLOUD_IR_CODE_BY_ID(), body, RmTvCodeInfoResult.class);
        if (result != null && result.isSuccess() && !TextUtils.isEmpty(irId)) {
            try {
                result.setIrId(Long.parseLong(irId));
            } catch (NumberFormatException e) {
                // an ir id that is no number keeps what the cloud sent
            }
        }
        return result;
    }

    /** The match tree of a brand's remotes of a type. */
    public RmIrTreeResult getIrCodeTree(int type, long brandId) {
        JSONObject body = new JSONObject();
        body.put("devtypeid", type);
        body.put("brandid", brandId);
        return post(BLApiUrls.IrdaAPI.CLOUD_IR_CODE_TREE(), body, RmIrTreeResult.class);
    }

    /** The code files of a brand's remotes of a type. */
    public RmBrandListCommonResp queryTVIrCodeUrlList(int type, long brandId) {
        JSONObject body = new JSONObject();
        body.put("devtypeid", type);
        body.put("brandid", brandId);
        return post(BLApiUrls.IrdaAPI.CLOUD_IR_CODE_URL_LIST(), body, RmBrandListCommonResp.class);
    }

    /** The code files of a set-top box provider's (or brand's) remotes in a city. */
    public RmBrandListCommonResp queryStbIrCodeUrlList(CityInfo cityInfo, RmStbProviderInfo providerInfo, BLRmBrandInfo brandInfo) {
        JSONObject body = new JSONObject();
        if (cityInfo != null) {
            body.put("locateid", cityInfo.getCityid());
        }
        if (providerInfo != null) {
            body.put("providerid", providerInfo.getProviderid());
        }
        if (brandInfo != null) {
            body.put("brandid", brandInfo.getBrandid());
        }
        return post(BLApiUrls.IrdaAPI.CLOUD_STB_IR_CODE_URL_LIST(), body, RmBrandListCommonResp.class);
    }

    /**
     * Downloads one code file and reads it: AES (PKCS7) with the key made from its random key;
     * the remote's codes tagged with irId, or null when the file is missing or unreadable.
     */
    public RmTvCodeInfoResult downLoadIrCodeFormatJson(String url, long irId, String randkey) {
        UserHeadParam head = head();
        head.setSign(url.replaceAll("\\?.+", ""), null);
        byte[] data = new HttpAccessor(mContext, HttpAccessor.METHOD_GET).execute(url, head, null, byte[].class);
        if (data == null || data.length == 0 || new String(data).contains("error")) {
            return null;
        }
        byte[] key = BLEncryptUtils.aeskeyDecrypt(CODE_KEY_PREFIX + randkey);
        String text = BLEncryptUtils.aesPKCS7PaddingDecrypt(key, BLConstants.BYTES_RM_CODE_IV, data);
        if (TextUtils.isEmpty(text) || text.contains("error")) {
            return null;
        }
        try {
            RmTvCodeInfoResult result = JSON.parseObject(text, RmTvCodeInfoResult.class);
            result.setIrId(irId);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /** The remotes users backed up: of the pids (all when null), the brand (any when null), the user (anyone's when null). */
    public UserBrandInfoResult queryUserBrand(List<String> pids, String brand, String userId) {
        JSONObject body = new JSONObject();
        body.put("pids", pids);
        body.put("brand", brand);
        body.put("userid", userId);
        return post(BLApiUrls.IrdaAPI.CLOUD_USER_BRAND_LIST(), body, UserBrandInfoResult.class);
    }

    private UserHeadParam head() {
        UserHeadParam head = new UserHeadParam();
        head.setUserid(AppContents.getUserInfo().getUserId());
        head.setLoginsession(AppContents.getUserInfo().getSession());
        head.setLanguage(BLCommonUtils.getLanguage());
        head.setLicenseid(BLLet.getLicenseId());
        head.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
        return head;
    }

    private <T> T post(String url, Object body, Class<T> resultType) {
        UserHeadParam head = head();
        String json = JSON.toJSONString(body);
        head.setSign(url.replaceAll("\\?.+", ""), json);
        return new BLHttpPostAccessor(mContext).execute(url, head, json, resultType);
    }
}
