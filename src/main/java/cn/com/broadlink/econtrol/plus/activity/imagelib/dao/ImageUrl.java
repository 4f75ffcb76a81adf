/*
 * Builds the image library's URLs by appending fixed paths to the cloud base, and names two cache
 * folders: one for downloaded pictures and one for uploaded pictures.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.dao;

import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;

import java.io.File;

/**
 * Addresses of the image library on the cloud, and the local folders for downloaded and
 * uploaded pictures. isRelease picks the official library (true) or the user's own (false).
 */
public class ImageUrl {

    public static final String CHCHE_PATH_IMAGE_DOWN = BLStorageUtils.CACHE_PATH + File.separator + "imagelib_down";

    public static final String CHCHE_PATH_IMAGE_UP = BLStorageUtils.CACHE_PATH + File.separator + "imagelib_up";

    private static String base(boolean isRelease) {
        // Every URL shares this prefix. For example, getDelImgJsonUrlByKey(true, "42") gives the
        // cloud base followed by /imagelib/release/json/del?id=42.
        return BLApiUrls.cloudBase() + "/imagelib/" + (isRelease ? "release" : "user");
    }

    public static String getFindImgJsonUrl(boolean isRelease) {
        return base(isRelease) + "/json/find";
    }

    public static String getAddImgJsonUrl(boolean isRelease) {
        return base(isRelease) + "/json/add";
    }

    public static String getDelImgJsonUrlByKey(boolean isRelease, String id) {
        // The id or key is appended to the query as given, without URL encoding.
        return base(isRelease) + "/json/del?id=" + id;
    }

    public static String getAddImgFileUrl(boolean isRelease) {
        return base(isRelease) + "/file/add";
    }

    public static String getFindImgFileUrlByKey(boolean isRelease, String key) {
        return base(isRelease) + "/file/find?mkey=" + key;
    }

    public static String getDelImgFileUrlByKey(boolean isRelease, String key) {
        return base(isRelease) + "/file/del?mkey=" + key;
    }
}
