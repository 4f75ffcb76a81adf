/*
 * Sends the user to the right setup screen for a chosen product. toConfigActivity first stores the
 * product, room and listener in fields, then picks a route. One fixed pid goes straight to the
 * camera step screen, and products whose profile is a cloud IR category go to a brand, tip or
 * device-selection screen. Every other product is passed to ProductAddModel.configProduct with
 * this helper as its ProductAddListener, and the model answers by calling one of the toConfig*
 * callbacks. Those callbacks read mProductinfo and mRoomInfo, so toConfigActivity or
 * toConfigEzvizDev must run before them. toConfigEzvizDev checks a serial read from a QR code with
 * a remote validity check before it opens the camera config screen.
 */
package cn.com.broadlink.econtrol.plus.activity.product.service;

import android.content.Intent;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceConfigDevListActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.camera.EZUtils;
import cn.com.broadlink.econtrol.plus.activity.camera.EzvizDevConfigActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddDeviceSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddTCSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureDeviceActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMAcTvBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmSelfDefineTipActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmTcProductListActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.ThirdDevConstants;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevCheckResult;
import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevMapInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.ProductAddModel;
import cn.com.broadlink.econtrol.plus.mvp.model.ThirdDevValidityCheckModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ProductAddPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ThirdDevValidityCheckPrensenter;
import cn.com.broadlink.econtrol.plus.mvp.view.ProductAddListener;
import cn.com.broadlink.econtrol.plus.mvp.view.ThirdDevValidityCheckListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Each ProductAddListener callback closes the progress dialog, then starts a screen with an Intent
 * that carries the product and usually the room stored earlier.
 */
public class ConfigHelper implements ProductAddListener  {

    private BaseActivity              mActivity;

    private ProductInfoResult.ProductDninfo        mProductinfo;

    private BLRoomInfo                mRoomInfo;

    private ProductAddModel           mProductAddModel;

    private ThirdDevValidityCheckModel        mThirdDevValidityCheckModel;


    /**
     * Can be null, and then getProgressDialog returns null, so dissmissDialog closes nothing.
     */
    private ConfigProductListener     mConfigProductListener;

    /**
     * Builds a new helper on each call, so no fields are shared between callers.
     */
    public static ConfigHelper getInstance(BaseActivity activity) {
        return new ConfigHelper(activity);
    }

    @Override
    public BLProgressDialog getProgressDialog() {

        if (mConfigProductListener != null) {
            return mConfigProductListener.getProgressDialog();
        }

        return null;
    }

    /**
     * The application context must be an EControlApplication, or the cast for the shared
     * product-add model fails.
     */
    private ConfigHelper(BaseActivity activity) {
        this.mActivity = activity;

        if (mProductAddModel == null) {
            mProductAddModel = ProductAddPresenter.getInstance((EControlApplication) mActivity.getApplicationContext());
        }

        if (mThirdDevValidityCheckModel == null){
            mThirdDevValidityCheckModel = new ThirdDevValidityCheckPrensenter(activity.getApplicationContext());
        }
    }

    public void toConfigActivity(ProductInfoResult.ProductDninfo productInfo, BLRoomInfo roomInfo,
                                 ConfigProductListener productListener) {
        this.mProductinfo = productInfo;
        this.mRoomInfo = roomInfo;
        this.mConfigProductListener = productListener;
        // Null when no listener is given, and also when the listener keeps the base
        // getGetwayDevice.
        List<BLDeviceInfo> list = mConfigProductListener == null ? null : mConfigProductListener.getGetwayDevice();
        if (mProductinfo != null) {
            // This fixed pid skips the model and the category checks and always takes the camera
            // path.
            if (mProductinfo.getPid().equals("0000000000000000000000008d270000")) {
                // camera product
                toCamera();
            } else if (mProductinfo.profileDetailInfo() != null
                    && BLDevSrvConstans.isRMColudIRCodeDeviceCategory(mProductinfo.profileDetailInfo())) {
                // Only reached when the profile detail exists, because the category check reads
                // it.
                toConfigRMCloudIrDevice(productInfo,list);
            } else {
                // The model picks the route and then calls one of this class's toConfig* methods
                // back.
                mProductAddModel.configProduct(mActivity, mProductinfo.getPid(), this,list);
            }
        }
    }

