/*
 * Stand-in for the maker's cloud (not the real service): the family endpoints of the authorization
 * centre, which FamilyEndpoints does not answer. An authority is a service (bizcode, authname)
 * that a family's devices may be granted; the grants are kept per family as did -> bizcodes.
 * The caller's session (userid and loginsession headers) and membership of the family in the
 * familyid header are checked; the body comes AES-encrypted with the key that
 * family_request_timestamp handed out with the timestamp in the header (FamilyEndpoints).
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class FamilyAppEndpoints {

    /** The authorities the cloud defines: bizcode and name. */
    private static final String[][] AUTHORITIES = {
            {"voice_alexa", "Amazon Alexa"}, {"voice_google", "Google Assistant"}, {"ifttt", "IFTTT"}};

    private FamilyAppEndpoints() {
    }

    public static void register() {
        route("auth_list", (family, body) -> authorities(null));
        route("get_authorized_dev_list", (family, body) -> answer(familyDids(family)));
        route("get_dev_auth_list", (family, body) -> {
            JSONArray held = grants(family).get(body.getString("did"));
            return authorities(held == null ? new JSONArray() : held);
        });
        route("get_dev_list_by_auth", (family, body) -> answer(didsHolding(family, body.getString("bizcode"))));
        route("update_dev_list_by_auth", FamilyAppEndpoints::updateDevListByAuth);
        route("update_dev_auth_list", FamilyAppEndpoints::updateDevAuthList);
    }

    private static void route(String name, FamilyRequests.Handler handler) {
        CloudServer.route("/family/" + name, request -> FamilyRequests.memberCall(request, handler));
    }

    /** The grants of a family: did -> bizcodes. */
    private static Map<String, JSONArray> grants(JSONObject family) {
        JSONObject grants = family.getJSONObject("authgrants");
        if (grants == null) {
            grants = new JSONObject();
            family.put("authgrants", grants);
        }
        @SuppressWarnings("unchecked")
        Map<String, JSONArray> map = (Map<String, JSONArray>) (Map<?, ?>) grants;
        return map;
    }

    /** The dids of the family's devices, which are the ones that can be granted an authority. */
    private static JSONArray familyDids(JSONObject family) {
        JSONArray dids = new JSONArray();
        for (Object o : family.getJSONArray("devinfo")) {
            dids.add(((JSONObject) o).getString("did"));
        }
        return dids;
    }

    private static JSONArray didsHolding(JSONObject family, String bizcode) {
        JSONArray dids = new JSONArray();
        for (Map.Entry<String, JSONArray> grant : grants(family).entrySet()) {
            if (grant.getValue().contains(bizcode)) {
                dids.add(grant.getKey());
            }
        }
        return dids;
    }

    /** Every authority, or only those whose bizcode is in the given list. */
    private static JSONObject authorities(JSONArray only) {
        JSONArray list = new JSONArray();
        for (String[] authority : AUTHORITIES) {
            if (only == null || only.contains(authority[0])) {
                JSONObject one = new JSONObject();
                one.put("bizcode", authority[0]);
                one.put("authname", authority[1]);
                list.add(one);
            }
        }
        return answer(list);
    }

    private static boolean isAuthority(String bizcode) {
        for (String[] authority : AUTHORITIES) {
            if (authority[0].equals(bizcode)) {
                return true;
            }
        }
        return false;
    }

    /** Grants one authority to exactly the listed devices of the family. */
    private static Object updateDevListByAuth(JSONObject family, JSONObject body) {
        String bizcode = body.getString("bizcode");
        JSONArray didlist = body.getJSONArray("didlist");
        if (!isAuthority(bizcode) || didlist == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such authority");
        }
        JSONArray familyDids = familyDids(family);
        for (Object did : didlist) {
            if (!familyDids.contains(did)) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "device not in family: " + did);
            }
        }
        Map<String, JSONArray> grants = grants(family);
        for (Object did : familyDids) {
            JSONArray held = grants.computeIfAbsent((String) did, k -> new JSONArray());
            held.remove(bizcode);
            if (didlist.contains(did)) {
                held.add(bizcode);
            }
        }
        return AccountEndpoints.result(0, "ok");
    }

    /** Sets the whole list of authorities one device of the family holds. */
    private static Object updateDevAuthList(JSONObject family, JSONObject body) {
        String did = body.getString("did");
        JSONArray bizcodes = body.getJSONArray("bizcodelist");
        if (!familyDids(family).contains(did) || bizcodes == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "device not in family: " + did);
        }
        Set<String> held = new LinkedHashSet<>();
        for (Object bizcode : bizcodes) {
            if (!isAuthority((String) bizcode)) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such authority: " + bizcode);
            }
            held.add((String) bizcode);
        }
        grants(family).put(did, new JSONArray(new java.util.ArrayList<Object>(held)));
        return AccountEndpoints.result(0, "ok");
    }

    private static JSONObject answer(JSONArray result) {
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("result", result);
        return answer;
    }
}
