package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Every URL of the app's cloud, built from the cloud.port setting: http://127.0.0.1:<cloud.port>/path,
 * with the port read from System.getProperty("cloud.port") (the cloud stand-in writes the port it
 * listens on there). The getters read the setting on each call; the plain fields are read once,
 * when this class is first loaded, so the cloud must have been started before.
 * Paths are plain names made from the member names.
 */
public class BLApiUrls {

    /** http://127.0.0.1:<cloud.port>, read from the setting now. */
    public static String cloudBase() {
        return "http://127.0.0.1:" + System.getProperty("cloud.port", "0");
    }

    private static String url(String path) {
        return cloudBase() + path;
    }

    public static final String BASE_APP_MANAGE = url("/appmanage");
    public static final String BASE_LINKAGE = url("/linkage");

    public static final String BL_SUPPORT_DEV_OFFLINE = url("/support/dev_offline");
    public static final String BL_SUPPORT_FEEDBACK = url("/support/feedback");
    public static final String BL_SUPPORT_VOICE_CONTROL = url("/support/voice_control");
    public static final String BROADLINK_SHOP_AMAZON = url("/shop/amazon");
    public static final String BROADLINK_SHOP_TAOBAO = url("/shop/taobao");
    /** The caller appends "familyId=..&masterDid=..&clientInfo=..". */
    public static final String FASTCON_PUSH_URL = url("/fastcon_push?");
    public static final String FEEDBACK = url("/feedback");
    public static final String MS1_VERSION_URL = url("/ms1_version");
    public static final String NOTIFY_PUSH_QUEYR = url("/notify_push_query");
    public static final String SP_HOSTROY = url("/sp_history");

    /** A device's power readings over a time span; formatted with the device's pid. */
    public static String ENERGY_DEVICE_STATUS() {
        return url("/dataservice/v1/device/status?pid=%s");
    }

    /** A device's metered energy at set times of day over a span; formatted with the device's pid. */
    public static String ENERGY_DEVICE_STATS() {
        return url("/dataservice/v1/device/stats?pid=%s");
    }
    /** The host that answers for one of the maker's cloud host names: the cloud stand-in. */
    public static String cloudHost(String hostName) {
        return "127.0.0.1";
    }

    /** The music box's net radio catalogue (its callers append "/spkchannel?method=.."). */
    public static String MS1_NET_RADIO_HOST() {
        return url("/ms1/radio");
    }

    /** The QingTing FM radio and program service (its callers append "/api/tongli/.."). */
    public static String MS1_QINGTING_HOST() {
        return url("/ms1/qingting");
    }

    /** The Ximalaya audio service (its callers append "/categories..", "/search/.."). */
    public static String MS1_XIMALAYA_HOST() {
        return url("/ms1/ximalaya");
    }

    /** The Xiami music service's router: one URL, the method named in the query. */
    public static String MS1_XIAMI_ROUTER() {
        return url("/ms1/xiami/router");
    }

    /** The Baidu music sign-in page; it sends the browser on to its redirect with the token. */
    public static String MS1_BAIDU_AUTH() {
        return url("/ms1/baidu/authorize");
    }

    /** Where an IP address is (country); the caller appends the address. */
    public static String IP_INFO() {
        return url("/service/getIpInfo.php?ip=");
    }

    /** A device's page asks the user for services: the cloud grants them and hands a ticket. */
    public static String DEVICE_AUTH_GRANT() {
        return url("/device_auth/grant");
    }

    /** What an authorization ticket grants. */
    public static String DEVICE_AUTH_QUERY() {
        return url("/device_auth/query");
    }
    public static final String THRID_DEV_VALIDITY_CHECK_RUL = url("/thrid_dev_validity_check");
    public static final String URL_AGREEMENT = url("/agreement");
    public static final String URL_PRIVACY = url("/privacy");

    /** Formatted with the channel id (an int). */
    public static String CHANNEL_ICON_URL() {
        return url("/channel_icon?channelid=%d");
    }

    public static String DELETE_BACKUP() {
        return url("/delete_backup");
    }

    public static String RM_BACKUP_FEEDBACK() {
        return url("/rm_backup_feedback");
    }