    /**
     * With a gateway device, the first list entry becomes the target and the category from the
     * profile services picks the screen. For example, category "53" opens the brand list with
     * INTENT_TYPE 24. With a null or empty list, the user picks a device on
     * AddDeviceSelectActivity instead.
     */
    private void toConfigRMCloudIrDevice(ProductInfoResult.ProductDninfo productInfo, List<BLDeviceInfo> list) {
        if (list != null && !list.isEmpty()) {
            BLDeviceInfo devinfo = list.get(0);
            String category = BLDevSrvConstans.getDevCategory(mProductinfo
                    .profileDetailInfo().getSrvs());
            String imagePath = BLCommonUtils.dnaKitIconUrl(productInfo.getShortcuticon());
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", devinfo);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.putExtra("INTENT_NAME", productInfo.getName());
            intent.putExtra("INTENT_IMAGE_PATH", imagePath);
            if (category.equals("53")) {
                intent.putExtra("INTENT_TYPE", 24);
                intent.setClass(mActivity, RMAcTvBrandListActivity.class);
            } else if (category.equals("52")) {
                intent.putExtra("INTENT_TYPE", 25);
                intent.setClass(mActivity, RMAcTvBrandListActivity.class);
            } else if (category.equals("40")) {
                intent.putExtra("INTENT_TYPE", 10);
                intent.setClass(mActivity, RMAcTvBrandListActivity.class);
            } else if (category.equals("304")) {
            	intent.putExtra("INTENT_DEVICE", devinfo);
                intent.putExtra("INTENT_NAME", productInfo.getName());
                intent.putExtra("INTENT_ICON", imagePath);
                intent.putExtra("INTENT_TYPE", 20);
                intent.setClass(mActivity, RmSelfDefineTipActivity.class);
            } else if (BLDevSrvConstans.isCustomCommonCategory(category)) { // 通用模块
                imagePath = BLDevSrvConstans.getIconPathByCategoryId(category); 
                intent.putExtra("INTENT_IMAGE_PATH", imagePath);
                intent.putExtra("INTENT_TYPE", BLCommonUtils.rmPid2ModuleType(productInfo.getPid()));
                intent.setClass(mActivity, RMAcTvBrandListActivity.class);
            } else {
                // A category that matches no branch returns here, so no screen opens and no
                // message is shown.
                return;
            }
            mActivity.startActivity(intent);
        }else {
            Intent intent = new Intent();
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.putExtra("INTENT_OBJECT", mProductinfo);
            intent.setClass(mActivity, AddDeviceSelectActivity.class);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Opens the sub-module screen for one device with the given name, icon and type.
     */
    private void createCustomAcModule(BLDeviceInfo device, String name, String imagePath, int type) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", device);
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_ICON", imagePath);
        intent.putExtra("INTENT_TYPE", type);
        intent.setClass(mActivity, AddRmSubModuleActivity.class);
        mActivity.startActivity(intent);
    }
    /**
     * Stores the product and room so that later screens get them, then splits the QR code into a
     * serial number and a verify code.
     */
    public void toConfigEzvizDev(ProductInfoResult.ProductDninfo productinfo, final BLRoomInfo roomInfo, String qrcode){

        this.mProductinfo = productinfo;
        this.mRoomInfo = roomInfo;

        String[] sn = EZUtils.cameraQrToSn(qrcode);
        // Any result other than exactly two parts shows a serial error toast and stops before any
        // network check.
        if (sn == null || sn.length != 2) {
            BLCommonUtils.toastShow(mActivity,R.string.serial_number_error);
            return;
        }

        final String finalMSerialNo = sn[0];
        final String finalMSerialVerifyCode = sn[1];

        // The family id comes from HomePageActivity's static family info, and the fixed vendor key
        // tells the check which third-party service the serial belongs to.
        mThirdDevValidityCheckModel.checkDev(HomePageActivity.mBlFamilyInfo.getFamilyId(),
                "hikvision_ys",
                finalMSerialNo,
                new ThirdDevValidityCheckListener() {

                    // Created in onPreExecute and kept here until onPostExecute closes it.
                    BLProgressDialog progressDialog;

                    @Override
                    public void onPreExecute() {
                        progressDialog = BLProgressDialog.createDialog(mActivity, R.string.str_dev_validity_check);
                        progressDialog.show();
                    }

                    @Override
                    public void onPostExecute(ThirdDevCheckResult bodyResult) {

                        // The dialog is closed before the isFinishing check, so it is not left
                        // open when the activity is closing.
                        progressDialog.dismiss();
                        progressDialog = null;

                        if (mActivity.isFinishing()) {
                            return;
                        }

                        if (bodyResult != null) {


                            // Error 0 means the check succeeded. A null result or a nonzero error
                            // ends with no message.
                            if (bodyResult.getError() == 0) {
                                // Looks up this serial in the returned product list. Any status
                                // except UNABLE lets configuration go on.
                                ThirdDevMapInfo mapInfo = mThirdDevValidityCheckModel.getSerialidMapInfo(finalMSerialNo, bodyResult.getProductlist());
                                if (mapInfo != null && mapInfo.getCheckstatus() != ThirdDevConstants.Validity.UNABLE) {

                                    Intent intent = new Intent();
                                    intent.putExtra("INTENT_ROOM", roomInfo);
                                    intent.putExtra("INTENT_OBJECT", mProductinfo);
                                    intent.putExtra("INTENT_ID", mapInfo.getMac());
                                    // The serial number and verify code go under these keys for
                                    // the camera config screen, and the mapped MAC goes as
                                    // INTENT_ID.
                                    intent.putExtra("com.videogo.EXTRA_DEVICE_ID", finalMSerialNo);
                                    intent.putExtra("com.videogo.EXTRA_DEVICE_CODE", finalMSerialVerifyCode);
                                    intent.setClass(mActivity, EzvizDevConfigActivity.class);
                                    mActivity.startActivity(intent);
                                    // The current screen closes after the config screen starts, so
                                    // going back does not return here.
                                    mActivity.finish();
                                } else {
                                    BLCommonUtils.toastShow(mActivity, R.string.str_dev_unvalidity);
                                }
                            }

                        }

                    }
                });
    }


    /**
     * Skips a finishing activity, and also does nothing when the listener gives no dialog.
     */
    private void dissmissDialog(){
        if (mActivity.isFinishing()) {
            return;
        }
        if (getProgressDialog() != null) {
            getProgressDialog().dismiss();
        }
    }

    /**
     * Unlike the WiFi path, this sets the camera action on the step screen and also closes the
     * current screen.
     */
    private void toCamera() {
        dissmissDialog();
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.putExtra("INTENT_OBJECT", mProductinfo);
        intent.putExtra("INTENT_ACTION", ConfigStepActivity.TYPE_CAMERA);
        intent.setClass(mActivity, ConfigStepActivity.class);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    /**
     * A null list falls back to the application's RM RF device list. With exactly one device, the
     * product list opens directly for it. With zero or several devices, the list goes to a
     * selection screen.
     */
    @Override
    public void toConfigTc(List<BLDeviceInfo> devicesList) {
        dissmissDialog();
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.putExtra("INTENT_OBJECT", mProductinfo);
        if (devicesList == null) {
            devicesList = ((EControlApplication)mActivity.getApplicationContext()).mBLDeviceManager.rmRFDevList();
        }
        if (devicesList.size() == 1) {
            intent.putExtra("INTENT_DEVICE", devicesList.get(0));
            intent.setClass(mActivity, RmTcProductListActivity.class);
            mActivity.startActivity(intent);
        } else {
            // The cast is needed because putExtra takes a Serializable, so the list object must
            // really be serializable.
            intent.putExtra("INTENT_ARRAY", (Serializable) devicesList);
            intent.setClass(mActivity, AddTCSelectActivity.class);
            mActivity.startActivity(intent);
        }
    }

    @Override
    public void toConfigVirtualDev() {
        dissmissDialog();
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mProductinfo);
        intent.setClass(mActivity, AddModuleCommActivity.class);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    @Override
    public void toConfigLocalVirtualDev(ArrayList<BLDNADevice> data) {
        dissmissDialog();
        if (data != null && data.size() != 0) {
            if (data.size() == 1) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", data.get(0));
                intent.putExtra("INTENT_MODEL", mProductinfo);
                intent.setClass(mActivity, AddModuleCommActivity.class);
                mActivity.startActivity(intent);
                mActivity.finish();
            } else {
                Intent intent = new Intent();
                intent.setClass(mActivity, DeviceConfigDevListActivity.class);
                intent.putExtra("INTENT_ARRAY", data);
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_OBJECT", mProductinfo);
                mActivity.startActivity(intent);
                mActivity.finish();
            }
        } else {
            BLCommonUtils.toastShow(mActivity, R.string.str_devices_no_device);
        }
    }

    @Override
    public void toConfigWiFiDev() {
        dissmissDialog();
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.putExtra("INTENT_OBJECT", mProductinfo);
        intent.setClass(mActivity, ConfigStepActivity.class);
        mActivity.startActivity(intent);
    }

    @Override
    public void toConfigSubDevByScan2Add(List<BLDeviceInfo> bldnaDevices) {
        dissmissDialog();
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.putExtra("INTENT_OBJECT", mProductinfo);
        intent.putExtra("INTENT_ARRAY", (Serializable) bldnaDevices);
        intent.setClass(mActivity, ConfigStepActivity.class);
        mActivity.startActivity(intent);
    }

    @Override
    public void toConfigSubDevIsVT(BLDNADevice device, List<BLDeviceInfo> devicesList) {
        dissmissDialog();
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.putExtra("INTENT_OBJECT", mProductinfo);
        intent.putExtra("INTENT_ARRAY", (Serializable) devicesList);
        intent.setClass(mActivity, AddDeviceSelectActivity.class);
        mActivity.startActivity(intent);
    }

    @Override
    public void toConfigSubDevByQrCode(List<BLDeviceInfo> girdwayDevice) {
        dissmissDialog();
        Intent intent = new Intent();
        intent.putExtra("INTENT_OBJECT", mProductinfo);
        intent.putExtra("INTENT_ARRAY", (Serializable) girdwayDevice);
        intent.setClass(mActivity, CaptureDeviceActivity.class);
        mActivity.startActivity(intent);
    }
}
