/*
 * Stand-in for the maker's cloud: the push service that ties a phone's push token to a
 * user (table "pushtokens": user id to token).
 */
package cloud;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Keeps push tokens only in an in-memory table that reset() clears, so registering or logging out
 * just stores or removes the token and nothing is sent to a phone.
 */
public final class CoreEndpoints {

    private CoreEndpoints() {
    }

    public static void register() {
        CloudServer.route("/push/register", request -> {
            JSONObject body = request.json();
            String userId = body.getString("userid");
            String token = body.getString("token");
            if (userId == null || token == null) {
                return answer(-1, "userid and token are needed");
            }
            tokens().put(userId, token);
            return answer(0, "ok");
        });
        CloudServer.route("/push/logout", request -> {
            String userId = request.json().getString("userid");
            if (userId == null) {
                return answer(-1, "userid is needed");
            }
            tokens().remove(userId);
            return answer(0, "ok");
        });
    }

    private static Map<String, String> tokens() {
        return CloudState.table("pushtokens");
    }

    private static JSONObject answer(int error, String msg) {
        JSONObject o = new JSONObject();
        o.put("error", error);
        o.put("msg", msg);
        return o;
    }
}
