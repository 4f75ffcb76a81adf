/*
 * Routes a product chosen for adding to the matching configuration flow of ProductAddListener.
 * configProduct sends two fixed ids straight to toConfigTc. Any other id starts a background task
 * that downloads the product's UI script and loads its profile. For non-sub-device protocol "7"
 * products, the task also collects local Wi-Fi devices of that pid whose did is absent from the
 * list queryAddFamilyDevList returns. When the task ends, onPostExecute picks one callback from
 * the sub-device flag, the protocol value and bit 3 of the Wi-Fi config type. The query methods
 * forward to BLProductManager with the application stored by getInstance, so getInstance must run
 * first.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.ProductAddModel;
import cn.com.broadlink.econtrol.plus.mvp.view.ProductAddListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.ArrayList;
import cn.com.broadlink.econtrol.plus.http.data.GetDNAKitDirResult;
import cn.com.broadlink.econtrol.plus.http.data.GetDNAKitProductListResult;
import cn.com.broadlink.econtrol.plus.http.data.GetProductBrandListResult;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;

import java.util.List;

public class ProductAddPresenter implements ProductAddModel {

    /**
     * Static and replaced on every getInstance call, so all users share whichever application was
     * passed last.
     */
    private static EControlApplication     mApplication;

    private static ProductAddPresenter mProductAddPresenter;

    private ProductAddPresenter() {
    }

    /**
     * The application is stored before the lock and before the null check, so each call updates it
     * even when the singleton already exists; the synchronized block only guards creating the
     * single instance.
     */
    public static ProductAddPresenter getInstance(EControlApplication application) {

        mApplication = application;

        synchronized (ProductAddPresenter.class) {
            if (mProductAddPresenter == null) {
                mProductAddPresenter = new ProductAddPresenter();
            }
        }
        return mProductAddPresenter;
    }

    /** The sub-categories of a category, through BLProductManager. */
    public GetDNAKitDirResult queryProductCategoryList(String categoryId) {
        return BLProductManager.getInstance().queryDirList(mApplication, categoryId);
    }

    /** The brands of a category, through BLProductManager (any protocol). */
    public GetProductBrandListResult queryBrandList(String categoryId) {
        return BLProductManager.getInstance().queryBrandList(mApplication, categoryId, null);
    }

    /** The products of a category and brand, through BLProductManager (any protocol). */
    public GetDNAKitProductListResult queryProductList(String categoryId, String brandName) {
        return BLProductManager.getInstance().queryProductList(mApplication, categoryId, brandName, null);
    }

    /** The product of pid, through BLProductManager. */
    public ProductInfoResult queryProducInfo(String pid) {
        return BLProductManager.getInstance().queryProducInfo(mApplication, pid);
    }

    @Override
    public void configProduct(Context context, String data, ProductAddListener productAddListener, List<BLDeviceInfo> getewayDeviceList) {

        // These two fixed ids skip the download and go straight to toConfigTc with the gateway
        // list; every other value takes the task path. data must not be null, since equals is
        // called on it.
        if (data.equals("0000000000000000000000005fea0000") || data.equals("00000000000000000000000060ea0000")) {

            productAddListener.toConfigTc(getewayDeviceList);
        } else {
            // The id becomes the task's only parameter, read as params[0]; running on
            // FULL_TASK_EXECUTOR avoids the serial executor that plain execute() uses.
            new DownLoadDevResoureTask(context, productAddListener, getewayDeviceList).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, data);
        }
    }


    private class DownLoadDevResoureTask extends AsyncTask<String, Void, Void> {

        private Context                 context;
        private BLProgressDialog        progressDialog;
        private ProductAddListener      productAddListener;
        private BLDevProfileInfo        devProfileInfo;
        private BLDNADevice             mVirtualSubDevice;
        /**
         * Set true when the task finishes; the delayed dialog runnable reads it so no spinner
         * appears after the result is already in.
         */
        private boolean                 mMatchProductEnd = false;
        private String                  pid;
        private ArrayList<BLDNADevice>  locaVirtualDevList;
        private List<BLDeviceInfo>      getewayDeviceList;

        public DownLoadDevResoureTask(Context context, ProductAddListener productAddListener, List<BLDeviceInfo> getewayDeviceList) {
            this.context = context;
            this.productAddListener = productAddListener;
            this.getewayDeviceList = getewayDeviceList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMatchProductEnd = false;
            // A dialog supplied by the listener is reused at once; otherwise one is created only
            // if the work is still running after 200 ms, so quick lookups show no dialog.
            if(productAddListener.getProgressDialog() != null){
                progressDialog = productAddListener.getProgressDialog();
            }else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mMatchProductEnd) {
                            progressDialog = BLProgressDialog.createDialog(context, R.string.str_common_loading);
                            progressDialog.show();
                        }
                    }
                }, 200);
            }

        }

        @Override
        protected Void doInBackground(String... params) {
            // Every later step depends on the script download; if it fails, devProfileInfo stays
            // null and onPostExecute shows the no-profile toast.
            pid = params[0];

            boolean downLoadDevUiScriptSync = mApplication.mBLSDKUtils.downLoadDevUiScriptSync(pid);
                if (downLoadDevUiScriptSync) {

                    BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(pid);
                    if (profileInfo != null) {

                        devProfileInfo = profileInfo;

                        // Only non-sub-devices whose service list maps to protocol "7" need the
                        // local-device scan; for all others locaVirtualDevList stays null.
                        if(devProfileInfo.getIssubdev() != 1 && devProfileInfo != null &&  "7".equals(BLDevSrvConstans.getDevProtocol(devProfileInfo.getSrvs()))) {

                            List<BLDNADevice> localWifiDeviceList = mApplication.mBLDeviceManager.getLoaclWifiDeviceList();
                            if (localWifiDeviceList.size() > 0) {

                                ArrayList<String> localDidList = new ArrayList<>();
                                for (int i = 0; i < localWifiDeviceList.size(); i++) {
                                    BLDNADevice bldnaDevice = localWifiDeviceList.get(i);
                                    if (bldnaDevice.getPid().equals(pid)) {
                                        localDidList.add(bldnaDevice.getDid());
                                    }
                                }

                                // With no local device of this pid the scan stops here, but
                                // devProfileInfo is already set, so onPostExecute still routes by
                                // profile.
                                if(localDidList.isEmpty()){

                                    return null;
                                }

                                // Second pass keeps matching devices whose did is absent from the
                                // returned list; e.g. dids A and B with only A returned leaves
                                // just B's device.
                                List<String> queryFamilyDids = mApplication.mBLDeviceManager.queryAddFamilyDevList(localDidList, null);

                                locaVirtualDevList = new ArrayList<>();
                                for (int i = 0; i < localWifiDeviceList.size(); i++) {
                                    BLDNADevice bldnaDevice = localWifiDeviceList.get(i);
                                    if (bldnaDevice.getPid().equals(pid)) {
                                        if(!queryFamilyDids.contains(bldnaDevice.getDid())){
                                            locaVirtualDevList.add(bldnaDevice);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);

            // Marked before dismissing so a still-pending 200 ms runnable will not create a new
            // dialog.
            mMatchProductEnd = true;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (devProfileInfo != null) {

                String configType = BLDevSrvConstans.getDevProtocol(devProfileInfo.getSrvs());

                if (devProfileInfo.getIssubdev() == 1) {

                    // >> binds tighter than &, so this reads bit 3 of the Wi-Fi config type: 9
                    // (binary 1001) gives 1 and the QR-code flow, while 5 (0101) gives 0 and falls
                    // through to the scan2add check.
                    int bindcmd = devProfileInfo.getWificonfigtype() >> 3 & 0x01;
                    if (bindcmd == 1) {

                        productAddListener.toConfigSubDevByQrCode(getewayDeviceList);

                    } else if (devProfileInfo.getScan2add() == 1) {
                        
                        productAddListener.toConfigSubDevByScan2Add(getewayDeviceList);

                    } else {

                        productAddListener.toConfigSubDevIsVT(mVirtualSubDevice, getewayDeviceList);
                    }

                } else if(configType != null && configType.equals("8")) {

                    productAddListener.toConfigVirtualDev();

                } else if (configType != null && configType.equals("7")) {

                    int bindcmd = devProfileInfo.getWificonfigtype() >> 3 & 0x01;
                    if (bindcmd == 1) {

                        productAddListener.toConfigWiFiDev();

                    } else {

                        // Receives null when the scan stopped early or never ran; a set bit 3
                        // takes the plain Wi-Fi flow instead.
                        productAddListener.toConfigLocalVirtualDev(locaVirtualDevList);

                    }

                } else {

                    // Any other protocol value, or none, uses the plain Wi-Fi configuration.
                    productAddListener.toConfigWiFiDev();
                }

            } else {

                BLCommonUtils.toastShow(mApplication, R.string.str_error_no_profile);
            }
        }
    }
}
