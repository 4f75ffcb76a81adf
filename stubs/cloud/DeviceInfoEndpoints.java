/*
 * Stand-in for the maker's cloud (not the real service): the endpoints of device info, firmware,
 * H5 device pages and the image library.
 * - /appmanage/fw_version_list?devicetype=&version=: the firmware versions offered for a device
 *   type, {"error":0,"versions":[{version,date,url,changelog:{cn,en}}]}; every type is offered the
 *   catalogue in FIRMWARE (a file fw_<version>.bin under /firmware/), unless publish() set its own.
 * - /device_auth/grant and /device_auth/query: a device page asks the signed-in user for services;
 *   a grant hands a ticket for that device, a query tells what a ticket grants.
 * - /imagelib/release/.. (the official library) and /imagelib/user/.. (the user's own):
 *   json/find (filters and a page, answer {"status":0,"total","count","data":[{_id,imgId,url}]}),
 *   json/add, json/del?id=, file/add (multipart "file", answer {"status":0,"_id"}), file/find?mkey=,
 *   file/del?mkey=. The official library holds three stock pictures for each type and subtype asked.
 * - /service/getIpInfo.php?ip=: where an address is (the device info screen's cloud rows).
 * - /shop/amazon, /shop/taobao: the shop's page.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Answers device-info, firmware, device-auth, image-library, address-lookup and shop requests from
 * in-memory tables and fixed data, not from a live service. Each reply is built in this process,
 * and every table is lost when CloudState.reset() runs.
 */
public final class DeviceInfoEndpoints {

    /** The firmware catalogue every device type is offered: version and date. */
    private static final String[][] FIRMWARE = {{"10020", "2019-03-01"}, {"10045", "2019-09-15"}};

    private static final int STOCK_PICTURES = 3;

    private static final byte[] STOCK_PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGNwaDgARwzEcQBoUhgBbi01fQAAAABJRU5ErkJggg==");

    private DeviceInfoEndpoints() {
    }

    public static void register() {
        CloudServer.route("/appmanage/fw_version_list", DeviceInfoEndpoints::fwVersionList);
        // Every path under /firmware/ gets the same fixed STOCK_PNG bytes, whatever file name is
        // asked for, so a downloaded firmware file is never real firmware data.
        CloudServer.route("/firmware/", request -> STOCK_PNG);
        CloudServer.route("/device_auth/grant", DeviceInfoEndpoints::grantAuth);
        CloudServer.route("/device_auth/query", DeviceInfoEndpoints::queryAuth);
        CloudServer.route("/imagelib/", DeviceInfoEndpoints::imageLib);
        CloudServer.route("/service/getIpInfo.php", DeviceInfoEndpoints::ipInfo);
        CloudServer.route("/shop/amazon", request -> shopPage("amazon"));
        CloudServer.route("/shop/taobao", request -> shopPage("taobao"));
    }

    /** Offers its own firmware versions for a device type (given as version and date pairs). */
    public static synchronized void publish(int deviceType, String[][] versions) {
        CloudState.<String[][]>table("fw_catalogue").put(String.valueOf(deviceType), versions);
    }

