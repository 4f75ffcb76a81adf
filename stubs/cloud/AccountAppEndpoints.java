/*
 * Stand-in (not the real services) for the account screens' app-side calls, made through the app's
 * own HTTP classes rather than the account SDK: the WeChat sign-in exchange (auth code -> access
 * token -> user info), the Taobao authorize page (its "Allow" link leads to the app's callback
 * address with the Taobao account fields), and a family's list of third-party voice services
 * (Tmall Genie, Alexa) with the modules shared with each, and the check of other makers' devices
 * (cameras) before a family adds one: a device held by another family is refused. These never sign
 * in for real: tokens are made up here and only checked against what was handed out.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public final class AccountAppEndpoints {

    /** The third-party voice services, by tag: their names. */
    private static final String[][] SERVICES = {{"tmail", "Tmall Genie"}, {"alexa", "Alexa"}};

    private AccountAppEndpoints() {
    }

    public static void register() {
        CloudServer.route("/sns/oauth2/access_token", AccountAppEndpoints::wxAccessToken);
        CloudServer.route("/sns/userinfo", AccountAppEndpoints::wxUserInfo);
        CloudServer.route("/taobao/authorize", AccountAppEndpoints::taobaoAuthorize);
        CloudServer.route("/family/get_family_3rd_service_list", AccountAppEndpoints::thridServiceList);
        CloudServer.route("/thrid_dev_validity_check", AccountAppEndpoints::thridDevValidityCheck);
    }

    /** Other makers' devices in families: key "devtype:serial", value the family holding it. */
    public static Map<String, String> thridDevs() {
        return CloudState.table("thrid_devs");
    }

    /** Tokens handed out, to the openid they stand for. */
    private static Map<String, String> wxTokens() {
        return CloudState.table("wx_tokens");
    }

    /** Modules shared with a service: key "familyId:tag", value a JSONArray of module ids. */
    public static Map<String, JSONArray> serviceModules() {
        return CloudState.table("thrid_service_modules");
    }

    private static Object wxAccessToken(CloudServer.Request request) {
        String code = request.query.get("code");
        JSONObject answer = new JSONObject();
        if (code == null || code.isEmpty() || !"authorization_code".equals(request.query.get("grant_type"))) {
            answer.put("errcode", 40029);
            answer.put("errmsg", "invalid code");
            return answer;
        }
        // One WeChat user per auth code: the same code always stands for the same user.
        String openid = "wx" + Integer.toHexString(code.hashCode());
        String token = "wxtoken" + CloudState.nextId();
        wxTokens().put(token, openid);
        answer.put("access_token", token);
        answer.put("openid", openid);
        answer.put("expires_in", 7200);
        return answer;
    }

    private static Object wxUserInfo(CloudServer.Request request) {
        String token = request.query.get("access_token");
        String openid = request.query.get("openid");
        JSONObject answer = new JSONObject();
        if (token == null || openid == null || !openid.equals(wxTokens().get(token))) {
            answer.put("errcode", 40001);
            answer.put("errmsg", "invalid access_token");
            return answer;
        }
        answer.put("openid", openid);
        answer.put("nickname", "WeChat " + openid.substring(2));
        answer.put("headimgurl", "");
        return answer;
    }

    /** A page whose link leads to redirect_uri with a made-up Taobao account. */
    private static Object taobaoAuthorize(CloudServer.Request request) {
        String redirect = request.query.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            return "<html><body>redirect_uri missing</body></html>";
        }
        String uid = CloudState.nextId();
        String link = redirect + (redirect.contains("?") ? "&" : "?") + "open_uid=tb" + uid
                + "&access_token=tbtoken" + uid + "&taobao_user_nick=taobao" + uid;
        return "<html><body><a id=\"allow\" href=\"" + link + "\">Allow</a></body></html>";
    }

    /** Each device asked about: checkstatus 1 (can be added) unless another family holds it (0). */
    private static Object thridDevValidityCheck(CloudServer.Request request) {
        if (AccountEndpoints.sessionUser(request) == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "login expired");
        }
        String familyId = request.header("familyid");
        JSONArray checks = JSONArray.parseArray(request.text());
        JSONArray list = new JSONArray();
        for (int i = 0; checks != null && i < checks.size(); i++) {
            JSONObject check = checks.getJSONObject(i);
            String devtype = check.getString("devtype");
            String serial = check.getString("productserialid");
            String holder = thridDevs().get(devtype + ":" + serial);
            JSONObject info = new JSONObject();
            info.put("devtype", devtype);
            info.put("productserialid", serial);
            info.put("checkstatus", holder == null || holder.equals(familyId) ? 1 : 0);
            info.put("mac", mac(devtype + ":" + serial));
            list.add(info);
        }
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("productlist", list);
        return answer;
    }

    /** A made-up MAC address that stays the same for the same device. */
    private static String mac(String key) {
        int h = key.hashCode();
        return String.format("b4:43:0d:%02x:%02x:%02x", (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff);
    }

    /** The family's services: every service, with the modules the family shares with it. */
    private static Object thridServiceList(CloudServer.Request request) {
        String familyId = request.header("familyid");
        JSONArray list = new JSONArray();
        for (String[] service : SERVICES) {
            JSONObject info = new JSONObject();
            info.put("mtag", service[0]);
            info.put("name", service[1]);
            JSONArray modules = serviceModules().get(familyId + ":" + service[0]);
            info.put("modulelist", modules == null ? new JSONArray() : modules);
            list.add(info);
        }
        JSONObject data = new JSONObject();
        data.put("quotelist", list);
        JSONObject answer = new JSONObject();
        answer.put("status", 0);
        answer.put("msg", "ok");
        answer.put("data", data);
        return answer;
    }
}
