package cn.com.broadlink.econtrol.plus.common.app;

import android.os.Environment;

import cn.com.broadlink.econtrol.plus.BuildConfig;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.sdk.BLLet;

import java.io.File;

/**
 * The app's folders on the shared storage, and where the SDK keeps each device's page and script.
 * EControlApplication.appFolderCreate creates the folders.
 */
public class BLStorageUtils {

    public static final String BASE_PATH         = Environment.getExternalStorageDirectory().getAbsolutePath()
                                                         + File.separator + BuildConfig.CACHE_PATH;

    public static final String CACHE_PATH        = BASE_PATH + File.separator + "cache";

    public static final String TEMP_PATH         = BASE_PATH + File.separator + "temp";

    public static final String PRODUCT_INFO_PATH = BASE_PATH + File.separator + "productInfo";

    public static final String PRODUCT_LIST_PATH = BASE_PATH + File.separator + "productList";

    /** Downloaded IR code files. */
    public static final String CONCODE_PATH      = BASE_PATH + File.separator + "irCode";

    public static final String S1_PATH           = BASE_PATH + File.separator + "s1";

    /** Gray copies of module icons, shown while their device is offline. */
    public static final String OFF_LINE_ICON     = BASE_PATH + File.separator + "offlineIcon";

    /**
     * The folder of the device's page, under the SDK's UI folder.
     */
    public static String getH5Folder(String pid) {
        return BLLet.Controller.queryUIPath() + File.separator + pid;
    }

    public static String getH5IndexPath(String pid) {
        return getH5Folder(pid) + File.separator + "app.html";
    }

    public static String getH5DeviceParamPath(String pid) {
        return getH5Folder(pid) + File.separator + "deviceParam.html";
    }

    /**
     * The page's texts in the phone's language; English where the page has none.
     */
    public static String languageFolder(String pid) {
        String folder = getH5Folder(pid) + File.separator + BLCommonUtils.getLanguage();
        if (!new File(folder).exists()) {
            folder = getH5Folder(pid) + File.separator + "en";
        }
        return folder;
    }

    public static String uiStringJSPath(String pid) {
        return languageFolder(pid) + File.separator + "strings.js";
    }

    public static String getScriptAbsolutePath(String pid) {
        return BLLet.Controller.queryScriptPath(pid);
    }
}
