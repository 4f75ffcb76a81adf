/*
 * Stand-in for the maker's cloud (not the real service), home part: the notices pushed to a user
 * (table "notices": user id -> JSON array of {msgid, content, queried}, oldest first), which the
 * home page asks for to mark the "me" tab when the newest one is unread; and deleting the remote
 * backups "manage backups" lists (RmTvStbEndpoints keeps and lists them, table "ir_user_brands").
 * Two pages that "me" opens: the help page (/family/app_help) and the message centre
 * (/appfront/msg_center), which lists the caller's notices, newest first, and marks them read. The
 * caller is named by the userid and loginsession headers or query parameters.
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

    private static final String HELP = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Help</title></head><body>"
            + "<h1>Help</h1>"
            + "<h2>Adding a device</h2><p>Put the phone on the Wi-Fi network the device should join, then tap + on"
            + " the home page, pick the product and follow the steps.</p>"
            + "<h2>Configuration failed</h2><p>Check the network name and password, reset the device and try again.</p>"
            + "</body></html>";

    public static void register() {
        registerBackups();
        CloudServer.route("/family/app_help", request -> HELP);
        CloudServer.route("/appfront/msg_center", HomeEndpoints::messageCentre);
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
            int count = body.getIntValue("count");
            JSONArray all = notices().get(userId);
            JSONArray data = new JSONArray();
            for (int i = all == null ? -1 : all.size() - 1; i >= 0 && (count <= 0 || data.size() < count); i--) {
                JSONObject notice = (JSONObject) ((JSONObject) all.get(i)).clone();
                if (!body.getBooleanValue("queryedflagenable")) {
                    notice.remove("queried");
                }
                data.add(notice);
            }
            JSONObject answer = AccountEndpoints.result(0, "ok");
            answer.put("data", data);
            return answer;
        });
    }

    /** The caller's notices as a page, newest first; each one shown is marked read. */
    private static Object messageCentre(CloudServer.Request request) {
        for (String name : new String[] {"userid", "loginsession"}) {
            if (request.header(name) == null && request.query.get(name) != null) {
                request.headers.put(name, request.query.get(name));
            }
        }
        JSONObject user = AccountEndpoints.sessionUser(request);
        if (user == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "login expired");
        }
        JSONArray all = notices().get(user.getString("userid"));
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Messages</title></head>"
                + "<body><h1>Messages</h1><ul>");
        for (int i = all == null ? -1 : all.size() - 1; i >= 0; i--) {
            JSONObject notice = all.getJSONObject(i);
            page.append("<li>").append(notice.getString("content").replace("&", "&amp;").replace("<", "&lt;")).append("</li>");
            notice.put("queried", true);
        }
        return page.append(all == null ? "<li>No messages</li>" : "").append("</ul></body></html>").toString();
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
