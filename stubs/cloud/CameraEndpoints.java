/*
 * Stand-in for the maker's cloud and for the camera platform behind it (not the real services): the
 * camera endpoints. It keeps, in memory:
 * - the cameras in the world (serial, verify code, name, online, encrypted), put there by tests or
 *   the launcher with addCamera() (the catalogue's seed puts one: SERIAL_CAMERA); a camera comes online when its Wi-Fi setup reaches it
 *   (cameraJoinWifi), and each keeps its alarm messages (addAlarm) and last pan/tilt command; a camera
 *   of the maker joins the world when the device stand-in brings it up on a network (homeCameraJoinWifi);
 * - one camera sub-account a family, with its access token, and the cameras added to it.
 * The maker's endpoints (BLApiUrls.EzCameraUrl: sub-account token, add and delete a camera) take the
 * app's AES body and answer in the EZBaseHttpResult shape (a camera platform refusal as error
 * -16103 with the platform's code and desc). The camera platform's own endpoints (paths
 * /api/lapp/...) answer {code, msg, data} with code "200" on success; the app calls some over HTTP
 * and the camera SDK stand-in (com.videogo) calls them in-process through openApi().
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CameraEndpoints {

    /** Status the maker's cloud gives a refusal of the camera platform. */
    public static final int ERR_CAMERA_PLATFORM = -16103;

    public static final String OK = "200";
    public static final String ERR_TOKEN = "10002";
    public static final String ERR_NO_DEVICE = "20002";
    public static final String ERR_OFFLINE = "20007";
    public static final String ERR_VERIFY_CODE = "20010";
    public static final String ERR_ADDED_BY_OTHERS = "20013";
    public static final String ERR_ADDED_BY_YOU = "20017";
    public static final String ERR_NOT_YOURS = "20018";
    public static final String ERR_ONLINE_ADDED = "20020";
    public static final String ERR_ONLINE_ADDED_BY_OTHERS = "20022";
    public static final String ERR_OFFLINE_NOT_ADDED = "20023";
    public static final String ERR_PLAY_OFFLINE = "400003";
    public static final String ERR_PLAY_NEED_CODE = "400035";
    public static final String ERR_PLAY_WRONG_CODE = "400036";
    public static final String ERR_NO_PTZ = "60020";

    /** The serial and verify code on the label (and in the QR code) of the one camera the world starts with. */
    public static final String SERIAL_CAMERA = "C60000001";
    public static final String VERIFY_CODE_CAMERA = "HOMECA";

    /** The verify code on the label of the maker's own cameras (ProductEndpoints.PID_HOME_CAMERA). */
    public static final String VERIFY_CODE_HOME_CAMERA = "HOMEHC";

    private static final long TOKEN_SECONDS = 7 * 24 * 3600;

    private static final SecureRandom RANDOM = new SecureRandom();

    private CameraEndpoints() {
    }

    public static void register() {
        CloudServer.route("/ezcamera/sub_account_token", CameraEndpoints::subAccountToken);
        CloudServer.route("/ezcamera/add_dev", CameraEndpoints::addDev);
        CloudServer.route("/ezcamera/del_dev", CameraEndpoints::delDev);
        CloudServer.route("/api/lapp/", request -> openApi(request.path, readJson(request)));
    }

    // ---------------------------------------------------------------- for tests and the launcher

    /** Puts a camera into the world (offline until its Wi-Fi setup, when online is false). */
    public static JSONObject addCamera(String serial, String verifyCode, String name, boolean online, boolean encrypt) {
        synchronized (CloudState.class) {
            JSONObject camera = new JSONObject();
            camera.put("serial", serial);
            camera.put("verifycode", verifyCode);
            camera.put("name", name);
            camera.put("model", "CS-C6");
            camera.put("version", "V5.2.4 build 190101");
            camera.put("online", online);
            camera.put("encrypt", encrypt ? 1 : 0);
            camera.put("ptz", true);
            camera.put("alarms", new JSONArray());
            cameras().put(serial, camera);
            return camera;
        }
    }

    /** A camera's alarm message at a time, as the camera reports it. */
    public static void addAlarm(String serial, String name, Date time) {
        synchronized (CloudState.class) {
            JSONObject camera = cameras().get(serial);
            JSONObject alarm = new JSONObject();
            alarm.put("alarmId", CloudState.nextId());
            alarm.put("alarmName", name);
            alarm.put("alarmTime", time.getTime());
            alarm.put("alarmPicUrl", "");
            camera.getJSONArray("alarms").add(alarm);
        }
    }

    /** The record of a camera (online, owner, lastptz ...), or null. */
    public static JSONObject camera(String serial) {
        synchronized (CloudState.class) {
            return cameras().get(serial);
        }
    }

    // ---------------------------------------------------------------- for the camera SDK stand-in

    /** A camera in setup mode joining a Wi-Fi network: it comes online and registers. */
    public static boolean cameraJoinWifi(String serial, String ssid) {
        synchronized (CloudState.class) {
            JSONObject camera = cameras().get(serial);
            if (camera == null || ssid == null || ssid.isEmpty()) {
                return false;
            }
            camera.put("online", true);
            camera.put("ssid", ssid);
            return true;
        }
    }

    /**
     * One of the maker's own cameras joined a Wi-Fi network through the maker's setup (the device
     * stand-in brought it up): it registers with the platform under its serial, online, with the
     * verify code of its label.
     */
    public static void homeCameraJoinWifi(String serial, String name, String ssid) {
        synchronized (CloudState.class) {
            if (cameras().get(serial) == null) {
                addCamera(serial, VERIFY_CODE_HOME_CAMERA, name, false, false);
            }
            cameraJoinWifi(serial, ssid);
        }
    }

    /** One call of the camera platform's open API: path and parameters in, {code, msg, data} out. */
    public static JSONObject openApi(String path, JSONObject params) {
        synchronized (CloudState.class) {
            String accountId = tokens().get(params.getString("accessToken"));
            if (accountId == null) {
                return answer(ERR_TOKEN, "accessToken invalid", null);
            }
            switch (path) {
                case "/api/lapp/ram/account/get":
                    return ramAccount(accountId);
                case "/api/lapp/camera/list":
                    return cameraList(accountId, params.getIntValue("pageStart"), params.getIntValue("pageSize"));
                case "/api/lapp/device/probe":
                    return probe(accountId, params.getString("deviceSerial"));
                default:
                    break;
            }
            JSONObject camera = cameras().get(params.getString("deviceSerial"));
            if (camera == null) {
                return answer(ERR_NO_DEVICE, "device not exist", null);
            }
            if (!accountId.equals(camera.getString("owner"))) {
                return answer(ERR_NOT_YOURS, "device not yours", null);
            }
            switch (path) {
                case "/api/lapp/device/info":
                    return answer(OK, "ok", deviceData(camera));
                case "/api/lapp/alarm/device/list":
                    return alarms(camera, params);
                case "/api/lapp/device/ptz/start":
                case "/api/lapp/device/ptz/stop":
                    return ptz(camera, path.endsWith("start") ? "START" : "STOP", params);
                case "/api/lapp/live/play":
                case "/api/lapp/video/playback":
                    return play(camera, params.getString("verifyCode"));
                default:
                    return answer("404", "no such api: " + path, null);
            }
        }
    }

    // ---------------------------------------------------------------- the maker's endpoints

    private static Object subAccountToken(CloudServer.Request request) throws Exception {
        if (AccountEndpoints.sessionUser(request) == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "session invalid");
        }
        JSONObject body = readJson(request);
        String familyId = familyId(request, body);
        JSONObject account = accounts().get(familyId);
        if (account == null) {
            account = new JSONObject();
            account.put("familyid", familyId);
            account.put("accountid", CloudState.nextId());
            accounts().put(familyId, account);
        }
        byte[] raw = new byte[16];
        RANDOM.nextBytes(raw);
        StringBuilder token = new StringBuilder("at.");
        for (byte b : raw) {
            token.append(String.format("%02x", b));
        }
        String old = account.getString("accesstoken");
        if (old != null) {
            tokens().remove(old);
        }
        account.put("accesstoken", token.toString());
        account.put("expiretime", (int) (System.currentTimeMillis() / 1000 + TOKEN_SECONDS));
        tokens().put(token.toString(), account.getString("accountid"));
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("accountinfo", account);
        return answer;
    }

    private static Object addDev(CloudServer.Request request) throws Exception {
        if (AccountEndpoints.sessionUser(request) == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "session invalid");
        }
        JSONObject body = readJson(request);
        JSONObject account = accounts().get(familyId(request, body));
        if (account == null) {
            return refusal(ERR_TOKEN, "no camera account for this family");
        }
        JSONObject camera = cameras().get(body.getString("deviceserial"));
        if (camera == null) {
            return refusal(ERR_NO_DEVICE, "device not exist");
        }
        String owner = camera.getString("owner");
        if (account.getString("accountid").equals(owner)) {
            return refusal(ERR_ADDED_BY_YOU, "device added by yourself");
        }
        if (owner != null) {
            return refusal(ERR_ADDED_BY_OTHERS, "device added by others");
        }
        if (!camera.getString("verifycode").equals(body.getString("validatecode"))) {
            return refusal(ERR_VERIFY_CODE, "verify code error");
        }
        if (!camera.getBooleanValue("online")) {
            return refusal(ERR_OFFLINE, "device offline");
        }
        camera.put("owner", account.getString("accountid"));
        return AccountEndpoints.result(0, "ok");
    }

    private static Object delDev(CloudServer.Request request) throws Exception {
        if (AccountEndpoints.sessionUser(request) == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "session invalid");
        }
        JSONObject body = readJson(request);
        JSONObject account = accounts().get(familyId(request, body));
        JSONObject camera = cameras().get(body.getString("deviceserial"));
        if (camera == null) {
            return refusal(ERR_NO_DEVICE, "device not exist");
        }
        if (account == null || !account.getString("accountid").equals(camera.getString("owner"))) {
            return refusal(ERR_NOT_YOURS, "device not yours");
        }
        camera.remove("owner");
        return AccountEndpoints.result(0, "ok");
    }

    // ---------------------------------------------------------------- the camera platform's calls

    private static JSONObject ramAccount(String accountId) {
        JSONArray resources = new JSONArray();
        for (JSONObject camera : cameras().values()) {
            if (accountId.equals(camera.getString("owner"))) {
                resources.add("dev:" + camera.getString("serial"));
            }
        }
        JSONObject statement = new JSONObject();
        statement.put("Permission", "GET,UPDATE,REAL");
        statement.put("Resource", resources);
        JSONArray statements = new JSONArray();
        statements.add(statement);
        JSONObject policy = new JSONObject();
        policy.put("Statement", statements);
        JSONObject data = new JSONObject();
        data.put("accountId", accountId);
        data.put("accountStatus", 1);
        data.put("policy", policy);
        return answer(OK, "ok", data);
    }

    private static JSONObject cameraList(String accountId, int pageStart, int pageSize) {
        List<JSONObject> own = new ArrayList<JSONObject>();
        for (JSONObject camera : cameras().values()) {
            if (accountId.equals(camera.getString("owner"))) {
                own.add(camera);
            }
        }
        JSONArray list = new JSONArray();
        for (int i = pageStart * pageSize; i < own.size() && i < (pageStart + 1) * pageSize; i++) {
            list.add(channel(own.get(i)));
        }
        return answer(OK, "ok", list);
    }

    private static JSONObject probe(String accountId, String serial) {
        JSONObject camera = cameras().get(serial);
        if (camera == null) {
            return answer(ERR_NO_DEVICE, "device not exist", null);
        }
        String owner = camera.getString("owner");
        if (!camera.getBooleanValue("online")) {
            return answer(owner == null ? ERR_OFFLINE_NOT_ADDED : ERR_OFFLINE, "device offline", null);
        }
        if (owner != null) {
            return answer(accountId.equals(owner) ? ERR_ONLINE_ADDED : ERR_ONLINE_ADDED_BY_OTHERS, "device added", null);
        }
        JSONObject data = new JSONObject();
        data.put("deviceSerial", serial);
        data.put("model", camera.getString("model"));
        return answer(OK, "ok", data);
    }

    private static JSONObject alarms(JSONObject camera, JSONObject params) {
        long start = params.getLongValue("startTime");
        long end = params.getLongValue("endTime");
        int pageStart = params.getIntValue("pageStart");
        int pageSize = params.getIntValue("pageSize");
        List<JSONObject> day = new ArrayList<JSONObject>();
        for (Object o : camera.getJSONArray("alarms")) {
            JSONObject alarm = (JSONObject) o;
            long time = alarm.getLongValue("alarmTime");
            if (time >= start && time <= end) {
                day.add(alarm);
            }
        }
        // newest first
        day.sort((a, b) -> Long.compare(b.getLongValue("alarmTime"), a.getLongValue("alarmTime")));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JSONArray page = new JSONArray();
        for (int i = pageStart * pageSize; i < day.size() && i < (pageStart + 1) * pageSize; i++) {
            JSONObject alarm = (JSONObject) day.get(i).clone();
            alarm.put("deviceSerial", camera.getString("serial"));
            alarm.put("alarmStartTime", format.format(new Date(alarm.getLongValue("alarmTime"))));
            page.add(alarm);
        }
        return answer(OK, "ok", page);
    }

    private static JSONObject ptz(JSONObject camera, String action, JSONObject params) {
        if (!camera.getBooleanValue("online")) {
            return answer(ERR_OFFLINE, "device offline", null);
        }
        if (!camera.getBooleanValue("ptz")) {
            return answer(ERR_NO_PTZ, "ptz not supported", null);
        }
        JSONObject last = new JSONObject();
        last.put("action", action);
        last.put("direction", params.getIntValue("direction"));
        last.put("speed", params.getIntValue("speed"));
        camera.put("lastptz", last);
        return answer(OK, "ok", null);
    }

    private static JSONObject play(JSONObject camera, String verifyCode) {
        if (!camera.getBooleanValue("online")) {
            return answer(ERR_PLAY_OFFLINE, "camera not online", null);
        }
        if (camera.getIntValue("encrypt") == 1) {
            if (verifyCode == null || verifyCode.isEmpty()) {
                return answer(ERR_PLAY_NEED_CODE, "verify code needed", null);
            }
            if (!verifyCode.equals(camera.getString("verifycode"))) {
                return answer(ERR_PLAY_WRONG_CODE, "verify code wrong", null);
            }
        }
        JSONObject data = new JSONObject();
        data.put("width", 1920);
        data.put("height", 1080);
        return answer(OK, "ok", data);
    }

    private static JSONObject deviceData(JSONObject camera) {
        JSONObject data = new JSONObject();
        data.put("deviceSerial", camera.getString("serial"));
        data.put("deviceName", camera.getString("name"));
        data.put("model", camera.getString("model"));
        data.put("version", camera.getString("version"));
        data.put("status", camera.getBooleanValue("online") ? 1 : 2);
        data.put("isEncrypt", camera.getIntValue("encrypt"));
        data.put("supportPtz", camera.getBooleanValue("ptz"));
        data.put("supportZoom", false);
        JSONArray channels = new JSONArray();
        channels.add(channel(camera));
        data.put("cameras", channels);
        return data;
    }

    /** The camera's one channel as a sub-account sees it: shared to it. */
    private static JSONObject channel(JSONObject camera) {
        JSONObject channel = new JSONObject();
        channel.put("deviceSerial", camera.getString("serial"));
        channel.put("channelNo", 1);
        channel.put("channelName", camera.getString("name"));
        channel.put("isShared", 1);
        return channel;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject answer(String code, String msg, Object data) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("msg", msg);
        if (data != null) {
            o.put("data", data);
        }
        return o;
    }

    private static JSONObject refusal(String code, String desc) {
        JSONObject o = AccountEndpoints.result(ERR_CAMERA_PLATFORM, "camera platform refused");
        o.put("code", code);
        o.put("desc", desc);
        return o;
    }

    private static String familyId(CloudServer.Request request, JSONObject body) {
        String id = request.header("familyid");
        return id != null && !id.isEmpty() ? id : body.getString("familyid");
    }

    /**
     * The body: JSON AES-encrypted (no padding) with the key of the timestamp it carries, else plain
     * JSON (else the query).
     */
    private static JSONObject readJson(CloudServer.Request request) throws Exception {
        byte[] data = request.body;
        if (data == null || data.length == 0) {
            return new JSONObject(new java.util.HashMap<String, Object>(request.query));
        }
        String text = new String(data, StandardCharsets.UTF_8).trim();
        String hexKey = CloudState.<String>table("familykeys").get(request.header("timestamp"));
        if (hexKey != null) {
            text = FamilyRequests.decrypt(hexKey, data);
        }
        JSONObject body = JSON.parseObject(text);
        return body == null ? new JSONObject() : body;
    }

    private static Map<String, JSONObject> cameras() {
        return CloudState.table("ezcameras");
    }

    /** Camera sub-accounts by family id. */
    private static Map<String, JSONObject> accounts() {
        return CloudState.table("ezaccounts");
    }

    /** Account ids by access token. */
    private static Map<String, String> tokens() {
        return CloudState.table("eztokens");
    }
}