    public static String RM_BACKUP_PIC() {
        return url("/rm_backup_pic");
    }

    public static String RM_QUERY_SCORE() {
        return url("/rm_query_score");
    }

    /** The history of the values a device of the product (pid) reported, from its product's data service. */
    public static String RTAS_QUERY_DEVICE_STATUS(String pid) {
        return url("/rtasquery/" + pid + "/dataservice/v1/device/status");
    }

    public static String UPDATE_CHANNEL() {
        return url("/update_channel");
    }

    public static String UPLOAD_REVISE_IRDA() {
        return url("/upload_revise_irda");
    }

    /** The picture of a backup, by the server path that the backup holds. */
    public static String getBackupIconPath(String path) {
        return url("/backup_icon/" + path);
    }

    public static class EzCameraUrl {
        public static final String URL_ADD_DEV = url("/ezcamera/add_dev");
        public static final String URL_DEL_DEV = url("/ezcamera/del_dev");
        public static final String URL_SUB_ACCOUNT_TOKEN = url("/ezcamera/sub_account_token");
        /** The camera platform's own calls (the stand-in serves them beside the maker's). */
        public static final String URL_RAM_ACCOUNT_GET = url("/api/lapp/ram/account/get");
        public static final String URL_PTZ_START = url("/api/lapp/device/ptz/start");
        public static final String URL_PTZ_STOP = url("/api/lapp/device/ptz/stop");
    }

    public static class APPFRONT {
        public static String ADD_LINKAGE_URL() {
            return url("/appfront/add_linkage");
        }

        public static String UPDATE_LINKAGE_URL() {
            return url("/appfront/update_linkage");
        }

        public static String QUERY_LINKAGE_URL() {
            return url("/appfront/query_linkage");
        }

        public static String QUERY_TEMPLATE_URL() {
            return url("/appfront/query_template");
        }

        public static String MSG_CENTER_WEB_URL() {
            return url("/appfront/msg_center");
        }
    }

    public static class AppManager {
        public static String BATCH_QUERY_PRODUCT_LIST() {
            return url("/appmanage/batch_query_product_list");
        }

        public static String DEVICE_APPLIANCE_LIST() {
            return url("/appmanage/device_appliance_list");
        }

        public static String GET_SCENE_DETAIL() {
            return url("/appmanage/get_scene_detail");
        }

        public static String GET_SP_APPLIANCE_LIST() {
            return url("/appmanage/get_sp_appliance_list");
        }

        public static String LOCATION_CONFIG_URL() {
            return url("/appmanage/location_config");
        }

        public static String PID_BY_SN() {
            return url("/appmanage/pid_by_sn");
        }

        public static String QUERY_DEFAULT_ROOM() {
            return url("/appmanage/query_default_room");
        }

        /** Firmware versions offered for a device type (BLFwVersionParser). */
        public static String FW_VERSION_LIST() {
            return url("/appmanage/fw_version_list");
        }

        /** A product of the catalogue by pid (BLProductManager). */
        public static String PRODUCT_INFO() {
            return url("/appmanage/product_info");
        }

        /** A product of the catalogue by the text of its QR code (BLProductManager). */
        public static String QR_PRODUCT_INFO() {
            return url("/appmanage/qr_product_info");
        }

        /** The product categories, for devices speaking one of the protocols (BLProductManager). */
        public static String PRODUCT_CATEGORY_LIST() {
            return url("/appmanage/product_category_list");
        }

        /** The sub-categories (directories) of a product category (BLProductManager). */
        public static String PRODUCT_DIR_LIST() {
            return url("/appmanage/product_dir_list");
        }

        /** The brands of a product category (BLProductManager). */
        public static String PRODUCT_BRAND_LIST() {
            return url("/appmanage/product_brand_list");
        }

        /** The products of a category and brand (BLProductManager). */
        public static String PRODUCT_LIST() {
            return url("/appmanage/product_list");
        }
    }

    public static class IrdaAPI {
        public static String CLOUD_AC_RECOGNIZE_LIST() {
            return url("/irda/cloud_ac_recognize_list?mtag=app");
        }

