/*
 * Stand-in for the maker's cloud (not the real service): what the endpoints that take the app's
 * family-scoped requests share. The app sends such a body as plain JSON or AES-encrypted (CBC, zero
 * IV, no padding: zero bytes fill the last block) with the key that family_request_timestamp handed
 * out with the timestamp in the request's header (FamilyEndpoints keeps it in table "familykeys");
 * the caller's session (userid and loginsession headers) and membership of the family in the
 * familyid header are checked before the request is answered.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class FamilyRequests {

    private FamilyRequests() {
    }

    /** Answers a request of a member of a family, from the family and the request's body. */
    interface Handler {
        Object handle(JSONObject family, JSONObject body) throws Exception;
    }

    /**
     * Answers with handler when the caller holds a session, is a member of the family in the familyid
     * header and the body is readable; else with the error.
     */
    static Object memberCall(CloudServer.Request request, Handler handler) throws Exception {
        JSONObject user = AccountEndpoints.sessionUser(request);
        if (user == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "login expired");
        }
        String familyid = request.header("familyid");
        JSONObject family = familyid == null ? null : CloudState.<JSONObject>table("families").get(familyid);
        if (family == null || !isMember(family, user.getString("userid"))) {
            return AccountEndpoints.result(FamilyEndpoints.ERR_NO_FAMILY, "family does not exist");
        }
        JSONObject body;
        try {
            body = readBody(request);
        } catch (Exception e) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "body not readable: " + e.getMessage());
        }
        return handler.handle(family, body);
    }

    static boolean isMember(JSONObject family, String userid) {
        for (Object o : family.getJSONArray("members")) {
            if (userid.equals(((JSONObject) o).getString("userid"))) {
                return true;
            }
        }
        return false;
    }

    /** The body: plain JSON, or JSON AES-encrypted (no padding) with the key of its timestamp; empty gives {}. */
    static JSONObject readBody(CloudServer.Request request) throws Exception {
        if (request.body == null || request.body.length == 0) {
            return new JSONObject();
        }
        JSONObject body = JSON.parseObject(bodyText(request));
        return body == null ? new JSONObject() : body;
    }

    /** The body's text: plain JSON, or JSON AES-encrypted (no padding) with the key of its timestamp. */
    static String bodyText(CloudServer.Request request) throws Exception {
        String text = request.text().trim();
        if (isJson(text)) {
            return text;
        }
        String hexKey = CloudState.<String>table("familykeys").get(request.header("timestamp"));
        if (hexKey == null) {
            throw new IllegalArgumentException("no key for this timestamp");
        }
        return decrypt(hexKey, request.body);
    }

    /** Whether the text is plain JSON (an encrypted body may begin with '{' by chance). */
    static boolean isJson(String text) {
        if (!text.startsWith("{") && !text.startsWith("[")) {
            return false;
        }
        try {
            JSON.parse(text);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The data decrypted with a key given in hex. */
    static String decrypt(String hexKey, byte[] data) throws Exception {
        byte[] key = new byte[hexKey.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
        }
        return decrypt(key, data);
    }

    /** The data as the app encrypts it (AES, no padding), decrypted, without the zero fill. */
    static String decrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        byte[] plain = cipher.doFinal(data);
        int end = plain.length;
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        return new String(plain, 0, end, StandardCharsets.UTF_8);
    }
}
