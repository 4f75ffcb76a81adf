/*
 * Creates a module for a product in the current home family, then sends the user to the screen
 * that follows. A caller gets a helper from getInstance and calls saveCommonModule. After dataIsOK
 * passes, a private SaveCommon object hands an anonymous callback to
 * BLModulePresenter.createModule, and that callback supplies the room, the device and the module
 * content and reacts to success. The helper and the callback share the mDeviceInfo field. When no
 * device was given, a virtual one is created and stored there, and a gateway's sub devices are
 * queried so a later screen can add them. On success the user is taken to the device, the home
 * page or the gateway sub device screen, or the caller simply gets RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity.product.service;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddGatewaySubDevActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmModuleListActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModuleDevPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLVirtualDevPresenter;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

public class AddModuleHelper {
    private TitleActivity mActivity;
    private BLFamilyInfo mBlFamilyInfo;
    private BLModulePresenter mBLModulePresenter;
    private ProductInfoResult.ProductDninfo mProductinfo;
    /**
     * May be null when the product has no physical device yet; getDeviceInfo then replaces it with
     * a virtual device, and later steps read the replaced value.
     */
    private BLDNADevice mDeviceInfo;
    /**
     * The caller's own list, shown through mRoomAdapter; refreshFamilyInfo refills it in place
     * rather than replacing it.
     */
    private List<BLRoomInfo> mRoomList;
    private BaseAdapter mRoomAdapter;

    public static AddModuleHelper getInstance(TitleActivity activity, ProductInfoResult.ProductDninfo productinfo, BLDNADevice deviceInfo, List<BLRoomInfo> list,BaseAdapter adapter) {

        return new AddModuleHelper(activity, productinfo, deviceInfo, list,adapter);
    }

    private AddModuleHelper(TitleActivity activity, ProductInfoResult.ProductDninfo productinfo, BLDNADevice deviceInfo, List<BLRoomInfo> list,BaseAdapter adapter) {
        mActivity = activity;
        // The family is read from HomePageActivity's static field once, at construction; if it is
        // null, dataIsOK fails and no module is ever created.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mBLModulePresenter = new BLModulePresenter(mActivity, mBlFamilyInfo, mActivity.getHelper());
        mProductinfo = productinfo;
        mDeviceInfo = deviceInfo;
        mRoomList = list;
        mRoomAdapter = adapter;
    }

    /**
     * Defaults to opening the new module's device screen after creation.
     */
    public void saveCommonModule(String moduleName, String remark, String roomID, String extend) {
        saveCommonModule(true, moduleName, remark, roomID, extend);
    }

    public void saveCommonModule(boolean toDeviceMainActivity, String moduleName, String remark, String roomID, String extend) {

        // Invalid data makes the call a silent no-op: no callback, result or message.
        if (dataIsOK()) {
            SaveCommon saveCommon = new SaveCommon();
            saveCommon.saveModule(toDeviceMainActivity, moduleName, remark, roomID, extend);
        }
    }

    private class SaveCommon {
        private String mRoomID;
        private boolean mToDeviceMainActivity = true;

        public void saveModule(boolean toDeviceMainActivity, String moduleName, String remark, String roomID, String extend) {

            mRoomID = roomID;
            mToDeviceMainActivity = toDeviceMainActivity;

            mBLModulePresenter.createModule(moduleName, remark, 3, 1, extend, new BLModuleModel.CreateModuleInterfacer() {
                // Both are written by earlier callbacks and read in createSuccess; subDeviceList
                // stays null unless the device is a gateway whose sub device list came back
                // complete.
                BLRoomInfo roomInfo;
                List<BLDNADevice> subDeviceList = null;

                @Override
                public void updateFamilyInfo() {
                    refreshFamilyInfo();
                }

                @Override
                public BLRoomInfo selectRoom() {

                    roomInfo = getRoomInfo(mRoomID);
                    return roomInfo;
                }

                @Override
                public BLDNADevice deviceInfo() {

                    BLDNADevice deviceInfo = getDeviceInfo();

                    // Gateways: remember their sub devices so they can be added afterwards
                    if (mDeviceInfo != null) {
                        // For a device created by getDeviceInfo, this pid is the product pid
                        // passed at creation.
                        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
                        if (profileInfo != null && BLDevSrvConstans.isGetway(profileInfo)) {
                            subDeviceList = querySubDevList(mDeviceInfo);
                        }
                    }
                    return deviceInfo;
                }

                @Override
                public void moduleContet(List<ModuleInfo.ModuleContent> list) {

                    // A sub device (non-empty parent did) is stored under its parent: for pDid "P"
                    // and did "S" the content gets did "P" and sdid "S"; with an empty pDid it
                    // gets did "S" and sdid null.
                    String DID = TextUtils.isEmpty(mDeviceInfo.getpDid()) ? mDeviceInfo.getDid() : mDeviceInfo.getpDid();
                    String SDID = TextUtils.isEmpty(mDeviceInfo.getpDid()) ? null : mDeviceInfo.getDid();

                    ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                    moduleContent.setDid(DID);
                    moduleContent.setSdid(SDID);
                    list.add(moduleContent);
                }

                @Override
                public void createSuccess(BLModuleInfo moduleInfo) {

                    // With false, the calling screen is closed with RESULT_OK so whatever launched
                    // it can react, instead of navigating on.
                    if (mToDeviceMainActivity) {
                        toModuleMainActivity(moduleInfo, roomInfo, subDeviceList);
                    } else {
                        mActivity.setResult(Activity.RESULT_OK);
                        mActivity.onBackPressed();
                    }
                }

                @Override
                public void createFail() {

                }
            });
        }

        private BLDNADevice getDeviceInfo() {

            // Without a real device, create a virtual one for the product
            if (mDeviceInfo == null) {
                // The virtual device takes the product's name and pid and the chosen room; if
                // creation returns null, mDeviceInfo stays null.
                BLDNADevice deviceInfo = new BLVirtualDevPresenter(mActivity).create(mProductinfo.getName(), mRoomID, mProductinfo.getPid(), null);
                if (deviceInfo != null) {
                    mDeviceInfo = deviceInfo;
                }
            }

            return mDeviceInfo;
        }
    }

    private void refreshFamilyInfo() {

        // Refresh happens only when the caller supplied both a room list and an adapter. The list
        // is cleared before the query runs, so an SQLException leaves it empty and the adapter is
        // not notified.
        if (mBlFamilyInfo != null && mRoomList != null && mRoomAdapter != null) {
            try {
                FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(mActivity.getHelper());
                mRoomList.clear();
                mRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
                mRoomAdapter.notifyDataSetChanged();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires the activity, family, presenter, product and room list. A given device is enough;
     * without one, the product's profile must be found and its protocol string must equal "8".
     */
    private boolean dataIsOK() {

        if (mActivity != null && mBlFamilyInfo != null && mBLModulePresenter != null
                && mProductinfo != null && mRoomList != null) {
            if (mDeviceInfo != null) {
                return true;
            }
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mProductinfo.getPid());

            // No device yet: only products of protocol "8" may go on without one
            if (mDeviceInfo == null && profileInfo != null) {
                if (BLDevSrvConstans.getDevProtocol(profileInfo.getSrvs()).equals("8")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear search by room id; returns null when nothing matches, and createSuccess then passes
     * that null on as the room.
     */
    private BLRoomInfo getRoomInfo(String roomID) {

        for (BLRoomInfo roomInfo : mRoomList) {
            if (roomInfo.getRoomId().equals(roomID)) {
                return roomInfo;
            }
        }
        return null;
    }

    private void toModuleMainActivity(BLModuleInfo blModuleInfo, BLRoomInfo roomInfo, List<BLDNADevice> subDeviceList) {


        // A sub device id, when present, is preferred over the module's did for the cache lookup.
        String did = TextUtils.isEmpty(blModuleInfo.getSubDevId()) ? blModuleInfo.getDid() : blModuleInfo.getSubDevId();
        BLDeviceInfo deviceInfo = mActivity.mApplication.mBLDeviceManager.queryDeivceFromCache(did);
        // A device missing from the cache cannot be opened, so the home page is shown for the
        // chosen room, and the current screen closes with a fade-out.
        if (deviceInfo == null) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_ROOM", roomInfo);
            intent.setClass(mActivity, HomePageActivity.class);
            mActivity.startActivity(intent);
            mActivity.finish();
            mActivity.overridePendingTransition(0, R.anim.act_fade_out_anim);
        } else {
            // Intermediate screens are closed first, so the next screen starts from the kept ones.
            finishActivity();

            // Gateways with sub devices go to the screen that adds them, carrying the gateway and
            // the queried list.
            if (subDeviceList != null && !subDeviceList.isEmpty()) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", deviceInfo);
                intent.putExtra("INTENT_ARRAY", (Serializable) subDeviceList);
                intent.setClass(mActivity, AddGatewaySubDevActivity.class);
                mActivity.startActivity(intent);
            } else {
                // The first tracked activity is used as the host that opens the device through
                // BLModuleDevPresenter.
                BaseActivity homeActivity = (BaseActivity) mActivity.mApplication.mActivityList.get(0);
                if (homeActivity != null) {
                    new BLModuleDevPresenter(homeActivity, homeActivity.getHelper()).clickDevice(deviceInfo);
                }
            }
        }
    }

    /**
     * Finishes every tracked activity except the home page, the RM module list and device H5
     * pages.
     */
    private void finishActivity() {
        List<Activity> activities = mActivity.mApplication.mActivityList;
        for (Activity activity : activities) {
            if (!(activity instanceof HomePageActivity) && !(activity instanceof RmModuleListActivity) && !(activity instanceof DeviceH5Activity)) {
                activity.finish();
            }
        }
    }

    /**
     * The device is registered with the SDK controller before the query. It is kept only when the
     * reported total equals the size of the returned list. Otherwise, and on any failed or empty
     * result, it is removed again and null is returned, so no sub device screen follows.
     */
    private List<BLDNADevice> querySubDevList(BLDNADevice device) {

        BLLet.Controller.addDevice(device);
        BLSubDevListResult result = mActivity.mApplication.mBLDeviceManager.queryGetSubDevList(device.getDid());
        if (result != null && result.succeed() && result.getData() != null) {
            if (result.getData().getTotal() == result.getData().getList().size()) {
                return result.getData().getList();
            }
        }
        BLLet.Controller.removeDevice(device.getDid());
        return null;
    }
}