        public static String CLOUD_AREA_BY_ID() {
            return url("/irda/cloud_area_by_id?mtag=app");
        }

        public static String CLOUD_BRAND_CLASS_LIST() {
            return url("/irda/cloud_brand_class_list?mtag=app");
        }

        public static String CLOUD_BRAND_LIST() {
            return url("/irda/cloud_brand_list?mtag=app");
        }

        public static String CLOUD_CHANNEL_LIST_BY_ID() {
            return url("/irda/cloud_channel_list_by_id?mtag=app");
        }

        /** The caller appends the ir id and "&fixedid=..". */
        public static String CLOUD_GET_AC_IR_BY_IRID() {
            return url("/irda/cloud_get_ac_ir_by_irid?irid=");
        }

        public static String CLOUD_GET_MODLE_LIST() {
            return url("/irda/cloud_get_modle_list?mtag=app");
        }

        public static String CLOUD_PROVIDERS_LIST() {
            return url("/irda/cloud_providers_list?mtag=app");
        }

        public static String CLOUD_PROVIDER_BY_ID() {
            return url("/irda/cloud_provider_by_id?mtag=app");
        }

        public static String CLOUD_PROVINCES_LIST() {
            return url("/irda/cloud_provinces_list?mtag=app");
        }

        /** A remote's codes by its ir id (BLIRServicePresenter). */
        public static String CLOUD_IR_CODE_BY_ID() {
            return url("/irda/cloud_ir_code_by_id?mtag=app");
        }

        /** The match tree of a brand's remotes (BLIRServicePresenter). */
        public static String CLOUD_IR_CODE_TREE() {
            return url("/irda/cloud_ir_code_tree?mtag=app");
        }

        /** The code files of a brand's remotes (BLIRServicePresenter). */
        public static String CLOUD_IR_CODE_URL_LIST() {
            return url("/irda/cloud_ir_code_url_list?mtag=app");
        }

        /** The code files of a set-top box provider's remotes in a city (BLIRServicePresenter). */
        public static String CLOUD_STB_IR_CODE_URL_LIST() {
            return url("/irda/cloud_stb_ir_code_url_list?mtag=app");
        }

        /** The remotes users backed up (BLIRServicePresenter). */
        public static String CLOUD_USER_BRAND_LIST() {
            return url("/irda/cloud_user_brand_list?mtag=app");
        }
    }

    public static class Family {
        public static String ADD_MODULE() {
            return url("/family/add_module");
        }

        public static String ADD_MODULE_LIST() {
            return url("/family/add_module_list");
        }

        public static String ADD_PIC() {
            return url("/family/add_pic");
        }

        public static String APP_HELP_URL() {
            return url("/family/app_help");
        }

        public static String AUTH_LIST() {
            return url("/family/auth_list");
        }

        public static String CREATE_DEFAULT_FAMILY() {
            return url("/family/create_default_family");
        }

        public static String CREATE_FAMILY() {
            return url("/family/create_family");
        }

        public static String DELETE_DEV() {
            return url("/family/delete_dev");
        }

        public static String DELETE_FAMILY() {
            return url("/family/delete_family");
        }

        public static String DELETE_MODULE() {
            return url("/family/delete_module");
        }

        public static String DELETE_MODULE_LIST() {
            return url("/family/delete_module_list");
        }

        public static String DEV_ROOM_EDIT() {
            return url("/family/dev_room_edit");
        }

        public static String EDIT_FAMILY_ICON() {
            return url("/family/edit_family_icon");
        }

        public static String EDIT_FAMILY_INFO() {
            return url("/family/edit_family_info");
        }

        public static String EDIT_MODULE() {
            return url("/family/edit_module");
        }

        public static String EDIT_MODULE_FLAG() {
            return url("/family/edit_module_flag");
        }

        public static String EDIT_MODULE_INFO_AND_ROOM() {
            return url("/family/edit_module_info_and_room");
        }

        public static String EDIT_MODULE_NEW() {
            return url("/family/edit_module_new");
        }

        public static String EDIT_ROOM_LIST() {
            return url("/family/edit_room_list");
        }

