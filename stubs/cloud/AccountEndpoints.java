/*
 * Stand-in for the maker's cloud (not the real service): the account endpoints that the account SDK
 * stand-in (cn.com.broadlink.account.AccountImpl) calls. Accounts are a phone number or an email
 * with a password; a verification code that is "sent" is printed to the log and kept in state;
 * a login hands out a session that the calls of a signed-in user carry in the userid and
 * loginsession headers. Error codes are the ones the app's screens test: -1006 wrong password,
 * -1008 no such account, -1009 session not valid (login expired).
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.Map;

public final class AccountEndpoints {

    public static final int ERR_WRONG_PASSWORD = -1006;
    public static final int ERR_NO_ACCOUNT = -1008;
    public static final int ERR_SESSION = -1009;
    public static final int ERR_ACCOUNT_EXISTS = -1005;
    public static final int ERR_VCODE = -1013;
    public static final int ERR_PARAM = -1001;

    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountEndpoints() {
    }

    public static void register() {
        CloudServer.route("/account/vcode", AccountEndpoints::sendVCode);
        CloudServer.route("/account/register", AccountEndpoints::registerAccount);
        CloudServer.route("/account/login", AccountEndpoints::login);
        CloudServer.route("/account/fastlogin", AccountEndpoints::fastLogin);
        CloudServer.route("/account/oauth/login", AccountEndpoints::oauthLogin);
        CloudServer.route("/account/oauth/token", AccountEndpoints::oauthToken);
        CloudServer.route("/account/oauth/bindinfo", AccountEndpoints::bindInfo);
        CloudServer.route("/account/oauth/bind", AccountEndpoints::bind);
        CloudServer.route("/account/oauth/unbind", AccountEndpoints::unbind);
        CloudServer.route("/account/userinfo", AccountEndpoints::userInfo);
        CloudServer.route("/account/modify/info", AccountEndpoints::modifyInfo);
        CloudServer.route("/account/modify/icon", AccountEndpoints::modifyIcon);
        CloudServer.route("/account/icon/", AccountEndpoints::icon);
        CloudServer.route("/account/modify/account", AccountEndpoints::modifyAccount);
        CloudServer.route("/account/phoneandemail", AccountEndpoints::phoneAndEmail);
        CloudServer.route("/account/password/modify", AccountEndpoints::modifyPassword);
        CloudServer.route("/account/password/fastlogin", AccountEndpoints::fastLoginPassword);
        CloudServer.route("/account/password/check", AccountEndpoints::checkPassword);
        CloudServer.route("/account/password/retrieve", AccountEndpoints::retrievePassword);
        CloudServer.route("/account/destroy", AccountEndpoints::destroy);
        CloudServer.route("/account/destroy/unbind", AccountEndpoints::destroyUnbound);
    }

    /** The signed-in user of a request (headers userid and loginsession), or null. */
    public static JSONObject sessionUser(CloudServer.Request request) {
        String userid = request.header("userid");
        String session = request.header("loginsession");
        if (userid == null || session == null || !userid.equals(CloudState.<String>table("sessions").get(session))) {
            return null;
        }
        return users().get(userid);
    }

    /** The endpoint, answered only for a signed-in caller; else "login expired". */
    public static CloudServer.Endpoint signedIn(CloudServer.Endpoint endpoint) {
        return request -> sessionUser(request) == null ? result(ERR_SESSION, "login expired") : endpoint.handle(request);
    }

    /** The user with this phone number or email, or null. */
    public static JSONObject findAccount(String account) {
        if (account == null || account.isEmpty()) {
            return null;
        }
        for (JSONObject user : users().values()) {
            if (account.equals(user.getString("phone")) || account.equalsIgnoreCase(user.getString("email"))) {
                return user;
            }
        }
        return null;
    }

    public static JSONObject result(int error, String msg) {
        JSONObject o = new JSONObject();
        o.put("error", error);
        o.put("status", error);
        o.put("msg", msg);
        return o;
    }

    private static Map<String, JSONObject> users() {
        return CloudState.table("users");
    }

    private static Map<String, String> vcodes() {
        return CloudState.table("vcodes");
    }

    private static Object sendVCode(CloudServer.Request request) {
        JSONObject body = request.json();
        String type = body.getString("type");
        String account = body.getString("account");
        if (account == null || account.isEmpty()) {
            return result(ERR_PARAM, "account missing");
        }
        JSONObject user = findAccount(account);
        if ("register".equals(type) && user != null) {
            return result(ERR_ACCOUNT_EXISTS, "account already registered");
        }
        if (("retrieve".equals(type) || "fastloginpassword".equals(type) || "destroy".equals(type)) && user == null) {
            return result(ERR_NO_ACCOUNT, "no such account");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        vcodes().put(type + ":" + account, code);
        String countrycode = body.getString("countrycode");
        System.out.println("[cloud] verification code (" + type + ") for "
                + (countrycode == null ? "" : countrycode + " ") + account + ": " + code);
        return result(0, "code sent");
    }

    /** True once per code: a matching code is used up. */
    private static boolean takeVCode(String type, String account, String code) {
        String key = type + ":" + account;
        if (code == null || !code.equals(vcodes().get(key))) {
            return false;
        }
        vcodes().remove(key);
        return true;
    }

    private static Object registerAccount(CloudServer.Request request) {
        JSONObject body = request.json();
        String account = body.getString("account");
        String password = body.getString("password");
        if (account == null || account.isEmpty() || password == null || password.isEmpty()) {
            return result(ERR_PARAM, "account or password missing");
        }
        if (findAccount(account) != null) {
            return result(ERR_ACCOUNT_EXISTS, "account already registered");
        }
        if (!takeVCode("register", account, body.getString("code"))) {
            return result(ERR_VCODE, "verification code wrong or expired");
        }
        JSONObject user = newUser(body.getString("nickname"));
        bindAccount(user, account, body.getString("countrycode"));
        user.put("password", password);
        user.put("sex", body.getString("sex"));
        return loginAnswer(user);
    }

    private static JSONObject newUser(String nickname) {
        JSONObject user = new JSONObject();
        String userid = CloudState.nextId();
        user.put("userid", userid);
        user.put("nickname", nickname);
        user.put("binds", new JSONArray());
        users().put(userid, user);
        return user;
    }

    private static void bindAccount(JSONObject user, String account, String countrycode) {
        if (account.contains("@")) {
            user.put("email", account);
        } else {
            user.put("phone", account);
            user.put("countrycode", countrycode);
        }
    }

    private static Object login(CloudServer.Request request) {
        JSONObject body = request.json();
        JSONObject user = findAccount(body.getString("account"));
        if (user == null) {
            return result(ERR_NO_ACCOUNT, "no such account");
        }
        String password = user.getString("password");
        if (password == null || !password.equals(body.getString("password"))) {
            return result(ERR_WRONG_PASSWORD, "wrong password");
        }
        return loginAnswer(user);
    }

    private static Object fastLogin(CloudServer.Request request) {
        JSONObject body = request.json();
        String account = body.getString("account");
        if (!takeVCode("fastlogin", account, body.getString("code"))) {
            return result(ERR_VCODE, "verification code wrong or expired");
        }
        JSONObject user = findAccount(account);
        if (user == null) {
            user = newUser(account);
            bindAccount(user, account, body.getString("countrycode"));
        }
        return loginAnswer(user);
    }

    private static Object oauthLogin(CloudServer.Request request) {
        JSONObject body = request.json();
        String type = body.getString("thirdtype");
        String id = body.getString("thirdid");
        if ("ihc".equals(type)) {
            id = CloudState.<String>table("oauthtokens").get(body.getString("accesstoken"));
        }
        if (type == null || id == null || id.isEmpty()) {
            return result(ERR_PARAM, "third-party account missing");
        }
        JSONObject user = findBound(type, id);
        if (user == null) {
            user = newUser(body.getString("nickname"));
            user.put("icon", body.getString("icon"));
            user.getJSONArray("binds").add(bindInfo(type, id));
        }
        return loginAnswer(user);
    }

    private static JSONObject findBound(String type, String id) {
        for (JSONObject user : users().values()) {
            for (Object o : user.getJSONArray("binds")) {
                JSONObject b = (JSONObject) o;
                if (type.equals(b.getString("thirdtype")) && id.equals(b.getString("thirdid"))) {
                    return user;
                }
            }
        }
        return null;
    }

    private static JSONObject bindInfo(String type, String id) {
        JSONObject b = new JSONObject();
        b.put("thirdtype", type);
        b.put("thirdid", id);
        return b;
    }

    /** Grants a token for an authorization code, or a new one for a known refresh token. */
    private static Object oauthToken(CloudServer.Request request) {
        JSONObject body = request.json();
        Map<String, String> tokens = CloudState.table("oauthtokens");
        Map<String, String> refresh = CloudState.table("oauthrefresh");
        String owner = body.getString("code");
        if (body.containsKey("refresh_token")) {
            owner = refresh.remove(body.getString("refresh_token"));
        }
        if (owner == null || owner.isEmpty()) {
            return result(ERR_PARAM, "authorization not valid");
        }
        JSONObject answer = result(0, "ok");
        String access = Long.toHexString(RANDOM.nextLong());
        String refreshToken = Long.toHexString(RANDOM.nextLong());
        tokens.put(access, owner);
        refresh.put(refreshToken, owner);
        answer.put("accessToken", access);
        answer.put("refreshToken", refreshToken);
        return answer;
    }

    private static JSONObject loginAnswer(JSONObject user) {
        String session = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        CloudState.<String>table("sessions").put(session, user.getString("userid"));
        JSONObject answer = result(0, "ok");
        answer.put("userid", user.getString("userid"));
        answer.put("loginsession", session);
        answer.put("nickname", user.getString("nickname"));
        answer.put("iconpath", user.getString("icon"));
        answer.put("sex", user.getString("sex"));
        answer.put("birthday", user.getString("birthday"));
        answer.put("pwdflag", user.getString("password") == null ? 1 : 0);
        answer.put("countrycode", user.getString("countrycode"));
        answer.put("email", user.getString("email"));
        answer.put("phone", user.getString("phone"));
        return answer;
    }

    private static Object bindInfo(CloudServer.Request request) {
        JSONObject user = sessionUser(request);
        if (user == null) {
            return result(ERR_SESSION, "login expired");
        }
        JSONObject answer = result(0, "ok");
        answer.put("bindInfos", user.getJSONArray("binds"));
        return answer;
    }

    private static Object bind(CloudServer.Request request) {
        JSONObject user = sessionUser(request);
        if (user == null) {
            return result(ERR_SESSION, "login expired");
        }
        JSONObject body = request.json();
        String type = body.getString("thirdtype");
        String id = body.getString("thirdid");
        if (type == null || id == null) {
            return result(ERR_PARAM, "third-party account missing");
        }
        JSONObject owner = findBound(type, id);
        if (owner != null && owner != user) {
            return result(ERR_ACCOUNT_EXISTS, "bound to another account");
        }
        if (owner == null) {
            user.getJSONArray("binds").add(bindInfo(type, id));
        }
        return result(0, "ok");
    }

    private static Object unbind(CloudServer.Request request) {
        JSONObject user = sessionUser(request);
        if (user == null) {
            return result(ERR_SESSION, "login expired");
        }
        JSONObject body = request.json();
        JSONArray binds = user.getJSONArray("binds");
        for (int i = 0; i < binds.size(); i++) {
            JSONObject b = binds.getJSONObject(i);
            if (b.getString("thirdtype").equals(body.getString("thirdtype"))
                    && b.getString("thirdid").equals(body.getString("thirdid"))) {
                binds.remove(i);
                return result(0, "ok");
            }
        }
        return result(ERR_PARAM, "not bound");
    }

    private static Object userInfo(CloudServer.Request request) {
        if (sessionUser(request) == null) {
            return result(ERR_SESSION, "login expired");
        }
        JSONArray info = new JSONArray();
        JSONArray ids = request.json().getJSONArray("userids");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            JSONObject user = users().get(ids.getString(i));
            if (user != null) {
                JSONObject one = new JSONObject();
                one.put("userid", user.getString("userid"));
                one.put("nickname", user.getString("nickname"));
                one.put("icon", user.getString("icon"));
                info.add(one);
            }
        }
        JSONObject answer = result(0, "ok");
        answer.put("info", info);
        return answer;
    }

    private static Object modifyInfo(CloudServer.Request request) {
        JSONObject user = sessionUser(request);
        if (user == null) {
            return result(ERR_SESSION, "login expired");
        }
        JSONObject body = request.json();
        for (String key : new String[]{"nickname", "sex", "birthday"}) {
            if (body.containsKey(key)) {
                user.put(key, body.getString(key));
            }
        }
        return result(0, "ok");
    }

    private static Object modifyIcon(CloudServer.Request request) {
        JSONObject user = sessionUser(request);
        if (user == null) {
            return result(ERR_SESSION, "login expired");
        }
        if (request.body == null || request.body.length == 0) {
            return result(ERR_PARAM, "no picture");
        }
        String name = user.getString("userid") + "-" + CloudState.nextId() + ".jpg";
        CloudState.<byte[]>table("usericons").put(name, request.body);
        String icon = "http://127.0.0.1:" + System.getProperty("cloud.port") + "/account/icon/" + name;
        user.put("icon", icon);
        JSONObject answer = result(0, "ok");
        answer.put("icon", icon);
        return answer;
    }

    private static Object icon(CloudServer.Request request) {
        byte[] picture = CloudState.<byte[]>table("usericons").get(request.path.substring("/account/icon/".length()));
        return picture == null ? result(ERR_PARAM, "no such picture") : picture;
    }

    /** Binds a new phone or email: the code sent to it and the login password must match. */
    private static Object modifyAccount(CloudServer.Request request) {
        JSONObject user = sessionUser(request);
        if (user == null) {
            return result(ERR_SESSION, "login expired");
        }
        JSONObject body = request.json();
        String account = body.getString("account");
        if (account == null || account.isEmpty()) {
            return result(ERR_PARAM, "account missing");
        }
        JSONObject owner = findAccount(account);
        if (owner != null && owner != user) {
            return result(ERR_ACCOUNT_EXISTS, "account already registered");
        }
        if (user.getString("password") != null && !user.getString("password").equals(body.getString("password"))) {
            return result(ERR_WRONG_PASSWORD, "wrong password");
        }
        if (!takeVCode("modify", account, body.getString("code"))) {
            return result(ERR_VCODE, "verification code wrong or expired");
        }
        bindAccount(user, account, body.getString("countrycode"));
        return result(0, "ok");
    }

    private static Object phoneAndEmail(CloudServer.Request request) {
        JSONObject user = sessionUser(request);
        if (user == null) {
            return result(ERR_SESSION, "login expired");
        }
        JSONObject answer = result(0, "ok");
        answer.put("phone", user.getString("phone"));
        answer.put("email", user.getString("email"));
        return answer;
    }

    private static Object modifyPassword(CloudServer.Request request) {
        JSONObject user = sessionUser(request);
        if (user == null) {
            return result(ERR_SESSION, "login expired");
        }
        JSONObject body = request.json();
        if (user.getString("password") != null && !user.getString("password").equals(body.getString("oldpassword"))) {
            return result(ERR_WRONG_PASSWORD, "wrong password");
        }
        return setPassword(user, body.getString("newpassword"));
    }

    private static Object setPassword(JSONObject user, String password) {
        if (password == null || password.isEmpty()) {
            return result(ERR_PARAM, "password missing");
        }
        user.put("password", password);
        return result(0, "ok");
    }

    private static Object fastLoginPassword(CloudServer.Request request) {
        JSONObject user = sessionUser(request);
        if (user == null) {
            return result(ERR_SESSION, "login expired");
        }
        JSONObject body = request.json();
        String account = user.getString("phone") != null ? user.getString("phone") : user.getString("email");
        if (!takeVCode("fastloginpassword", account, body.getString("code"))) {
            return result(ERR_VCODE, "verification code wrong or expired");
        }
        return setPassword(user, body.getString("newpassword"));
    }

    private static Object checkPassword(CloudServer.Request request) {
        JSONObject user = sessionUser(request);
        if (user == null) {
            return result(ERR_SESSION, "login expired");
        }
        String password = user.getString("password");
        return password != null && password.equals(request.json().getString("password"))
                ? result(0, "ok") : result(ERR_WRONG_PASSWORD, "wrong password");
    }

    private static Object retrievePassword(CloudServer.Request request) {
        JSONObject body = request.json();
        String account = body.getString("account");
        JSONObject user = findAccount(account);
        if (user == null) {
            return result(ERR_NO_ACCOUNT, "no such account");
        }
        if (!takeVCode("retrieve", account, body.getString("code"))) {
            return result(ERR_VCODE, "verification code wrong or expired");
        }
        JSONObject set = (JSONObject) setPassword(user, body.getString("newpassword"));
        return set.getIntValue("error") != 0 ? set : loginAnswer(user);
    }

    private static Object destroy(CloudServer.Request request) {
        JSONObject user = sessionUser(request);
        if (user == null) {
            return result(ERR_SESSION, "login expired");
        }
        JSONObject body = request.json();
        String password = user.getString("password");
        if (password != null && !password.equals(body.getString("password"))) {
            return result(ERR_WRONG_PASSWORD, "wrong password");
        }
        String account = user.getString("phone") != null ? user.getString("phone") : user.getString("email");
        if (!takeVCode("destroy", account, body.getString("code"))) {
            return result(ERR_VCODE, "verification code wrong or expired");
        }
        return remove(user);
    }

    private static Object destroyUnbound(CloudServer.Request request) {
        JSONObject user = sessionUser(request);
        if (user == null) {
            return result(ERR_SESSION, "login expired");
        }
        if (user.getString("phone") != null || user.getString("email") != null) {
            return result(ERR_PARAM, "account has a phone or email bound");
        }
        return remove(user);
    }

    private static Object remove(JSONObject user) {
        String userid = user.getString("userid");
        users().remove(userid);
        CloudState.<String>table("sessions").values().removeIf(userid::equals);
        return result(0, "ok");
    }
}
