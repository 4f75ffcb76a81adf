/*
 * Stand-in for the maker's cloud (not the real service): the family's linkages (rules:
 * when a device's attribute changes, run scenes) that the app's linkage screens keep in the cloud,
 * and the history of the linkages a linkage hub ran, as the product's data service answers it.
 * - /family/linkage_add, linkage_update, linkage_delete, linkage_query: the caller's session
 *   (userid and loginsession headers), the family in the familyid header (the caller must be one
 *   of its members) and the body AES-encrypted with the key handed out with the timestamp header,
 *   as for the family endpoints. Linkages are kept per family by rule id, in the table "linkages"
 *   that the notification rules (ModuleEndpoints) share.
 * - The linkage hub (LINKAGE_HUB_PID, device type 40015) runs linkages itself and reports each run
 *   to its data service (/rtasquery/<pid>/dataservice/..., RmAcEndpoints): linkageRan() records
 *   one run, as the hub's report would.
 * The hub's profile (an "ifttt" interface, so that the app offers linkages) is put into the
 * table "product_profiles" that /sdk/product_script answers from; again after CloudServer.reset().
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class LinkageEndpoints {

    /** A hub that runs the family's linkages (device type 40015). */
    public static final String LINKAGE_HUB_PID = "0000000000000000000000004f9c0000";

    /** The hub's profile: an "ifttt" interface. */
    static final String PROFILE = "{\"srvs\":[\"2.1.15\"],\"issubdev\":0,"
            + "\"suids\":[{\"suid\":\"00\",\"intfs\":{\"ifttt\":[{\"idx\":1,\"act\":0}]}}]}";

    private LinkageEndpoints() {
    }

    public static void register() {
        addProfiles();
        CloudServer.route("/family/linkage_add", request -> call(request, "add"));
        CloudServer.route("/family/linkage_update", request -> call(request, "update"));
        CloudServer.route("/family/linkage_delete", request -> call(request, "delete"));
        CloudServer.route("/family/linkage_query", request -> call(request, "query"));
    }

    /** Puts the linkage hub's profile where /sdk/product_script finds it. */
    public static synchronized void addProfiles() {
        CloudState.<String>table("product_profiles").put(LINKAGE_HUB_PID, PROFILE);
    }

    /** The linkages of a family, by rule id. */
    public static synchronized JSONObject linkages(String familyid) {
        Map<String, JSONObject> all = CloudState.table("linkages");
        return all.computeIfAbsent(familyid, k -> new JSONObject(true));
    }

    /**
     * Records that the hub (did) ran a linkage: result 0 when its scenes ran, else 1. The run is
     * reported with its time in seconds and the hub's time zone.
     */
    public static synchronized void linkageRan(String did, String ruleid, int result) {
        Date now = new Date();
        Map<String, Object> values = new HashMap<>();
        values.put("did", did);
        values.put("ruleid", ruleid);
        values.put("result", result);
        values.put("time", now.getTime() / 1000);
        values.put("devtimezone", TimeZone.getDefault().getRawOffset() / 3600000);
        RmAcEndpoints.addStatusSample(did, now, values);
    }

    private static Object call(CloudServer.Request request, String what) throws Exception {
        return FamilyRequests.memberCall(request, (family, body) -> call(request.header("familyid"), body, what));
    }

    private static Object call(String familyid, JSONObject body, String what) {
        JSONObject rules = linkages(familyid);
        if ("query".equals(what)) {
            JSONObject answer = AccountEndpoints.result(0, "ok");
            answer.put("linkages", new JSONArray(new java.util.ArrayList<Object>(rules.values())));
            return answer;
        }
        String ruleid = body.getString("ruleid");
        if ("add".equals(what)) {
            String name = body.getString("rulename");
            JSONArray scenes = body.getJSONArray("moduleid");
            if (name == null || name.isEmpty() || scenes == null || scenes.isEmpty()) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "a linkage needs a name and a scene");
            }
            ruleid = CloudState.nextId();
        } else if (ruleid == null || !rules.containsKey(ruleid)) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such linkage: " + ruleid);
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        if ("delete".equals(what)) {
            rules.remove(ruleid);
            return answer;
        }
        body.put("ruleid", ruleid);
        body.put("familyid", familyid);
        // the app's bean also writes its getter isLinkEnable(); the rule keeps "enable"
        body.remove("linkEnable");
        rules.put(ruleid, body);
        answer.put("ruleid", ruleid);
        return answer;
    }
}
