package cn.com.broadlink.econtrol.plus;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLConfigParam;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDeviceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.common.app.BLPreferencesUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSDKUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ThridAccoutOauthTools;
import cn.com.broadlink.family.BLFamily;
import cn.com.broadlink.sdk.BLLet;

import com.amap.api.location.AMapLocationClientOption;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: holds the open screens, the family/device managers and the shared task pool,
 * and starts the SDK once the permissions are granted (LoadingActivity calls the init methods).
 */
public class EControlApplication extends Application {

    /** Pool every screen runs its AsyncTasks on, so long requests do not queue behind each other. */
    public static final ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

    /** Open screens in the order they were created; BaseActivity adds and removes itself. */
    public List<Activity>               mActivityList      = new ArrayList<Activity>();

    public BLFamilyManager              mBLFamilyManager;

    public BLDeviceManager              mBLDeviceManager;

    public BLSDKUtils                   mBLSDKUtils;

    /** WeChat, for signing in with it (ThridAccoutOauthTools, wxapi.WXEntryActivity). */
    public IWXAPI                       mIwxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContents.init(this);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        BLSettings.P_WIDTH = dm.widthPixels;
        BLSettings.P_HEIGHT = dm.heightPixels;
        int statusId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusId > 0) {
            BLSettings.STATUS_HEIGHT = getResources().getDimensionPixelSize(statusId);
        }

        mBLFamilyManager = BLFamilyManager.getInstance(this);
        mBLDeviceManager = BLDeviceManager.getInstance(this);
        mBLSDKUtils = BLSDKUtils.getInstance(this);
    }

    /**
     * Creates the app's folders on the storage: cache, temp, product info and lists, codes, S1,
     * offline icons.
     */
    public void appFolderCreate() {
        String[] folders = {BLStorageUtils.CACHE_PATH, BLStorageUtils.TEMP_PATH, BLStorageUtils.PRODUCT_INFO_PATH,
                BLStorageUtils.PRODUCT_LIST_PATH, BLStorageUtils.CONCODE_PATH, BLStorageUtils.S1_PATH,
                BLStorageUtils.OFF_LINE_ICON};
        for (String folder : folders) {
            BLFileUtils.createFolder(new File(folder));
        }
    }

    /**
     * Libraries of other makers that the screens use: the image loader, WeChat.
     */
    public void initThridSDK() {
        BLImageLoaderUtils.getInstence(this);
        mIwxApi = WXAPIFactory.createWXAPI(this, ThridAccoutOauthTools.WECAHT_APPID, true);
        mIwxApi.registerApp(ThridAccoutOauthTools.WECAHT_APPID);
    }

    /**
     * Starts the device SDK and the account and family services with the server settings that
     * LoadingActivity or SelectServerActivity stored.
     */
    public void initEControlSDK() {
        String license = BLPreferencesUtils.getString(this, "APP_SERVER_LICENSE");
        String companyId = BLPreferencesUtils.getString(this, "APP_SERVER_COMPANY_ID");

        BLConfigParam configParam = new BLConfigParam();
        configParam.put("SDK_FILE_PATH", BLStorageUtils.BASE_PATH);
        BLLet.init(this, license, BuildConfig.ChannelID, configParam);
        BLLet.Controller.setOnDeviceScanListener((device, isNewConfig) -> mBLDeviceManager.scanNewDevice(device, true));

        BLAccount.init(BLApiUrls.cloudBase(), BLLet.getLicenseId());
        BLFamily.init(companyId, BLLet.getLicenseId());
    }

    /** The location options a screen's location client starts with: high accuracy, located once. */
    public AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(true);
        return option;
    }

    /**
     * Closes every open screen, newest first.
     */
    public void finish() {
        for (int i = mActivityList.size() - 1; i >= 0; i--) {
            mActivityList.get(i).finish();
        }
        mActivityList.clear();
    }
}
