/*
 * Sorts an integer error code into a category with a numeric id and a display name by testing it
 * against a fixed chain of open numeric intervals. parseErrCatInfo is the only entry point: it
 * starts from a default BLAppErrorInfo holding the UNKNOWN id and name, walks the if/else chain in
 * order, and replaces that default with a new instance for the first interval that contains the
 * code. Each branch takes its id from ERR_CAT_TYPE and its name from ERR_CAT_NAME using the same
 * member name in both, so a category's id and name always travel together.
 */
package cn.com.broadlink.econtrol.plus.common.app;

public class BLAppErrorCatUtils {

    /**
     * Tests strict containment in the open interval between the two bounds, in whichever order the
     * bounds are passed; both endpoints are excluded, so isInRange(-1000, -2000, -1000) is false
     * while isInRange(-1001, -2000, -1000) is true.
     */
    private static boolean isInRange(int err, int lowRange, int highRange) {
        return err > Math.min(lowRange, highRange) && err < Math.max(lowRange, highRange);
    }

    /**
     * Result holder returned by parseErrCatInfo, with public mutable fields; the no-argument
     * constructor leaves it in the UNKNOWN category (id -1000), which is what a caller gets when
     * no range matches.
     */
    public static class BLAppErrorInfo {
        public String errCatName = ERR_CAT_NAME.UNKNOWN;
        public int    errCatId   = ERR_CAT_TYPE.UNKNOWN;

        public BLAppErrorInfo() {
        }

        public BLAppErrorInfo(int errCatId, String errCatName) {
            this.errCatId = errCatId;
            this.errCatName = errCatName;
        }
    }

