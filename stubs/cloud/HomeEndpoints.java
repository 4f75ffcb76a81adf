/*
 * Stand-in for the maker's cloud (not the real service): the notices pushed to a user
 * (table "notices": user id -> JSON array of {msgid, content, queried}, oldest first), which the
 * home page asks for to mark the "me" tab when the newest one is unread; and deleting the remote
 * backups "manage backups" lists (RmTvStbEndpoints keeps and lists them, table "ir_user_brands").
 * Two pages that "me" opens: the help page (/family/app_help) and the message centre
 * (/appfront/msg_center), a plain page whose script, as a page in the app's Cordova web view, asks
 * the app's bridge (BLNativeBridge "cloudServices", interfaceName "/appfront/msg_center/list") for
 * the notices and lists them, the unread ones marked new. The bridge's call comes signed with the
 * user's session and family (under /linkage, as the app's data service calls go); it answers the
 * caller's notices as notify_push_query does, newest first, and marks them read.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class HomeEndpoints {

    private HomeEndpoints() {
    }

    private static final String MESSAGES = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Messages</title></head><body>"
            + "<h1>Messages</h1><ul id=\"list\"></ul><script>"
            + "function show(items) { document.getElementById(\"list\").innerHTML = items; }"
            + "cordova.exec(function (answer) {"
            + "  var result = JSON.parse(answer), items = \"\";"
            + "  if (result.error) { return show(\"<li>\" + result.msg + \"</li>\"); }"
            + "  for (var i = 0; i < result.data.length; i++) {"
            + "    items += \"<li>\" + result.data[i].content.replace(/&/g, \"&amp;\").replace(/</g, \"&lt;\")"
            + "        + (result.data[i].queried ? \"\" : \" (new)\") + \"</li>\";"
            + "  }"
            + "  show(items || \"<li>No messages</li>\");"
            + "}, function () { show(\"<li>The messages could not be loaded</li>\"); },"
            + " \"BLNativeBridge\", \"cloudServices\", [{interfaceName: \"/appfront/msg_center/list\", httpBody: {}}]);"
            + "</script></body></html>";

    private static final String HELP = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Help</title></head><body>"
            + "<h1>Help</h1>"
            + "<h2>Adding a device</h2><p>Put the phone on the Wi-Fi network the device should join, then tap + on"
            + " the home page, pick the product and follow the steps.</p>"
            + "<h2>Configuration failed</h2><p>Check the network name and password, reset the device and try again.</p>"
            + "</body></html>";

    public static void register() {
        registerBackups();
        CloudServer.route("/family/app_help", request -> HELP);
        CloudServer.route("/appfront/msg_center", request -> MESSAGES);
        CloudServer.route("/linkage/appfront/msg_center/list", request -> FamilyRequests.memberCall(request, (family, body) -> {
            String userId = request.header("userid");
            JSONObject answer = notices(userId, 0, true);
            for (Object notice : notices().getOrDefault(userId, new JSONArray())) {
                ((JSONObject) notice).put("queried", true);
            }
            return answer;
        }));
        CloudServer.route("/notify_push_query", request -> {
            JSONObject user = AccountEndpoints.sessionUser(request);
            if (user == null) {
                return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "login expired");
            }
            JSONObject body = request.json();
            String userId = body.getString("userid");
            if (!user.getString("userid").equals(userId)) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "userid is not the caller's");
            }
            return notices(userId, body.getIntValue("count"), body.getBooleanValue("queryedflagenable"));
        });
    }

    /** The answer with the user's newest notices (all when count <= 0), their read flags when asked. */
    private static JSONObject notices(String userId, int count, boolean queried) {
        JSONArray all = notices().get(userId);
        JSONArray data = new JSONArray();
        for (int i = all == null ? -1 : all.size() - 1; i >= 0 && (count <= 0 || data.size() < count); i--) {
            JSONObject notice = (JSONObject) ((JSONObject) all.get(i)).clone();
            if (!queried) {
                notice.remove("queried");
            }
            data.add(notice);
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("data", data);
        return answer;
    }

    private static void registerBackups() {
        CloudServer.route("/delete_backup", request -> {
            JSONObject body = request.json();
            String userId = body.getString("userid");
            JSONArray irids = body.getJSONArray("iridList");
            if (userId == null || !userId.equals(request.header("userid")) || irids == null) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "userid and iridList are needed");
            }
            List<String> keys = new ArrayList<String>();
            for (Object irid : irids) {
                String key = backupKey(userId, String.valueOf(irid));
                if (key == null) {
                    return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no backup " + irid + " of this user");
                }
                keys.add(key);
            }
            for (String key : keys) {
                backups().remove(key);
            }
            return AccountEndpoints.result(0, "ok");
        });
    }

    /** The key of the user's backup with this irid, or null. */
    private static String backupKey(String userId, String irid) {
        for (Map.Entry<String, JSONObject> e : backups().entrySet()) {
            if (irid.equals(e.getValue().getString("irid")) && userId.equals(e.getValue().getString("userid"))) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The remotes users backed up, as RmTvStbEndpoints keeps and lists them. */
    private static Map<String, JSONObject> backups() {
        return CloudState.table("ir_user_brands");
    }

    /** Pushes a notice to a user: it is unread until the message centre shows it. */
    public static void notify(String userId, String content) {
        JSONArray list = notices().get(userId);
        if (list == null) {
            list = new JSONArray();
            notices().put(userId, list);
        }
        JSONObject notice = new JSONObject();
        notice.put("msgid", CloudState.nextId());
        notice.put("content", content);
        notice.put("queried", false);
        list.add(notice);
    }

    private static Map<String, JSONArray> notices() {
        return CloudState.table("notices");
    }
}
