/*
 * Stand-in for the maker's cloud (not the real service), for the custom remotes:
 * - /rm_backup_feedback (headers userid..., body {namespace, name, data}): name "shareircode" backs
 *   up a remote of the user (brand, model, where it stands, its buttons with their codes as signed
 *   bytes) into the table "ir_user_brands" that /irda/cloud_user_brand_list (RmTvStbEndpoints)
 *   answers: a backup with an irId replaces the one of that irId, a new one gets a new irid; name
 *   "wishlist" keeps a wish for a missing remote (type and brand required) in the table "rm_wishes";
 * - /family/get_rm_btn_icon_list?index=&step=: a page of the button icons (ICONS of them) and
 *   /rm_btn_icon/N.png each icon (a small PNG);
 * - custom panels: seedPanels() puts fan brands (device type DEVTYPE_FAN) and their remotes
 *   (keys FAN_FUNCTIONS, code(irid, function) in hex) into the IR library of RmAcEndpoints, whose
 *   brand list, code tree and code-by-id paths answer the panel brand and match screens.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public final class RmCustomEndpoints {

    /** How many button icons the library holds. */
    public static final int ICONS = 12;

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** The library's device type of fans (the brand table's BRAND_FAN). */
    public static final int DEVTYPE_FAN = 9;

    /** The keys of a fan remote, as the custom fan panel names them. */
    public static final String[] FAN_FUNCTIONS = {"power", "speed", "swing", "timer"};

    private RmCustomEndpoints() {
    }

    /** Puts the fan brands and remotes into the IR library (RmAcEndpoints seeds it). */
    static void seedPanels() {
        addPanelBrand(901, "Windmill", DEVTYPE_FAN, 9011, 9012);
        addPanelBrand(902, "Aerofan", DEVTYPE_FAN, 9021);
    }

    private static void addPanelBrand(long brandid, String name, int type, long... irids) {
        JSONObject brand = new JSONObject();
        brand.put("brandid", brandid);
        brand.put("brand", name);
        brand.put("name", name);
        brand.put("type", type);
        brand.put("famousstatus", 1);
        CloudState.<JSONObject>table("ir_brands").put(String.valueOf(brandid), brand);
        for (long irid : irids) {
            JSONObject remote = new JSONObject();
            remote.put("irid", irid);
            remote.put("brandid", brandid);
            remote.put("devtypeid", type);
            remote.put("model", name.substring(0, 2).toUpperCase() + "-" + irid);
            JSONArray functions = new JSONArray();
            for (int i = 0; i < FAN_FUNCTIONS.length; i++) {
                JSONObject key = new JSONObject();
                key.put("function", FAN_FUNCTIONS[i]);
                key.put("name", FAN_FUNCTIONS[i]);
                key.put("index", i);
                key.put("code", Base64.getEncoder().encodeToString(codeBytes(irid, i)));
                functions.add(key);
            }
            remote.put("functionList", functions);
            CloudState.<JSONObject>table("ir_remotes").put(String.valueOf(irid), remote);
        }
    }

    /** The code (hex) a panel remote of the library sends for a key. */
    public static String code(long irid, String function) {
        StringBuilder hex = new StringBuilder();
        for (byte b : codeBytes(irid, java.util.Arrays.asList(FAN_FUNCTIONS).indexOf(function))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** 0x26 (IR), repeat 0, length, ir id, key, end. */
    private static byte[] codeBytes(long irid, int key) {
        return new byte[] {0x26, 0x00, 0x04, 0x00, (byte) (irid >> 8), (byte) irid, (byte) (0x40 + key), 0x0d};
    }

    public static void register() {
        CloudServer.route("/rm_backup_feedback", RmCustomEndpoints::backupFeedback);
        CloudServer.route("/family/get_rm_btn_icon_list", RmCustomEndpoints::iconList);
        CloudServer.route("/rm_btn_icon/", request -> PNG);
    }

    /** The url of button icon n. */
    public static String iconUrl(int n) {
        return "http://127.0.0.1:" + System.getProperty("cloud.port") + "/rm_btn_icon/" + n + ".png";
    }

    private static Object backupFeedback(CloudServer.Request request) {
        String userid = request.header("userid");
        JSONObject body = request.json();
        JSONObject data = body.getJSONObject("data");
        if (userid == null || userid.isEmpty() || data == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no user or no data");
        }
        if ("wishlist".equals(body.getString("name"))) {
            if (isEmpty(data.getString("type")) || isEmpty(data.getString("brand"))) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "type and brand are required");
            }
            data.put("userid", userid);
            CloudState.<JSONObject>table("rm_wishes").put(CloudState.nextId(), data);
            return AccountEndpoints.result(0, "ok");
        }
        if (!"shareircode".equals(body.getString("name")) || isEmpty(data.getString("brand"))) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "not a backup or no brand");
        }
        Map<String, JSONObject> backups = CloudState.table("ir_user_brands");
        long irid = data.getLongValue("irId");
        String key = null;
        if (irid != 0) {
            for (Map.Entry<String, JSONObject> e : backups.entrySet()) {
                if (e.getValue().getLongValue("irid") == irid && userid.equals(e.getValue().getString("userid"))) {
                    key = e.getKey();
                }
            }
            if (key == null) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such backup");
            }
        } else {
            key = CloudState.nextId();
            irid = Long.parseLong(key);
        }
        JSONObject info = new JSONObject();
        info.put("irid", irid);
        info.put("userid", userid);
        for (String field : new String[] {"moduleid", "type", "brand", "model", "nickName", "familyName", "roomName",
                "moduleName", "share", "extend", "picfile"}) {
            info.put(field, data.get(field));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        info.put("sharetime", format.format(new Date()));
        JSONArray buttons = new JSONArray();
        JSONArray sent = data.getJSONArray("data");
        for (int i = 0; sent != null && i < sent.size(); i++) {
            JSONObject button = sent.getJSONObject(i);
            JSONArray codes = new JSONArray();
            JSONArray sentCodes = button.getJSONArray("codeList");
            for (int j = 0; sentCodes != null && j < sentCodes.size(); j++) {
                JSONArray bytes = sentCodes.getJSONObject(j).getJSONArray("code");
                byte[] code = new byte[bytes == null ? 0 : bytes.size()];
                for (int k = 0; k < code.length; k++) {
                    code[k] = (byte) bytes.getIntValue(k);
                }
                JSONObject one = new JSONObject();
                one.put("code", Base64.getEncoder().encodeToString(code));
                codes.add(one);
            }
            button.put("codeList", codes);
            buttons.add(button);
        }
        info.put("data", buttons);
        backups.put(key, info);
        return AccountEndpoints.result(0, "ok");
    }

    /** The icons index .. index+step-1 of the library, and how many it holds. */
    private static Object iconList(CloudServer.Request request) {
        int index = parse(request.query.get("index"));
        int step = parse(request.query.get("step"));
        JSONArray pictures = new JSONArray();
        for (int n = Math.max(index, 0); n < ICONS && n < index + step; n++) {
            pictures.add(iconUrl(n));
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("allpicnum", ICONS);
        answer.put("picarray", pictures);
        return answer;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
