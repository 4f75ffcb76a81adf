/*
 * Routes taps on home-screen modules and devices to the screen that controls them, choosing the
 * target Activity from module type numbers, device pid strings and the device profile. clickModule
 * and clickDevice are the entry points. RM-type modules go through button checks to either a
 * quick-control page or a detail page. Other modules go through clickOtherModule, and devices go
 * through toDeviceMainActivity and then toActivity. When a screen needs fresh device data first,
 * an AsyncTask shows a progress dialog, queries the device off the UI thread, and starts the
 * Activity from onPostExecute with the results in Intent extras. Every navigation step uses the
 * BaseActivity given to the constructor, and its application object supplies the device cache and
 * SDK helpers.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1Info;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.ModuleControlActivity;
import cn.com.broadlink.econtrol.plus.activity.a1.A1HomeActivity;
import cn.com.broadlink.econtrol.plus.activity.ms1.MS1MenuActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCloudAcControlActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCurtainActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCustomAcActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMFanActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMLampActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMModuleControlActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMStbActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMStbChannelActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMTcShortcutControlActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMTcSwitchActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMTvActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmCustomActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmCustomPanelActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmModuleListActivity;
import cn.com.broadlink.econtrol.plus.activity.s1.S1HomeActivity;
import cn.com.broadlink.econtrol.plus.activity.sp.SpMainActivity;
import cn.com.broadlink.econtrol.plus.activity.vartual.HumanActivity;
import cn.com.broadlink.econtrol.plus.activity.vartual.TTSDevActivity;
import cn.com.broadlink.econtrol.plus.activity.vartual.WeatherActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLCheckFamilyLocUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLEcontrolDeviceControlImpl;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSDKUtils;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.M1QueryDeviceInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.M1SourceNumResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1VersionInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleDevModel;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BLModuleDevPresenter implements BLModuleDevModel {
    /**
     * Host screen used for starting activities, showing dialogs and toasts; the constructor casts
     * the given Activity to BaseActivity, so passing any other Activity throws ClassCastException.
     */
    private BaseActivity         mContext;
    /**
     * Database helper handed to the DAOs that read RM buttons, room relations and module
     * relations.
     */
    private DatabaseHelper       mHelper;
    /**
     * Application object cast from mContext.getApplication(); it provides the device cache
     * (mBLDeviceManager) and script download helper (mBLSDKUtils) used below.
     */
    private EControlApplication  mApplication;

    public BLModuleDevPresenter(Activity context, DatabaseHelper helper) {
        this.mHelper = helper;
        this.mContext = (BaseActivity) context;
        this.mApplication = (EControlApplication) mContext.getApplication();
    }

    /**
     * 点击模块
     */
    @Override
    public void clickModule(View v, BLModuleInfo bl, BLRoomInfo roomInfo, BLModuleStatusInfo statusInfo) {
        // Records a "module" click event keyed by module id and device id before any navigation,
        // so the event is logged even when navigation later stops because the device or profile is
        // missing.
        HashMap<String, String> map = new HashMap<>();
        map.put("moduleId", bl.getModuleId());
        map.put("did", bl.getDid());
        BLAppStatsticUtils.setEventOnClick("module", map);
        
        // RM-type modules branch on their stored buttons; every other type goes to
        // clickOtherModule, which only acts on types 1 and 3.
        if (BLModuleType.isRmModule(bl.getType())) {
            clickRmStbChannelModule(v, bl, roomInfo);
        } else {
            clickOtherModule(v, bl, roomInfo, statusInfo);
        }
    }

    /**
     * 点击设备
     */
    @Override
    public void clickDevice(BLDeviceInfo device) {
        // Device taps skip the module logic and are routed by pid and profile alone.
        toDeviceMainActivity(device);
    }

    /**
     * 进入RM模块控制
     */
    @Override
    public void toRmModuleActivity(BLModuleInfo model, OnQueryDeviceStateListener listener) {

        // A module on a sub-device is looked up by its sub-device id; otherwise the parent device
        // id is used, so gateway children resolve to their own cache entry.
        String deviceId = TextUtils.isEmpty(model.getSubDevId()) ? model.getDid() : model.getSubDevId();
        BLDeviceInfo device = mApplication.mBLDeviceManager.queryDeivceFromCache(deviceId);
        // If the device is not cached, nothing happens and the listener is never called, so
        // callers must not wait on it in that case.
        if (device == null) {
            return;
        }
        // A non-empty pdid means the device sits behind a parent, and such devices open the
        // generic H5 page directly with no temperature query.
        if (!TextUtils.isEmpty(device.getPdid())) {
            Intent intent = new Intent();
            intent.setClass(mContext, DeviceH5Activity.class);
            intent.putExtra("INTENT_DEVICE", device);
            mContext.startActivity(intent);
        } else {
            // 需要查询温度的RM设备
            new QueryRmTempTask(device, listener).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, model);
        }
    }

    /**
     * 判断RM模块的按键列表是否为空.
     */
    private boolean checkRmModuleHasBtn(String moduleid) {
        // Returns true when the module has no stored buttons and false when it has any; a database
        // failure also yields false, which sends the caller to the quick-control page.
        try {
            BLRmButtonInfoDao dao = new BLRmButtonInfoDao(mHelper);
            List<BLRmButtonInfo> btnList = dao.queryBtnlist(moduleid);
            return btnList.isEmpty();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only if at least one stored button has the function "on" or "off"; buttons with
     * a null function are skipped, and a database error returns false.
     */
    private boolean checkRmLampHasBtn(String moduleid) {
        try {
            BLRmButtonInfoDao dao = new BLRmButtonInfoDao(mHelper);
            List<BLRmButtonInfo> btnList = dao.queryBtnlist(moduleid);

            for (BLRmButtonInfo vo : btnList) {
                if (vo.getFunction() != null) {
                    if (vo.getFunction().equals("on") || vo.getFunction().equals("off")) {
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 点击RM_STBCHANNEL模块
     */
    private void clickRmStbChannelModule(View v, BLModuleInfo bl, BLRoomInfo roomInfo) {
        // 风扇、自定义面板
        if (bl.getType() == 26
                || bl.getType() == 27) {
            // These two types always open their detail page, whatever buttons they have.
            toRmModuleActivity(bl, null);
            // 灯
        } else if (bl.getType() == 19 || bl.getType() == 21) {
            // A lamp without an on or off button cannot be toggled from the quick page, so it goes
            // straight to the detail page; otherwise the quick-control page opens.
            if (!checkRmLampHasBtn(bl.getModuleId())) {
                toRmModuleActivity(bl, null);
            } else {
                clickRmModule(v, bl, roomInfo);
            }
            // 没有按键的模块直接进入详情，云空调除外
        } else if (bl.getType() != 10 && checkRmModuleHasBtn(bl.getModuleId())) {
            // Type 10 is excluded here, so it always reaches clickRmModule even with an empty
            // button list; any other type with no buttons opens the detail page.
            toRmModuleActivity(bl, null);
        } else {
            clickRmModule(v, bl, roomInfo);
        }
    }

    /**
     * 点击RM模块
     */
    private void clickRmModule(View v, BLModuleInfo bl, BLRoomInfo roomInfo) {
        // The icon view inside the tapped cell supplies the image, screen position and size that
        // the next screen uses to animate from the icon.
        ImageView imageView = (ImageView) v.findViewById(R.id.module_icon);
        Intent intent = null;
        // Types 15, 16 and 17 use the dedicated shortcut control page; every other RM type uses
        // the generic module control page.
        if (bl.getType() == 15 || bl.getType() == 16
                || bl.getType() == 17) {
            intent = new Intent(mContext, RMTcShortcutControlActivity.class);
        } else {
            intent = new Intent(mContext, RMModuleControlActivity.class);
        }
        int[] location = new int[2];
        // getLocationOnScreen fills location with the view's absolute x and y, which are passed as
        // INTENT_CROP_X and INTENT_CROP_Y.
        imageView.setDrawingCacheEnabled(true);
        imageView.getLocationOnScreen(location);
        Object tag = imageView.getTag();
        // The tag is cast to Bitmap, so the icon view must hold a Bitmap or null as its tag; the
        // bitmap is sent as PNG bytes at quality 100 because an Intent extra cannot carry the view
        // itself.
        if (tag != null) {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            Bitmap bmp = (Bitmap) tag;
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bs);
            intent.putExtra("INTENT_ICON", bs.toByteArray());
        }
        intent.putExtra("INTENT_CROP_X", location[0]);
        intent.putExtra("INTENT_CROP_Y", location[1]);
        intent.putExtra("INTENT_WIDTH", imageView.getWidth());
        intent.putExtra("INTENT_HEIGH", imageView.getHeight());
        intent.putExtra("INTENT_MODEL", bl);
        intent.putExtra("INTENT_ROOM", roomInfo);
        mContext.startActivity(intent);
        // Passing 0, 0 turns off the default window transition, leaving the icon-based animation
        // to the opened screen.
        mContext.overridePendingTransition(0, 0);
    }

    /**
     * 点击其他类型的模块
     */
    private void clickOtherModule(View v, BLModuleInfo bl, BLRoomInfo roomInfo, BLModuleStatusInfo vo) {
        /*
         * 只有类型1和类型3的模块才跳转控制页面
         */
        if (bl.getType() == 1 || bl.getType() == 3) {
            // The same sub-device-first rule as in toRmModuleActivity picks which cached device
            // the module belongs to.
            String deviceId = TextUtils.isEmpty(bl.getSubDevId()) ? bl.getDid() : bl.getSubDevId();

            BLDeviceInfo blDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(deviceId);
            if (null == blDeviceInfo) {
                // The toast is posted with runOnUiThread, so this path still works if clickModule
                // is called from a worker thread.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLCommonUtils.toastShow(mContext, mApplication.getString(R.string.device_not_exist));
                    }
                });
                return;
            }

            // SP类设备跳转模块控制页面
            if (bl.getType() == 1) {
                // Type 1 modules need the device profile to decide between the module control page
                // and the device's main page.
                BLDevProfileInfo deviceInfo = BLProfileTools.queryProfileInfoByPid(blDeviceInfo.getPid());
                if (deviceInfo != null) {
                    // SP-category devices open ModuleControlActivity with the same icon extras as
                    // clickRmModule, plus the current module status as INTENT_TASK.
                    if (BLDevSrvConstans.isSPCategory(deviceInfo.getSrvs())) {
                        ImageView imageView = (ImageView) v.findViewById(R.id.module_icon);
                        Intent intent = new Intent(mContext, ModuleControlActivity.class);
                        int[] location = new int[2];
                        imageView.setDrawingCacheEnabled(true);
                        imageView.getLocationOnScreen(location);
                        Object tag = imageView.getTag();
                        if (tag != null) {
                            ByteArrayOutputStream bs = new ByteArrayOutputStream();
                            Bitmap bmp = (Bitmap) tag;
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, bs);
                            intent.putExtra("INTENT_ICON", bs.toByteArray());
                        }
                        intent.putExtra("INTENT_CROP_X", location[0]);
                        intent.putExtra("INTENT_CROP_Y", location[1]);
                        intent.putExtra("INTENT_WIDTH", imageView.getWidth());
                        intent.putExtra("INTENT_HEIGH", imageView.getHeight());
                        intent.putExtra("INTENT_TASK", vo);
                        intent.putExtra("INTENT_MODEL", bl);
                        intent.putExtra("INTENT_ROOM", roomInfo);
                        mContext.startActivity(intent);
                        mContext.overridePendingTransition(0, 0);
                    } else {
                        // A type 1 module whose profile is not SP-category opens the device's own
                        // main page instead.
                        toDeviceMainActivity(blDeviceInfo);
                    }
                } else {
                    // With no local profile for the pid, the user gets the missing-script toast;
                    // unlike toDeviceMainActivity, this path does not try a download.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BLCommonUtils.toastShow(mContext, mApplication.getString(R.string.err_script_lost));
                        }
                    });
                    return;
                }
            } else if (bl.getType() == 3) {
                toDeviceMainActivity(blDeviceInfo);
            }
        }
    }

    /**
     * 进入设备
     */
    private void toDeviceMainActivity(BLDeviceInfo device) {
        // Known pids are matched by exact string before any profile lookup; each branch opens its
        // own home screen, and only unmatched pids reach toActivity.
        if (device.getPid().equals("00000000000000000000000014270000")
                || device.getPid().equals("000000000000000000000000a3270000")) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", device);
            intent.setClass(mContext, A1HomeActivity.class);
            mContext.startActivity(intent);

        } else if (device.getPid().equals("00000000000000000000000022270000")) {
            Intent intent = new Intent(mContext, S1HomeActivity.class);
            intent.putExtra("INTENT_DEVICE", device);
            mContext.startActivity(intent);

        } else if (device.getPid().equals("0000000000000000000000001f270000")) {
            // This pid needs several device queries before its menu can open, so the task starts
            // MS1MenuActivity when it finishes.
            new QueryDevPlayInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, device);

        } else if (device.getPid().equals("00000000000000000000000021270000")
                || device.getPid().equals("0000000000000000000000008d270000")) {

            // These pids go through camera login: the target device and destination are stored in
            // static BLCameraInfo fields before loginCamera, which presumably reads them
            // afterwards, so the order of these three lines matters.
            BLCameraInfo.deviceInfo = device;
            BLCameraInfo.toType = BLCameraInfo.Type.TO_CAMERA_DETAIL;
            CameraAccessTokenHelper.getInstance().loginCamera(mContext);

        } else {
            // Other devices need a profile; a cached one is used at once, otherwise the UI script
            // for the pid is downloaded first.
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(device.getPid());
            if (profileInfo != null) {
                toActivity(device, profileInfo);

            } else {
                // 下载设备界面脚本
                mApplication.mBLSDKUtils.downLoadDevUiScriptAsync(device.getPid(),
                        new BLSDKUtils.OnDeviceResourceDownloadListener() {

                            // The dialog is created in onStart and dismissed in onComplete, so
                            // onStart must run before onComplete.
                            private BLProgressDialog progressDialog;

                            @Override
                            public void onStart() {
                                progressDialog = BLProgressDialog.createDialog(mContext, R.string.downing);
                                progressDialog.show();
                            }

                            @Override
                            public void onComplete(boolean result) {
                                // If the host screen is closing, the callback stops before it
                                // touches the dialog or starts an Activity.
                                if (mContext.isFinishing()) {
                                    return;
                                }
                                progressDialog.dismiss();
                                // The profile is read again after the download because the
                                // download is what should have made it available.
                                BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(device.getPid());
                                // A successful download can still leave no profile for the pid,
                                // which gets its own toast, separate from a failed download.
                                if (result) {
                                    if (profileInfo != null) {
                                        toActivity(device, profileInfo);
                                    } else {
                                        BLCommonUtils.toastShow(mContext, R.string.str_error_no_profile);
                                    }
                                } else {
                                    BLCommonUtils.toastShow(mContext, R.string.downing_res_fail);
                                }
                            }
                        });
            }
        }

    }

    /**
     * Chooses the final page from the profile: SP category first, then a top-level RM device, then
     * a few virtual-device pids, and the H5 page for the rest.
     */
    private void toActivity(BLDeviceInfo device, BLDevProfileInfo profileInfo) {
        if (BLDevSrvConstans.isSPCategory(profileInfo.getSrvs())) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", device);
            intent.setClass(mContext, SpMainActivity.class);
            mContext.startActivity(intent);
            /**
             * 判断自己是否是RM设备,如果是，跳转到RM模块列表界面.
             */
        } else if (TextUtils.isEmpty(device.getPdid())
                && BLDevSrvConstans.isRMDevice(profileInfo)) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", device);
            try {
                BLModuleInfoDao dao = new BLModuleInfoDao(mContext.getHelper());
                // The master module of the device is passed so the list screen knows which RM
                // module owns it.
                intent.putExtra("INTENT_MODEL", dao.queryMasterModuleInfo(device.getDid()));
                intent.setClass(mContext, RmModuleListActivity.class);
                // A user who is not family admin while the family location is not set up may only
                // open the list if the device has at least one sub-device module; otherwise an
                // alert shows and no screen opens.
                if(isNotLocAndFamilyAdmin() && (getRMSubDevModuleList(dao,device).size() == 0)){
                    BLAlert.showDilog(mContext, mContext.getString(R.string.str_func_unaviable),
                            mContext.getString(R.string.str_func_unaviable_tip), mContext.getString(R.string.str_common_sure), null, null);
                    return;
                }
                mContext.startActivity(intent);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent();
            // The three virtual-device pids map to their own pages by exact string; any other pid,
            // including the RM devices excluded above, gets the generic H5 page.
            if (device.getPid().equals("000000000000000000000000469c0000")) {
                intent.setClass(mContext, WeatherActivity.class);
            } else if (device.getPid().equals("000000000000000000000000489c0000")) {
                intent.setClass(mContext, TTSDevActivity.class);
            } else if (device.getPid().equals("000000000000000000000000479c0000")) {
                intent.setClass(mContext, HumanActivity.class);
            } else {
                intent.setClass(mContext, DeviceH5Activity.class);
            }
            intent.putExtra("INTENT_DEVICE", device);
            mContext.startActivity(intent);
        }
    }
    
    /**
     * Collects the modules that count as real sub-device content for an RM device in the current
     * family; the family id comes from the static HomePageActivity.mBlFamilyInfo, which must be
     * set before this runs.
     */
    private List<BLModuleInfo> getRMSubDevModuleList(BLModuleInfoDao dao,BLDeviceInfo device) {
        List<BLModuleInfo> resultList = new ArrayList<BLModuleInfo>();
        
        try {

            // Both queries run before filtering, so a SQLException in either one returns an empty
            // list, which toActivity then treats as having no sub-device modules.
            List<BLModuleInfo> moduleList = dao.queryModuleListByDeviceId(HomePageActivity.mBlFamilyInfo.getFamilyId(), device.getDid(), null);
            // Gateway sub-device modules are appended to the device's own modules in the same
            // list, which is why the filter below checks subDevId.
            moduleList.addAll(dao.queryGetwaySubDevModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), device.getDid()));
            for(BLModuleInfo model : moduleList){
                // Type 3 modules are kept only when they carry a sub-device id; type 14 is always
                // dropped, and every other type is kept. For example, a type 3 module with an
                // empty subDevId is skipped, while a type 20 module is kept.
                if((model.getType() == 3 && !TextUtils.isEmpty(model.getSubDevId())) || (model.getType() != 3 && model.getType() != 14)){
                    resultList.add(model);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultList;
    }
    
    private boolean isNotLocAndFamilyAdmin() {
        // True only when the family location is not set up and the current user is not a family
        // admin; if either holds, the result is false.
        return (!BLCheckFamilyLocUtils.getInstance(mContext).isLocSetUp() && !BLCheckFamilyLocUtils.getInstance(mContext)
                .isFamilyAdmin()) ? true : false;
    }

    private class QueryDevStatusTask extends AsyncTask<BLDeviceInfo, Void, BLPassthroughResult> {
        BLNetWorkDataParser blNetWorkDataParser;
        BLProgressDialog    progressDialog;
        BLDeviceInfo        device;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blNetWorkDataParser = BLNetWorkDataParser.getInstace();
            progressDialog = BLProgressDialog.createDialog(mContext, R.string.str_common_loading);
            progressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(BLDeviceInfo... params) {
            device = params[0];
            byte[] bytes = blNetWorkDataParser.a1RefreshBytes();
            BLPassthroughResult result = BLLet.Controller.dnaPassthrough(device.getDid(), null,
                bytes);
            return result;
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (mContext == null) {
                return;
            }
            if (result == null) {
                BLCommonUtils.toastShow(mContext, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(mContext, BLNetworkErrorMsgUtils.codeMessage(mContext, result.getStatus()));
            } else {
                if (result.getData() != null) {
                    A1Info real = blNetWorkDataParser.a1RefreshBytesParse(result.getData());
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_OBJECT", real);
                    intent.putExtra("INTENT_DEVICE", device);
                    intent.setClass(mContext, A1HomeActivity.class);
                    mContext.startActivity(intent);
                }
            }
        }
    }

    private class QueryS1StatusTask extends AsyncTask<BLDeviceInfo, Void, BLPassthroughResult> {
        BLNetWorkDataParser blNetWorkDataParser;
        BLProgressDialog    progressDialog;
        BLDeviceInfo        device;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blNetWorkDataParser = BLNetWorkDataParser.getInstace();
            progressDialog = BLProgressDialog.createDialog(mContext, R.string.str_common_loading);
            progressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(BLDeviceInfo... params) {
            device = params[0];
            BLPassthroughResult result = BLLet.Controller.dnaPassthrough(device.getDid(), null,
                blNetWorkDataParser.s1GetSensorList());
            return result;
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (mContext == null) {
                return;
            }
            if (result == null) {
                BLCommonUtils.toastShow(mContext, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(mContext, BLNetworkErrorMsgUtils.codeMessage(mContext, result.getStatus()));
            } else {
                if (result != null && result.succeed() == true) {
                    ArrayList<S1SensorInfo> sensorList = blNetWorkDataParser.s1ParseSensorList(result.getData());
                    if (sensorList != null) {
                        Intent intent = new Intent(mContext, S1HomeActivity.class);
                        intent.putExtra("INTENT_DEVICE", device);
                        intent.putExtra("INTENT_OBJECT", sensorList);
                        mContext.startActivity(intent);
                    }
                }
            }
        }
    }

    private class QuerySpStatusTask extends AsyncTask<BLDeviceInfo, Void, BLStdControlResult> {
        BLDeviceInfo     deviceInfo;
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(mContext, R.string.str_common_loading);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(BLDeviceInfo... params) {
            deviceInfo = params[0];
            BLStdControlParam queryParm = BLDevCtrDataUtils.getDevStatus("pwr");
            return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), queryParm);
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            if (mContext == null || mContext.isFinishing()) {
                return;
            }
            blProgressDialog.dismiss();
            if (result == null) {
                BLCommonUtils.toastShow(mContext, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(mContext, BLNetworkErrorMsgUtils.codeMessage(mContext, result.getStatus()));
            } else {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", deviceInfo);
                intent.setClass(mContext, SpMainActivity.class);
                mContext.startActivity(intent);
            }

        }
    }

    /**
     * 跳转到RM模块详细页面
     */
    private void toRmModuleActivity(BLModuleInfo bl, BLDeviceInfo device, BLRoomInfo roomInfo,
                                    BLStdControlResult result) {
        // Temperature defaults to 0 when the query returned nothing; a non-null result is parsed
        // whatever its status, and the value goes out as INTENT_VALUE.
        float temp = 0;
        Intent intent = null;
        if (result != null) {
            temp = BLDevCtrDataUtils.rmTempParse(result.getData());
        }
        // 云空调
        if (bl.getType() == 10) {
            intent = new Intent(mContext, RMCloudAcControlActivity.class);
            // 电视
        } else if (bl.getType() == 11 || bl.getType() == 24) {
            intent = new Intent(mContext, RMTvActivity.class);
            intent.putExtra("INTENT_CAT", true);
            // TV盒子
        } else if (bl.getType() == 12 || bl.getType() == 25) {
            intent = new Intent(mContext, RMStbActivity.class);
            intent.putExtra("INTENT_CAT", true);
        } else if (bl.getType() == 14) {
            intent = new Intent(mContext, RMStbChannelActivity.class);
        } else if (bl.getType() == 15 || bl.getType() == 16
                || bl.getType() == 17) {
            intent = new Intent(mContext, RMTcSwitchActivity.class);
            // 窗帘
        } else if (bl.getType() == 18
                || bl.getType() == 22) {
            intent = new Intent(mContext, RMCurtainActivity.class);
            // 灯
        } else if (bl.getType() == 19 || bl.getType() == 21) {
            intent = new Intent(mContext, RMLampActivity.class);
            intent.putExtra("INTENT_CAT", true);
            // 自定义
        } else if (bl.getType() == 20) {
            intent = new Intent(mContext, RmCustomActivity.class);
            // 空调控制版
        } else if (bl.getType() == 23) {
            intent = new Intent(mContext, RMCustomAcActivity.class);
            intent.putExtra("INTENT_CAT", true);
            // 风扇控制版
        } else if (bl.getType() == 26) {
            intent = new Intent(mContext, RMFanActivity.class);
            // 自定义面板
        } else if (bl.getType() == 27) {
            intent = new Intent(mContext, RmCustomPanelActivity.class);
            intent.putExtra("INTENT_CAT", true);
        } else {
            // An unlisted type starts nothing, but QueryRmTempTask still calls the listener
            // afterwards.
            return;
        }
        // The device is the one resolved from the sub-device or parent id, while room and
        // temperature come from the task's queries on the module's did.
        intent.putExtra("INTENT_DEVICE", device);
        intent.putExtra("INTENT_ROOM", roomInfo);
        intent.putExtra("INTENT_MODEL", bl);
        intent.putExtra("INTENT_VALUE", temp);
        mContext.startActivity(intent);
    }

    /**
     * 查询RM 温度
     */
    private class QueryRmTempTask extends AsyncTask<BLModuleInfo, Void, BLStdControlResult> {
        /**
         * Optional callback that receives the raw query result after the page has been started; it
         * may be null.
         */
        private OnQueryDeviceStateListener listener;
        private BLDeviceInfo               deviceInfo;
        private BLProgressDialog           progressDialog;
        private BLModuleInfo               blModuleInfo;
        /**
         * Room of the module's device, looked up in the background; it stays null if the query
         * fails, and the page then gets a null room.
         */
        private BLRoomInfo                 roomIno;

        QueryRmTempTask(BLDeviceInfo device, OnQueryDeviceStateListener listener) {
            this.deviceInfo = device;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(mContext, R.string.str_common_loading);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(BLModuleInfo... bls) {
            // Only the first module argument is used; execution passes exactly one.
            blModuleInfo = bls[0];
            BLStdControlResult stdControlResult = null;
            BLStdControlParam queryParm = null;
            try {
                FamilyDeviceRelationDao dao = new FamilyDeviceRelationDao(mHelper);
                // The room lookup uses the module's did, not its sub-device id, so a sub-device
                // module is placed in its parent device's room.
                roomIno = dao.queryDeviceRoom(blModuleInfo.getDid());
            } catch (SQLException e1) {
                e1.printStackTrace();
            }

            queryParm = BLDevCtrDataUtils.getDevStatus("envtemp");
            // The envtemp status is read through the module's did, and its result both decides the
            // cloud AC step below and supplies the temperature.
            stdControlResult = BLEcontrolDeviceControlImpl.rmControl(blModuleInfo.getDid(), queryParm);
            // 云空调需要确保红外码已下载
            if (stdControlResult != null && stdControlResult.getStatus() == 0
                    && blModuleInfo.getType() == 10) {
                try {
                    ModuleRelationInfoDao modRelaDao = new ModuleRelationInfoDao(mHelper);
                    // The relation row for the module id provides the code URL; if no row exists,
                    // vo is null and vo.getCodeUrl() throws, which the SQLException catch does not
                    // handle.
                    ModuleRelationInfo vo = modRelaDao.queryForId(blModuleInfo.getModuleId());
                    BLCloudAcPrensenter presenter = BLCloudAcPrensenter.init(mContext, vo.getCodeUrl());
                    if (!presenter.cloudAcCodeExit()) {
                        presenter.downLoadIrCodeSyn();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return stdControlResult;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The page is started before the listener is told, and it opens even when the result
            // is null or failed, with temperature 0 in that case.
            toRmModuleActivity(blModuleInfo, deviceInfo, roomIno, result);
            if (listener != null) {
                listener.onPostExecute(result);
            }
        }

    }

    private class QueryDevPlayInfoTask extends AsyncTask<BLDeviceInfo, Void, Void> {
        private BLProgressDialog progressDialog;
        private BLDeviceInfo     deviceInfo;

        /**
         * Starts out empty so MS1MenuActivity always receives a bind list, even when no source
         * query succeeds.
         */
        private M1BindSourceResult                  bindSourceResult        = new M1BindSourceResult();
        /**
         * Firmware version in the a*1000+b*100+c*10+d form; it stays 0 when the query or parsing
         * fails.
         */
        private int fwVersion;

        /**
         * Parsed devstate reply; if it is null, nothing is opened after the task finishes.
         */
        private M1QueryDeviceInfoResult queryDeviceInfoResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(mContext, R.string.str_common_loading);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(BLDeviceInfo... device) {
            deviceInfo = device[0];
            BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("devstate");
            // Sources are queried only when the devstate query succeeded, because without it the
            // menu will not open anyway.
            queryDeviceInfoResult = queryMs1DevInfo(deviceInfo, param);
            if (queryDeviceInfoResult != null) {
                int size = queryBoudSoureNum(deviceInfo);
                // Sources are numbered 0 to size-1; each reply with code 0 has its entries
                // appended to the shared map, and failed or null replies are skipped. For example,
                // a size of 3 sends three rqsource queries, for ids 0, 1 and 2.
                for (int i = 0; i < size; i++) {
                    M1BindSourceResult  m1BindSourceResult = queryBindSoureInfo(deviceInfo, i);
                    if(m1BindSourceResult != null && m1BindSourceResult.getCode() == 0){
                        bindSourceResult.getMap().addAll(m1BindSourceResult.getMap());
                    }
                }
            }
            // The firmware query runs even when devstate failed, but its value is only stored if
            // the menu opens.
            fwVersion = queryFwVersion(deviceInfo);
            return null;
        }

        private int queryFwVersion(BLDeviceInfo dev) {
            try {
                BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("rqversion");
                BLStdControlResult blResult = BLLetWrapperUtil.dnaCtrl(dev.getPid(), dev.getDid(), null, param);
                if ((blResult != null) && blResult.succeed()) {
                    if (blResult.getData() != null) {
                        String val = (String) BLDevCtrDataUtils.checkOutItfValue(blResult.getData(),
                            "rqversion");
                        MS1VersionInfoResult infoResult = JSON.parseObject(val, MS1VersionInfoResult.class);
                        if (infoResult != null) {
                            if (infoResult.getValue() != null) {
                                int fwVersion = 0;
                                String fwVer = infoResult.getValue().split("-")[0];

                                // 版本号a.b.c.d换算为a*1000+b*100+c*10+d
                                String[] strs = fwVer.split("\\.");
                                // A version with fewer than four dot parts, or a non-numeric part,
                                // throws; the catch below logs it and the method returns 0.
                                fwVersion = Integer.parseInt(strs[0]) * 1000 + Integer.parseInt(strs[1]) * 100 + Integer.parseInt(strs[2]) * 10 + Integer.parseInt(strs[3]);
                                return fwVersion;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                BLLog.e("Ms1 queryFwVersion", e.getMessage(), e);
            }
            return 0;
        }

        private M1QueryDeviceInfoResult queryMs1DevInfo(BLDeviceInfo device, BLStdControlParam param) {
            // The device is queried by pid and did; a failed or null result, or a reply without a
            // devstate value, gives null.
            BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(device.getPid(), device.getDid(), null, param);
            if ((result != null) && result.succeed()) {
                String  dataAttr = (String) BLDevCtrDataUtils.checkOutItfValue(result.getData(),
                        "devstate");
                if(dataAttr != null){
                    return  JSON.parseObject(dataAttr, M1QueryDeviceInfoResult.class);
                }
            }
            return null;
        }

        /**
         * Returns the number of bound sources, or 0 if the query fails, the value is missing, or
         * the reply code is not 0, so no source queries follow in those cases.
         */
        private int queryBoudSoureNum(BLDeviceInfo device) {
            BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("rqsourcenum");
            BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(device.getPid(), device.getDid(), null, param);
            if ((result != null) && result.succeed()) {
                String dataAttr = (String) BLDevCtrDataUtils.checkOutItfValue(result.getData(),
                        "rqsourcenum");
                if(dataAttr != null){
                    M1SourceNumResult m1SourceNumResult = JSON.parseObject(dataAttr,M1SourceNumResult.class);
                    if((m1SourceNumResult != null) &&(m1SourceNumResult.getCode() == 0)){
                        return m1SourceNumResult.getValue();
                    }
                }
            }
            return 0;
        }

        private M1BindSourceResult queryBindSoureInfo(BLDeviceInfo device, int soureid) {
            // Sends rqsource with the source index as its argument; it returns the parsed reply
            // regardless of code, and the caller checks that code is 0.
            BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("rqsource", soureid);
            BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(device.getPid(), device.getDid(), null, param);
            if ((result != null) && result.succeed()) {
                String val =  (String) BLDevCtrDataUtils.checkOutItfValue(result.getData(), "rqsource");
                if(val != null){
                    M1BindSourceResult  m1BindSourceResult = JSON.parseObject(val , M1BindSourceResult.class);
                    return m1BindSourceResult;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The menu opens only when the devstate reply parsed; otherwise the dialog just closes
            // and the tap has no further effect.
            if (queryDeviceInfoResult != null) {
                // A version of 0 means the query failed, so the stored setting is only overwritten
                // with a positive, parsed version.
                if(fwVersion>0){
                    AppContents.getSettingInfo().setMs1FwVersion(deviceInfo.getDid(), fwVersion);
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", deviceInfo);
                // The merged bind list and the devstate reply travel as extras, so the menu screen
                // starts with data already queried here.
                intent.putExtra("INTENT_BIND_LIST", bindSourceResult);
                intent.putExtra("INTENT_DATA", queryDeviceInfoResult);
                intent.setClass(mContext, MS1MenuActivity.class);
                mContext.startActivity(intent);
            }
        }

    }
}
