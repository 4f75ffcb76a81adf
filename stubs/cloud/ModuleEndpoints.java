/*
 * Stand-in for the maker's cloud (not the real service): what the app's module screens ask for
 * besides the family's module endpoints (FamilyEndpoints): the detail of a scene type
 * (/appmanage/get_scene_detail), the notification templates of a device category
 * (/appfront/query_template) and the linkages (rules) that notifications are kept as
 * (/appfront/add_linkage, update_linkage, query_linkage).
 * Scene types and templates are the cloud's own catalogue, held below. Linkages are kept per family
 * by rule id. Linkage calls carry the caller's session (userid and loginsession headers), the family
 * in the familyid header and the body AES-encrypted with the key of the timestamp header, as the
 * family endpoints do.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public final class ModuleEndpoints {

    /** The scene types of the catalogue: scenetype, name, interfaces a device needs, actions. */
    private static final String SCENES = "["
            + "{\"scenetype\":\"1\",\"name\":\"Leave home\",\"bliflist\":[\"pwr\"],\"sceneactions\":["
            + "{\"actionname\":\"All off\",\"blifrelated\":[{\"blif\":\"pwr\",\"defaultstatus\":0}]},"
            + "{\"actionname\":\"All on\",\"blifrelated\":[{\"blif\":\"pwr\",\"defaultstatus\":1}]}]},"
            + "{\"scenetype\":\"2\",\"name\":\"Night light\",\"bliflist\":[\"pwr\"],\"sceneactions\":["
            + "{\"actionname\":\"Lights on\",\"blifrelated\":[{\"blif\":\"pwr\",\"defaultstatus\":1}]}]}]";

    /**
     * The notification templates of the catalogue, by device category ("first category.category"
     * of the product's first service; "1.1" is a smart plug): notify when the plug is switched on
     * or off, and when its load (power, in tenths of a watt) goes above 200.0 while it is on;
     * "2.11" is a two-gang switch: notify when either switch is turned on.
     */
    private static final String TEMPLATES = "{\"1.1\":["
            + template("sp_on", "The plug is switched on", "pwr", 4, 1, "")
            + "," + template("sp_off", "The plug is switched off", "pwr", 4, 0, "")
            + "," + template("sp_load", "The load is too high", "power", 2, 2000,
            "{\"ikey\":\"pwr\",\"trend_type\":4,\"ref_value\":1}") + "],\"2.11\":["
            + template("sw_left_on", "The left switch is turned on", "pwr1", 4, 1, "")
            + "," + template("sw_right_on", "The right switch is turned on", "pwr2", 4, 1, "") + "]}";

    private ModuleEndpoints() {
    }

    private static String template(String id, String name, String ikey, int trend, int value, String condition) {
        String push = "{\"enable\":false,\"keylist\":[\"devname\"]}";
        return "{\"templateid\":\"" + id + "\",\"templatetype\":\"notify\",\"enable\":false,"
                + "\"templatename\":[{\"language\":\"en\",\"name\":\"" + name + "\"}],"
                + "\"events\":[{\"type\":1,\"ikey\":\"" + ikey + "\",\"trend_type\":" + trend + ",\"ref_value\":" + value
                + ",\"keeptime\":60000}],"
                + "\"conditionsinfo\":{\"datetime\":[{\"timezone\":8,\"weekdays\":\"1234567\",\"validperiod\":[\"00:00:00-24:00:00\"]}],"
                + "\"property\":[" + condition + "]},"
                + "\"action\":[{\"alicloud\":" + push + ",\"gcm\":" + push + ",\"ios\":" + push + "}]}";
    }

    public static void register() {
        CloudServer.route("/appmanage/get_scene_detail", ModuleEndpoints::sceneDetail);
        CloudServer.route("/appfront/query_template", ModuleEndpoints::templates);
        CloudServer.route("/appfront/add_linkage", request -> linkageCall(request, "add"));
        CloudServer.route("/appfront/update_linkage", request -> linkageCall(request, "update"));
        CloudServer.route("/appfront/query_linkage", request -> linkageCall(request, "query"));
    }

    private static Object sceneDetail(CloudServer.Request request) {
        String scenetype = request.query.get("scenetype");
        for (Object o : JSON.parseArray(SCENES)) {
            JSONObject scene = (JSONObject) o;
            if (scene.getString("scenetype").equals(scenetype)) {
                scene.put("defaulticon", iconBase() + "scene_" + scenetype + ".png");
                JSONObject answer = AccountEndpoints.result(0, "ok");
                answer.put("scenedetail", scene);
                return answer;
            }
        }
        return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such scene type: " + scenetype);
    }

    private static String iconBase() {
        return "http://127.0.0.1:" + System.getProperty("cloud.port") + "/appmanage/icon/";
    }

    /** The templates of the categories asked (body: category list), from pagestart (1 first), pagesize at most. */
    private static Object templates(CloudServer.Request request) {
        if (AccountEndpoints.sessionUser(request) == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "login expired");
        }
        JSONObject body = request.json();
        JSONArray categories = body.getJSONArray("category");
        JSONObject catalogue = JSON.parseObject(TEMPLATES);
        JSONArray found = new JSONArray();
        for (int i = 0; categories != null && i < categories.size(); i++) {
            JSONArray some = catalogue.getJSONArray(categories.getString(i));
            if (some != null) {
                found.addAll(some);
            }
        }
        int start = Math.max(1, body.getIntValue("pagestart"));
        int size = body.containsKey("pagesize") ? body.getIntValue("pagesize") : found.size();
        JSONArray page = new JSONArray();
        for (int i = start - 1; i < found.size() && page.size() < size; i++) {
            page.add(found.get(i));
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("templates", page);
        return answer;
    }

    /** The linkages of a family, by rule id. */
    private static JSONObject linkages(String familyid) {
        Map<String, JSONObject> all = CloudState.table("linkages");
        return all.computeIfAbsent(familyid, k -> new JSONObject());
    }

    private static Object linkageCall(CloudServer.Request request, String what) throws Exception {
        return FamilyRequests.memberCall(request, (family, body) -> linkageCall(request.header("familyid"), body, what));
    }

    private static Object linkageCall(String familyid, JSONObject body, String what) {
        JSONObject rules = linkages(familyid);
        if ("query".equals(what)) {
            String did = body.getString("did");
            JSONArray list = new JSONArray();
            for (Object o : rules.values()) {
                if (did == null || concerns((JSONObject) o, did)) {
                    list.add(o);
                }
            }
            JSONObject answer = AccountEndpoints.result(0, "ok");
            answer.put("linkages", list);
            return answer;
        }
        String ruleid = body.getString("ruleid");
        if ("add".equals(what)) {
            ruleid = CloudState.nextId();
        } else if (ruleid == null || !rules.containsKey(ruleid)) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such linkage: " + ruleid);
        }
        body.put("ruleid", ruleid);
        body.put("familyid", familyid);
        body.remove("linkEnable");
        rules.put(ruleid, body);
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("ruleid", ruleid);
        return answer;
    }

    /** A linkage concerns a device that it acts on or listens to. */
    private static boolean concerns(JSONObject linkage, String did) {
        JSONObject acting = linkage.getJSONObject("linkagedevices");
        if (acting != null && did.equals(acting.getString("did"))) {
            return true;
        }
        JSONArray subscribe = linkage.getJSONArray("subscribe");
        for (int i = 0; subscribe != null && i < subscribe.size(); i++) {
            if (did.equals(subscribe.getJSONObject(i).getString("did"))) {
                return true;
            }
        }
        return false;
    }
}