    private static Object fwVersionList(CloudServer.Request request) {
        if (AccountEndpoints.sessionUser(request) == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "not signed in");
        }
        String deviceType = request.query.get("devicetype");
        if (deviceType == null || !deviceType.matches("\\d+")) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no device type");
        }
        String[][] catalogue = CloudState.<String[][]>table("fw_catalogue").get(deviceType);
        JSONArray versions = new JSONArray();
        for (String[] fw : catalogue == null ? FIRMWARE : catalogue) {
            JSONObject version = new JSONObject();
            version.put("version", fw[0]);
            version.put("date", fw[1]);
            version.put("url", "http://127.0.0.1:" + System.getProperty("cloud.port") + "/firmware/fw_" + fw[0] + ".bin");
            JSONObject changelog = new JSONObject();
            changelog.put("en", "Firmware " + fw[0] + " for device type " + deviceType);
            changelog.put("cn", "Firmware " + fw[0]);
            version.put("changelog", changelog);
            versions.add(version);
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("versions", versions);
        return answer;
    }

    private static Object grantAuth(CloudServer.Request request) {
        JSONObject user = AccountEndpoints.sessionUser(request);
        if (user == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "not signed in");
        }
        JSONObject body = request.json();
        JSONArray services = body.getJSONArray("services");
        if (body.getString("did") == null || services == null || services.isEmpty()) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no device or services");
        }
        String ticket = Long.toHexString(Double.doubleToLongBits(Math.random())) + CloudState.nextId();
        JSONObject grant = new JSONObject();
        grant.put("did", body.getString("did"));
        grant.put("userid", request.header("userid"));
        grant.put("familyid", request.header("familyid"));
        grant.put("services", services);
        CloudState.<JSONObject>table("device_auth_tickets").put(ticket, grant);
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("ticket", ticket);
        return answer;
    }

    private static Object queryAuth(CloudServer.Request request) {
        if (AccountEndpoints.sessionUser(request) == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "not signed in");
        }
        JSONObject body = request.json();
        JSONObject grant = body.getString("ticket") == null ? null
                : CloudState.<JSONObject>table("device_auth_tickets").get(body.getString("ticket"));
        if (grant == null || (body.getString("did") != null && !body.getString("did").equals(grant.getString("did")))) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such ticket for this device");
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("did", grant.getString("did"));
        answer.put("services", grant.getJSONArray("services"));
        return answer;
    }

    // ---------------------------------------------------------------- image library

    private static Object imageLib(CloudServer.Request request) {
        String[] path = request.path.substring("/imagelib/".length()).split("/");
        if (path.length != 3 || !(path[0].equals("release") || path[0].equals("user"))) {
            return status(-1);
        }
        String lib = path[0];
        String op = path[1] + "/" + path[2];
        if (op.equals("file/find")) {
            return findFile(lib, request.query.get("mkey"));
        }
        if (AccountEndpoints.sessionUser(request) == null) {
            return status(AccountEndpoints.ERR_SESSION);
        }
        switch (op) {
            case "json/find":
                return findRecords(lib, request.json());
            case "json/add":
                return addRecord(lib, request.json());
            case "json/del":
                return status(records().remove(request.query.get("id")) == null ? -1 : 0);
            case "file/add":
                return addFile(lib, request);
            case "file/del":
                return status(files().remove(lib + "/" + request.query.get("mkey")) == null ? -1 : 0);
            default:
                return status(-1);
        }
    }

    private static Map<String, JSONObject> records() {
        return CloudState.table("imagelib_records");
    }

    private static Map<String, byte[]> files() {
        return CloudState.table("imagelib_files");
    }

    private static JSONObject status(int status) {
        JSONObject answer = new JSONObject();
        answer.put("status", status);
        return answer;
    }

    private static String fileUrl(String lib, String key) {
        return "http://127.0.0.1:" + System.getProperty("cloud.port") + "/imagelib/" + lib + "/file/find?mkey=" + key;
    }

    private static Object findFile(String lib, String key) {
        byte[] data = key == null ? null : files().get(lib + "/" + key);
        if (data == null && lib.equals("release") && key != null && key.startsWith("stock-")) {
            data = STOCK_PNG;
        }
        return data == null ? status(-1) : data;
    }

    private static Object findRecords(String lib, JSONObject query) {
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject record : records().values()) {
            if (record.getString("lib").equals(lib) && matches(record, query.getJSONArray("filters"))) {
                matching.add(record);
            }
        }
        if (lib.equals("release")) {
            String type = single(query.getJSONArray("filters"), "type");
            String subtype = single(query.getJSONArray("filters"), "subtype");
            for (int i = 1; type != null && subtype != null && i <= STOCK_PICTURES; i++) {
                JSONObject stock = new JSONObject();
                String key = "stock-" + type + "-" + subtype + "-" + i;
                stock.put("_id", key);
                stock.put("imgId", key);
                stock.put("url", fileUrl(lib, key));
                matching.add(stock);
            }
        }
        int index = Math.max(0, query.getIntValue("index"));
        int step = query.getIntValue("step") <= 0 ? 10 : query.getIntValue("step");
        JSONArray page = new JSONArray();
        for (int i = index; i < matching.size() && i < index + step; i++) {
            JSONObject item = new JSONObject();
            item.put("_id", matching.get(i).getString("_id"));
            item.put("imgId", matching.get(i).getString("imgId"));
            item.put("url", matching.get(i).getString("url"));
            page.add(item);
        }
        JSONObject answer = status(0);
        answer.put("total", matching.size());
        answer.put("count", page.size());
        answer.put("data", page);
        return answer;
    }

    /** The one value an "=" filter on key k asks for, or null. */
    private static String single(JSONArray filters, String k) {
        for (int i = 0; filters != null && i < filters.size(); i++) {
            JSONObject filter = filters.getJSONObject(i);
            if (k.equals(filter.getString("k")) && filter.getJSONArray("v") != null && filter.getJSONArray("v").size() == 1) {
                return filter.getJSONArray("v").getString(0);
            }
        }
        return null;
    }

    private static boolean matches(JSONObject record, JSONArray filters) {
        for (int i = 0; filters != null && i < filters.size(); i++) {
            JSONObject filter = filters.getJSONObject(i);
            JSONArray values = filter.getJSONArray("v");
            if ("=".equals(filter.getString("filtertype")) && values != null
                    && !values.contains(record.getString(filter.getString("k")))) {
                return false;
            }
        }
        return true;
    }

    private static Object addRecord(String lib, JSONObject fileInfo) {
        String url = fileInfo.getString("url");
        int at = url == null ? -1 : url.indexOf("mkey=");
        if (at < 0 || !files().containsKey(lib + "/" + url.substring(at + 5))) {
            return status(-1);
        }
        JSONObject record = new JSONObject();
        String id = CloudState.nextId();
        record.put("_id", id);
        record.put("imgId", url.substring(at + 5));
        record.put("url", url);
        record.put("lib", lib);
        record.put("type", fileInfo.getString("type"));
        record.put("subtype", fileInfo.getString("subtype"));
        record.put("userid", fileInfo.getString("userid"));
        records().put(id, record);
        JSONObject answer = status(0);
        answer.put("_id", id);
        return answer;
    }

    private static Object addFile(String lib, CloudServer.Request request) {
        byte[] data = filePart(request.body, request.header("content-type"));
        if (data == null || data.length == 0) {
            return status(-1);
        }
        String key = "f" + CloudState.nextId();
        files().put(lib + "/" + key, data);
        JSONObject answer = status(0);
        answer.put("_id", key);
        return answer;
    }

    /** The bytes of the multipart/form-data part named "file", or null. */
    private static byte[] filePart(byte[] body, String contentType) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0 || body == null) {
            return null;
        }
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = all.indexOf(boundary); start >= 0; ) {
            int headStart = start + boundary.length();
            int headEnd = all.indexOf("\r\n\r\n", headStart);
            int next = all.indexOf(boundary, headStart);
            if (all.startsWith("--", headStart) || headEnd < 0 || next < 0) {
                return null;
            }
            if (all.substring(headStart, headEnd).contains("name=\"file\"")) {
                return Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            }
            start = next;
        }
        return null;
    }

    /** Where an address is: {"code":0,"data":{"ip":..,"country":..}}; loopback and private addresses are the local network. */
    private static Object ipInfo(CloudServer.Request request) {
        String ip = request.query.get("ip");
        JSONObject answer = new JSONObject();
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            answer.put("code", 1);
            return answer;
        }
        // No real location lookup is made: a well-formed address gets only "Local network" for
        // loopback and private ranges, or "Unknown" for any other address, and never a real
        // country.
        boolean local = ip.startsWith("127.") || ip.startsWith("10.") || ip.startsWith("192.168.")
                || ip.matches("172\\.(1[6-9]|2\\d|3[01])\\..*");
        JSONObject data = new JSONObject();
        data.put("ip", ip);
        data.put("country", local ? "Local network" : "Unknown");
        answer.put("code", 0);
        answer.put("data", data);
        return answer;
    }

    private static String shopPage(String shop) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Shop</title></head>"
                + "<body><h1>Shop (" + shop + ")</h1></body></html>";
    }
}
