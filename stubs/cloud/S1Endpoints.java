/*
 * Stand-in for the maker's cloud (not the real service): the security kit's sensor database and rule
 * services, under /clouddb and /ifttt (the app's S1ApiUrls).
 * The app posts its text bodies AES-encrypted (AES/CBC/NoPadding, zero IV, zero filled), the key
 * being the MD5 of the URL path; headers carry the other parameters.
 * - /clouddb/sensor/getinfo: "vendorID=..&productID=..&deviceID=..#.." (one part a sensor) answers
 *   the description of each known sensor product (door 49, motion 33, smoke 81, remote 145 of
 *   vendor 1) for that device, code 200; code 404 when none is known.
 * - /clouddb/sensor/history/report (from the hub, plain JSON): a sensor's new value; kept with the
 *   name of the state.
 * - /clouddb/sensor/history/query: one sensor's history in a time window ("main": its main state,
 *   "more": its other readings); /clouddb/sensor/history/allstatus: the main states of the sensors
 *   "id&id.." in the window of the timestart/timeend headers.
 * - /ifttt/sensor/tasklist/upload (header deviceid) keeps a rule and answers its new id;
 *   /ifttt/sensor/tasklist/modify (header md5: the old id) replaces one; /ifttt/sensor/tasklist/downapp
 *   (header taskid) answers a rule to the app, /ifttt/sensor/tasklist/download (plain id) to the hub.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class S1Endpoints {

    private S1Endpoints() {
    }

    public static void register() {
        CloudServer.route("/clouddb/sensor/getinfo", S1Endpoints::sensorInfo);
        CloudServer.route("/clouddb/sensor/history/report", S1Endpoints::report);
        CloudServer.route("/clouddb/sensor/history/query", S1Endpoints::history);
        CloudServer.route("/clouddb/sensor/history/allstatus", S1Endpoints::allHistory);
        CloudServer.route("/ifttt/sensor/tasklist/upload", S1Endpoints::upload);
        CloudServer.route("/ifttt/sensor/tasklist/modify", S1Endpoints::modify);
        CloudServer.route("/ifttt/sensor/tasklist/downapp", request -> rule(request.header("taskid")));
        CloudServer.route("/ifttt/sensor/tasklist/download", request -> rule(request.text().trim()));
    }

    // ---------------------------------------------------------------- sensors

    private static Object sensorInfo(CloudServer.Request request) throws Exception {
        JSONArray list = new JSONArray();
        for (String part : decrypt(request).split("#")) {
            Map<String, String> ids = params(part, "&");
            JSONObject product = product(ids.get("vendorID"), ids.get("productID"));
            if (product != null && ids.get("deviceID") != null) {
                product.put("device_id", ids.get("deviceID"));
                product.put("s1_pwd", Long.toHexString(Long.parseLong(ids.get("deviceID")) ^ 0x5a5a5a5aL));
                list.add(product);
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("code", list.isEmpty() ? 404 : 200);
        if (!list.isEmpty()) {
            answer.put("list", list);
        }
        return answer;
    }

    /** The description of a known sensor product, or null. */
    private static JSONObject product(String vendor, String product) {
        if (!"1".equals(vendor) || product == null) {
            return null;
        }
        JSONObject info = new JSONObject();
        info.put("vendor_id", vendor);
        info.put("product_id", product);
        info.put("vendor_name", "Home Security");
        info.put("photo", "http://127.0.0.1:" + System.getProperty("cloud.port") + "/clouddb/sensor/photo/" + product);
        JSONArray subs = new JSONArray();
        switch (product) {
            case "49":
                info.put("product_name", "Door sensor");
                subs.add(sub("Door", "1", "0", "1", "0", "0", "0", "Closed", "0", "Open", "1"));
                break;
            case "33":
                info.put("product_name", "Motion sensor");
                subs.add(sub("Motion", "1", "0", "1", "0", "0", "30", "No one", "0", "Someone", "1"));
                break;
            case "81":
                info.put("product_name", "Smoke detector");
                subs.add(sub("Smoke", "1", "1", "1", "0", "0", "0", "Normal", "0", "Smoke", "1"));
                break;
            case "145":
                info.put("product_name", "Remote");
                subs.add(sub("Key", "1", "1", "0", "0", "0", "0", "Off", "0", "Arm away", "1", "Arm at home", "2", "Disarm", "3"));
                break;
            default:
                return null;
        }
        JSONObject battery = sub("Battery", "0", "0", "0", "0", "0", "0");
        battery.put("type", "cont");
        battery.put("unit", "%");
        battery.put("min", "0");
        battery.put("max", "100");
        battery.put("s1_offset", "1");
        subs.add(battery);
        info.put("sensor", subs);
        return info;
    }

    /** A sub-sensor: name, master, protect_set, alarm, alarm trend, alarm value, delay, then states (name, value).. */
    private static JSONObject sub(String name, String master, String protectSet, String alarm, String trend, String alarmValue,
                                  String delay, String... states) {
        JSONObject sub = new JSONObject();
        sub.put("sub_name", name);
        sub.put("master", master);
        sub.put("type", "enum");
        sub.put("protect_set", protectSet);
        sub.put("s1_alarm", alarm);
        sub.put("s1_alarm_trend", trend);
        sub.put("s1_alarm_value", alarmValue);
        sub.put("s1_delay", delay);
        sub.put("s1_offset", "0");
        sub.put("s1_len", "1");
        JSONArray data = new JSONArray();
        for (int i = 0; i + 1 < states.length; i += 2) {
            JSONObject state = new JSONObject();
            state.put("name", states[i]);
            state.put("value", states[i + 1]);
            data.add(state);
        }
        sub.put("data", data);
        return sub;
    }

    // ---------------------------------------------------------------- history

    private static Object report(CloudServer.Request request) {
        JSONObject report = request.json();
        JSONObject product = product(report.getString("vendor_id"), report.getString("product_id"));
        int sub = report.getIntValue("sub");
        if (product == null || sub >= product.getJSONArray("sensor").size()) {
            return error(404);
        }
        JSONObject desc = product.getJSONArray("sensor").getJSONObject(sub);
        String value = report.getString("value");
        String name = "cont".equals(desc.getString("type")) ? value + desc.getString("unit") : value;
        for (Object o : desc.getJSONArray("data") == null ? new JSONArray() : desc.getJSONArray("data")) {
            if (value.equals(((JSONObject) o).getString("value"))) {
                name = ((JSONObject) o).getString("name");
            }
        }
        report.put("name", "1".equals(desc.getString("master")) ? name : desc.getString("sub_name") + " " + name);
        report.put("main", "1".equals(desc.getString("master")));
        CloudState.table("s1history").put(CloudState.nextId(), report);
        return error(200);
    }

    private static Object history(CloudServer.Request request) throws Exception {
        Map<String, String> param = params(decrypt(request), "&");
        boolean main = !"more".equals(param.get("msgtype"));
        JSONArray list = new JSONArray();
        for (JSONObject record : records(param.get("timestart"), param.get("timeend"))) {
            if (record.getString("device_id").equals(param.get("device_id")) && record.getString("vendor_id").equals(param.get("vendor_id"))
                    && record.getString("product_id").equals(param.get("product_id"))
                    && (param.get("mac") == null || param.get("mac").equalsIgnoreCase(record.getString("mac")))
                    && record.getBooleanValue("main") == main) {
                JSONObject entry = new JSONObject();
                entry.put("time", record.getString("time"));
                entry.put("value", record.getString("name"));
                list.add(entry);
            }
        }
        JSONObject answer = error(200);
        answer.put("list", list);
        return answer;
    }

    private static Object allHistory(CloudServer.Request request) throws Exception {
        JSONArray list = new JSONArray();
        for (String deviceId : decrypt(request).split("&")) {
            JSONObject sensor = null;
            for (JSONObject record : records(request.header("timestart"), request.header("timeend"))) {
                if (record.getString("device_id").equals(deviceId) && record.getBooleanValue("main")) {
                    if (sensor == null) {
                        sensor = new JSONObject();
                        sensor.put("device_id", deviceId);
                        sensor.put("vendor_id", record.getString("vendor_id"));
                        sensor.put("product_id", record.getString("product_id"));
                        sensor.put("data", new JSONArray());
                        list.add(sensor);
                    }
                    JSONObject entry = new JSONObject();
                    entry.put("time", record.getString("time"));
                    JSONArray values = new JSONArray();
                    values.add(record.getString("name"));
                    entry.put("value", values);
                    sensor.getJSONArray("data").add(entry);
                }
            }
        }
        JSONObject answer = error(200);
        answer.put("list", list);
        return answer;
    }

    /** The history records within the window ("yyyy-MM-dd HH:mm:ss", which sorts as text). */
    private static List<JSONObject> records(String start, String end) {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : CloudState.<Object>table("s1history").values()) {
            JSONObject record = (JSONObject) o;
            String time = record.getString("time");
            if ((start == null || time.compareTo(start) >= 0) && (end == null || time.compareTo(end) <= 0)) {
                out.add(record);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- rules

    private static Object upload(CloudServer.Request request) throws Exception {
        return keep(request.header("deviceid"), decrypt(request));
    }

    private static Object modify(CloudServer.Request request) throws Exception {
        String old = request.header("md5");
        if (old == null || CloudState.table("s1rules").remove(old) == null) {
            return error(404);
        }
        return keep(request.header("deviceid"), decrypt(request));
    }

    private static Object keep(String deviceId, String json) throws Exception {
        JSONObject rule = JSON.parseObject(json);
        if (deviceId == null || rule == null) {
            return error(400);
        }
        String id = md5Hex(deviceId + "/" + CloudState.nextId());
        JSONObject record = new JSONObject();
        record.put("deviceid", deviceId);
        record.put("data", rule);
        CloudState.table("s1rules").put(id, record);
        JSONObject answer = error(200);
        answer.put("id", id);
        return answer;
    }

    private static Object rule(String id) {
        JSONObject record = id == null ? null : (JSONObject) CloudState.table("s1rules").get(id);
        if (record == null) {
            return error(404);
        }
        JSONObject answer = error(200);
        answer.put("data", record.getJSONObject("data"));
        return answer;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject error(int code) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        return answer;
    }

    private static Map<String, String> params(String text, String separator) {
        Map<String, String> out = new HashMap<>();
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return out;
    }

    /** The body, AES-decrypted with the MD5 of the path, zero fill taken off. */
    private static String decrypt(CloudServer.Request request) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(request.path.getBytes(StandardCharsets.UTF_8));
        return FamilyRequests.decrypt(key, request.body);
    }

    private static String md5Hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
