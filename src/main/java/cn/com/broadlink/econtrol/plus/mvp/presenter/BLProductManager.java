package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BatchQueryProductModel;
import cn.com.broadlink.econtrol.plus.http.data.BatchQueryProductResult;
import cn.com.broadlink.econtrol.plus.http.data.GetDNAKitDirResult;
import cn.com.broadlink.econtrol.plus.http.data.GetDNAKitProductListResult;
import cn.com.broadlink.econtrol.plus.http.data.GetProductBrandListResult;
import cn.com.broadlink.econtrol.plus.http.data.GetProductCategoryListResult;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.model.BLProductModel;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The product catalogue of the cloud: a product by pid (kept in a file per pid and language, as the
 * add-device screens read it) or by its QR code, the brands of a category and their products.
 * All queries block; call them off the main thread.
 */
public class BLProductManager {

    private static BLProductManager sInstance;

    private BLProductManager() {
    }

    public static synchronized BLProductManager getInstance() {
        if (sInstance == null) {
            sInstance = new BLProductManager();
        }
        return sInstance;
    }

    public ProductInfoResult queryProducInfo(Context context, String pid) {
        return queryProducInfo(context, pid, true);
    }

    /**
     * The product of pid: from its file when one is kept, else from the cloud (kept then).
     * toastError false shows no error toast.
     */
    public ProductInfoResult queryProducInfo(Context context, String pid, boolean toastError) {
        String path = productFilePath(pid);
        String cached = BLFileUtils.getStringByFile(path);
        if (!TextUtils.isEmpty(cached)) {
            try {
                ProductInfoResult result = JSON.parseObject(cached, ProductInfoResult.class);
                if (result != null && result.getProductinfo() != null) {
                    return result;
                }
            } catch (Exception e) {
                // a broken file: ask the cloud again
            }
        }
        JSONObject body = new JSONObject();
        body.put("pid", pid);
        ProductInfoResult result = post(context, BLApiUrls.AppManager.PRODUCT_INFO(), body, ProductInfoResult.class, toastError);
        if (result != null && result.isSuccess() && result.getProductinfo() != null) {
            BLFileUtils.saveStringToFile(JSON.toJSONString(result), path);
        }
        return result;
    }

    /** The product a QR code names (the code's text as scanned). */
    public ProductInfoResult queryQrProducInfo(Context context, String qrText) {
        JSONObject body = new JSONObject();
        body.put("qrcode", qrText);
        ProductInfoResult result = post(context, BLApiUrls.AppManager.QR_PRODUCT_INFO(), body, ProductInfoResult.class, true);
        if (result != null && result.isSuccess() && result.getProductinfo() != null) {
            BLFileUtils.saveStringToFile(JSON.toJSONString(result), productFilePath(result.getProductinfo().getPid()));
        }
        return result;
    }

    /** The product categories that hold devices speaking one of the protocols (all for none). */
    public GetProductCategoryListResult queryCategoryList(Context context, List<String> protocol) {
        JSONObject body = new JSONObject();
        body.put("protocols", protocol);
        return post(context, BLApiUrls.AppManager.PRODUCT_CATEGORY_LIST(), body, GetProductCategoryListResult.class, true);
    }

    /** The sub-categories (directories) of a category, in the cloud's ranks. */
    public GetDNAKitDirResult queryDirList(Context context, String categoryId) {
        JSONObject body = new JSONObject();
        body.put("categoryid", categoryId);
        return post(context, BLApiUrls.AppManager.PRODUCT_DIR_LIST(), body, GetDNAKitDirResult.class, true);
    }

    /** The brands of a category, for devices speaking one of the protocols. */
    public GetProductBrandListResult queryBrandList(Context context, String categoryId, List<String> protocol) {
        JSONObject body = new JSONObject();
        body.put("categoryid", categoryId);
        body.put("protocols", protocol);
        return post(context, BLApiUrls.AppManager.PRODUCT_BRAND_LIST(), body, GetProductBrandListResult.class, true);
    }

    /** The products of a category and brand, for devices speaking one of the protocols. */
    public GetDNAKitProductListResult queryProductList(Context context, String categoryId, String brandName, List<String> protocol) {
        JSONObject body = new JSONObject();
        body.put("categoryid", categoryId);
        body.put("brandname", brandName);
        body.put("protocols", protocol);
        return post(context, BLApiUrls.AppManager.PRODUCT_LIST(), body, GetDNAKitProductListResult.class, true);
    }

    /**
     * Fetches the products of pids in one request and keeps each in its file; the listener then
     * gets the answer (null on failure) on the main thread.
     */
    public void batchCheckDevListProductDetail(final Context context, final List<String> pids,
            final BLProductModel.CheckListener listener) {
        new AsyncTask<Void, Void, BatchQueryProductResult>() {
            @Override
            protected BatchQueryProductResult doInBackground(Void... params) {
                List<BatchQueryProductModel.ProductversionlistBean> list = new ArrayList<BatchQueryProductModel.ProductversionlistBean>();
                for (String pid : pids) {
                    BatchQueryProductModel.ProductversionlistBean bean = new BatchQueryProductModel.ProductversionlistBean();
                    bean.setPid(pid);
                    bean.setProductversion("");
                    list.add(bean);
                }
                BatchQueryProductModel model = new BatchQueryProductModel();
                model.setBrandid(AppContents.getUserInfo().getBrandId());
                model.setProductversionlist(list);
                BatchQueryProductResult result = post(context, BLApiUrls.AppManager.BATCH_QUERY_PRODUCT_LIST(), model,
                        BatchQueryProductResult.class, false);
                if (result != null && result.getStatus() == 0 && result.getAllproductinfo() != null) {
                    for (ProductInfoResult.ProductDninfo info : result.getAllproductinfo()) {
                        ProductInfoResult one = new ProductInfoResult();
                        one.setProductinfo(info);
                        BLFileUtils.saveStringToFile(JSON.toJSONString(one), productFilePath(info.getPid()));
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(BatchQueryProductResult result) {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private static String productFilePath(String pid) {
        return BLStorageUtils.PRODUCT_INFO_PATH + File.separator + pid + BLCommonUtils.getLanguage();
    }

    private static <T> T post(Context context, String url, Object body, Class<T> resultType, boolean toastError) {
        UserHeadParam head = new UserHeadParam();
        head.setUserid(AppContents.getUserInfo().getUserId());
        head.setLoginsession(AppContents.getUserInfo().getSession());
        head.setLanguage(BLCommonUtils.getLanguage());
        head.setLicenseid(BLLet.getLicenseId());
        BLHttpPostAccessor accessor = new BLHttpPostAccessor(context);
        accessor.setToastError(toastError);
        return accessor.execute(url, head, JSON.toJSONString(body), resultType);
    }
}