        public static String FAMILY_JOIN_BY_QR() {
            return url("/family/family_join_by_qr");
        }

        public static String FAMILY_NUM_DELETE() {
            return url("/family/family_num_delete");
        }

        public static String FAMILY_NUM_QUERY() {
            return url("/family/family_num_query");
        }

        public static String FAMILY_REQUEST_TIMESTAMP() {
            return url("/family/family_request_timestamp");
        }

        public static String GET_AUTHORIZED_DEV_LIST() {
            return url("/family/get_authorized_dev_list");
        }

        public static String GET_BASE_FAMILY_LIST() {
            return url("/family/get_base_family_list");
        }

        public static String GET_CONFIG_DEVICE_LIST() {
            return url("/family/get_config_device_list");
        }

        public static String GET_DEVICE_FAMILY() {
            return url("/family/get_device_family");
        }

        public static String GET_DEV_AUTH_LIST() {
            return url("/family/get_dev_auth_list");
        }

        public static String GET_DEV_LIST_BY_AUTH() {
            return url("/family/get_dev_list_by_auth");
        }

        public static String GET_FAMILY_3RD_SERVICE_LIST() {
            return url("/family/get_family_3rd_service_list");
        }

        public static String GET_FAMILY_INFO_BY_VERSION() {
            return url("/family/get_family_info_by_version");
        }

        public static String GET_FAMILY_VERSION() {
            return url("/family/get_family_version");
        }

        public static String GET_RM_BTN_ICON_LIST() {
            return url("/family/get_rm_btn_icon_list");
        }

        public static String GET_SWITCH_ICON() {
            return url("/family/icon/switch.png");
        }

        public static String GET_USER_PRIVATE_DAT() {
            return url("/family/get_user_private_data");
        }

        public static String JOIN_PUBLIC_FAMILY() {
            return url("/family/join_public_family");
        }

        public static String LINKAGE_ADD() {
            return url("/family/linkage_add");
        }

        public static String LINKAGE_DELETE() {
            return url("/family/linkage_delete");
        }

        public static String LINKAGE_QUERY() {
            return url("/family/linkage_query");
        }

        public static String LINKAGE_UPDATE() {
            return url("/family/linkage_update");
        }

        public static String MODFIY_MODULE_ROOM() {
            return url("/family/modify_module_room");
        }

        public static String MODIFY_MODULE_ORDER() {
            return url("/family/modify_module_order");
        }

        public static String MODULE_NAME_EDIT() {
            return url("/family/module_name_edit");
        }

        public static String MODULE_RELATION_EDIT() {
            return url("/family/module_relation_edit");
        }

        public static String QUERY_PEAK_INFO() {
            return url("/family/query_peak_info");
        }

        public static String QUIT_FAMILY() {
            return url("/family/quit_family");
        }

        public static String REQUEST_FAMILY_QRCODE() {
            return url("/family/request_family_qrcode");
        }

        public static String REQUEST_QRCODE_FAMILY_INFO() {
            return url("/family/request_qrcode_family_info");
        }

        public static String SET_PEAK_INFO() {
            return url("/family/set_peak_info");
        }

        public static String UPDATE_DEV_AUTH_LIST() {
            return url("/family/update_dev_auth_list");
        }

        public static String UPDATE_DEV_LIST_BY_AUTH() {
            return url("/family/update_dev_list_by_auth");
        }

        public static String RM_AC() {
            return url("/family/icon/rm_ac.png");
        }

        public static String RM_COMMON() {
            return url("/family/icon/rm_common.png");
        }

        public static String RM_CURTAIN() {
            return url("/family/icon/rm_curtain.png");
        }

        public static String RM_FAN() {
            return url("/family/icon/rm_fan.png");
        }

        public static String RM_LAMP() {
            return url("/family/icon/rm_lamp.png");
        }

        public static String RM_STATISTICS() {
            return url("/family/icon/rm_statistics.png");
        }

        public static String RM_STB() {
            return url("/family/icon/rm_stb.png");
        }

        public static String RM_TV() {
            return url("/family/icon/rm_tv.png");
        }
    }
}
