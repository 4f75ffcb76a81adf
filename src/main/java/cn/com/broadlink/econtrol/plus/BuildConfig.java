package cn.com.broadlink.econtrol.plus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.com.broadlink.econtrol.plus";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "product";
    public static final int VERSION_CODE = 57;
    public static final String VERSION_NAME = "1.9.30.dff85224";

    public static final boolean IS_IHC = true ;
    //BroadLink SDK的SDK_Key
    public static final String License = "YOUR_BROADLINK_SDK_LICENSE";

    public static final String CACHE_PATH = "broadlink/eControl";
    public static final String ChannelID = "YOUR_CHANNEL_ID";
}