    /**
     * 判断错误码的类型
     */
    public static BLAppErrorInfo parseErrCatInfo(int err) {
        // Default result, returned unchanged when none of the branches below matches, for example
        // for 0, for 5000 or for any code at or below -30000.
        BLAppErrorInfo blAppErrorInfo = new BLAppErrorInfo();
        //GS端的固件错误码范围
        if (isInRange(err, -999, -1)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.DEV_FIRMEATE, ERR_CAT_NAME.DEV_FIRMEATE);

        }
        //C库中的错误码范围
        else if (isInRange(err, -5000, -4000)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.DNA_SDK, ERR_CAT_NAME.DNA_SDK);

        }
        //KIT极点平台错误码范围
        else if (isInRange(err, 0, 2000)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.KIT_CLOUD, ERR_CAT_NAME.KIT_CLOUD);//kit站点范围

        }
        //权限中心
        else if (isInRange(err, -10000, -9000)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.PERMISSION_CENTER, ERR_CAT_NAME.PERMISSION_CENTER);

        }
        //账号中心
        else if (isInRange(err, -2000, -1000)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.ACCOUNT_CENTER, ERR_CAT_NAME.ACCOUNT_CENTER);

        }
        //权限网关
        else if (isInRange(err, 10000, 20000)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.AUTH_GATEWAY, ERR_CAT_NAME.AUTH_GATEWAY);

        }
        //BL PP错误码范围
        else if (isInRange(err, -4000, -3000)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.APP_SDK, ERR_CAT_NAME.APP_SDK);

        }
        //生命周期
        else if (isInRange(err, -8000, -5000)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.LIFE_CIRCLE, ERR_CAT_NAME.LIFE_CIRCLE);

        }
        //通用云端接入
        else if (isInRange(err, -999, -1)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.COMMON_CLOUD_JOIN, ERR_CAT_NAME.COMMON_CLOUD_JOIN);

        }
        //设备接入SDK接入
        else if (isInRange(err, -3000, -2000)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.DEVICE_JOIN, ERR_CAT_NAME.DEVICE_JOIN);

        }
        //用户私有空间
        else if (isInRange(err, -11000, -10001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.USER_PRI_ROOME, ERR_CAT_NAME.USER_PRI_ROOME);

        }
        //智慧社区
        else if (isInRange(err, -12000, -11001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.SMART_COMMUNITY, ERR_CAT_NAME.SMART_COMMUNITY);

        }
        //实时数据分析系统
        else if (isInRange(err, -13000, -12001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.REALDATA_ANALYSE_SYS, ERR_CAT_NAME.REALDATA_ANALYSE_SYS);

        }
        //第三方设备身份识别
        else if (isInRange(err, -14000, -13001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.THIRDPART_DEV_ID_REC, ERR_CAT_NAME.THIRDPART_DEV_ID_REC);

        }
        //APP后台管理系统
        else if (isInRange(err, -15000, -14001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.APP_CLOUD_SYS, ERR_CAT_NAME.APP_CLOUD_SYS);

        }
        //授权中心
        else if (isInRange(err, -16000, -15001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.AUTH_CENTER, ERR_CAT_NAME.AUTH_CENTER);

        }
        //遥控码服务
        else if (isInRange(err, -17000, -16001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.RM_IR_CODE_SER, ERR_CAT_NAME.RM_IR_CODE_SER);

        }
        //配置管理系统
        else if (isInRange(err, -18000, -17001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.DEV_CONFIG_SYS, ERR_CAT_NAME.DEV_CONFIG_SYS);

        }
        //产测SDK
        else if (isInRange(err, -19000, -18001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.PRODUCT_TEST_SDK, ERR_CAT_NAME.PRODUCT_TEST_SDK);
        }
        //设备监视系统
        else if (isInRange(err, -20000, -19001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.DEV_MONITOR_SER, ERR_CAT_NAME.DEV_MONITOR_SER);
        }
        //产品业务系统
        else if (isInRange(err, -21000, -20001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.PRODUCT_BUSYNESS_SYS, ERR_CAT_NAME.PRODUCT_BUSYNESS_SYS);
        }
        //语音服务
        else if (isInRange(err, -22000, -21001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.VOICE_SER, ERR_CAT_NAME.VOICE_SER);
        }
        //微信代理
        else if (isInRange(err, -23000, -22001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.WEIXIN_PROXY, ERR_CAT_NAME.WEIXIN_PROXY);
        }
        //激活中心
        else if (isInRange(err, -24000, -23001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.THIRDPART_TOKEN_CENTER, ERR_CAT_NAME.THIRDPART_TOKEN_CENTER);
        }
        //知识库
        else if (isInRange(err, -25000, -24001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.KNOWLEDGE_SYS, ERR_CAT_NAME.KNOWLEDGE_SYS);
        }
        //设备监视系统推送服务
        else if (isInRange(err, -26000, -25001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.DEV_MONITOR_PUSH_SER, ERR_CAT_NAME.DEV_MONITOR_PUSH_SER);
        }
        //预编程
        else if (isInRange(err, -27000, -26001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.AUTO_WORK, ERR_CAT_NAME.AUTO_WORK);
        }
        //意图
        else if (isInRange(err, -28000, -27001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.INTENT_CLOUD, ERR_CAT_NAME.INTENT_CLOUD);
        }
        //vt容器
        else if (isInRange(err, -29000, -28001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.VT_CONTAINER, ERR_CAT_NAME.VT_CONTAINER);
        }
        //transfercenter
        else if (isInRange(err, -30000, -29001)) {
            blAppErrorInfo = new BLAppErrorInfo(ERR_CAT_TYPE.CLOUD_TRANS, ERR_CAT_NAME.CLOUD_TRANS);
        }

        // Always non-null: either the default built at the top or the instance made by the
        // matching branch.
        return blAppErrorInfo;
    }

    /**
     * Display names for the categories; parseErrCatInfo never builds these strings itself, so
     * whatever text is set here, including any trailing space as in APP_SDK, reaches the caller as
     * is.
     */
    public static class ERR_CAT_NAME {

        public static final String DEV_FIRMEATE        = "固件范围";
        public static final String DNA_SDK             = "DNASDK范围";
        public static final String KIT_CLOUD           = "kit站点范围";
        public static final String PERMISSION_CENTER   = "权限中心范围";
        public static final String ACCOUNT_CENTER      = "帐号中心范围";
        public static final String AUTH_GATEWAY        = "权限网关范围";
        public static final String APP_SDK             = "PP SDK范围 ";
        public static final String LIFE_CIRCLE         = "生命周期";
        public static final String COMMON_CLOUD_JOIN   = "通用云端接入";
        public static final String DEVICE_JOIN         = "设备接入和SDK接入";
        public static final String USER_PRI_ROOME      = "用户私有空间";
        public static final String SMART_COMMUNITY     = "智慧社区";
        public static final String REALDATA_ANALYSE_SYS = "实时数据分析系统";
        public static final String THIRDPART_DEV_ID_REC = "第三方设备身份识别";
        public static final String APP_CLOUD_SYS       = "APP后台管理系统";
        public static final String AUTH_CENTER         = "授权中心";
        public static final String RM_IR_CODE_SER      = "遥控码服务";
        public static final String DEV_CONFIG_SYS      = "配置管理系统";
        public static final String PRODUCT_TEST_SDK    = "产测SDK";
        public static final String DEV_MONITOR_SER     = "设备监视系统";
        public static final String PRODUCT_BUSYNESS_SYS  = "产品业务系统";
        public static final String VOICE_SER             = "语音服务";
        public static final String WEIXIN_PROXY          = "微信代理";
        public static final String THIRDPART_TOKEN_CENTER   = "激活中心";
        public static final String KNOWLEDGE_SYS            = "知识库";
        public static final String DEV_MONITOR_PUSH_SER     = "设备监视系统推送服务";
        public static final String AUTO_WORK                = "autowork";
        public static final String ONLINE_TEST              = "在线测试范围";
        public static final String INTENT_CLOUD             = "意图云";
        public static final String UNKNOWN                  = "未知";
        public static final String VT_CONTAINER             = "VT容器";
        public static final String CLOUD_TRANS              = "端服务transfercenter";
    }

    /**
     * Category ids run consecutively from 1000 to 1030; UNKNOWN is -1000, so it falls outside that
     * run and differs from every id a matched branch can return.
     */
    public static class ERR_CAT_TYPE {

        public static final int DEV_FIRMEATE     = 1000;
        public static final int DNA_SDK          = 1001;
        public static final int KIT_CLOUD        = 1002;
        public static final int PERMISSION_CENTER  = 1003;
        public static final int ACCOUNT_CENTER    = 1004;
        public static final int AUTH_GATEWAY      = 1005;
        public static final int APP_SDK           = 1006;
        public static final int ONLINE_TEST       = 1007;
        public static final int LIFE_CIRCLE       = 1008;
        public static final int COMMON_CLOUD_JOIN = 1009;
        public static final int DEVICE_JOIN       = 1010;
        public static final int USER_PRI_ROOME        = 1011;
        public static final int SMART_COMMUNITY       = 1012;
        public static final int REALDATA_ANALYSE_SYS  = 1013;
        public static final int THIRDPART_DEV_ID_REC  = 1014;
        public static final int APP_CLOUD_SYS         = 1015;
        public static final int AUTH_CENTER           = 1016;
        public static final int RM_IR_CODE_SER        = 1017;
        public static final int DEV_CONFIG_SYS        = 1018;
        public static final int PRODUCT_TEST_SDK      = 1019;
        public static final int DEV_MONITOR_SER       = 1020;
        public static final int PRODUCT_BUSYNESS_SYS    = 1021;
        public static final int VOICE_SER               = 1022;
        public static final int WEIXIN_PROXY            = 1023;
        public static final int THIRDPART_TOKEN_CENTER  = 1024;
        public static final int KNOWLEDGE_SYS           = 1025;
        public static final int DEV_MONITOR_PUSH_SER    = 1026;
        public static final int AUTO_WORK               = 1027;
        public static final int INTENT_CLOUD            = 1028;
        public static final int VT_CONTAINER            = 1029;
        public static final int CLOUD_TRANS             = 1030;
        public static final int UNKNOWN                 = -1000;
    }
}
