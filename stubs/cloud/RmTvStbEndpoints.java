/*
 * Stand-in for the maker's cloud (not the real service): the TV and set-top box side of the IR
 * code library. seed() puts TV brands (device type 1) and set-top box brands (type 2) with their
 * remotes into the library tables of RmAcEndpoints ("ir_brands", "ir_remotes"), so the shared
 * brand list, code tree and code-by-id paths answer them too; a remote's functionList holds a
 * code (base64) per key, code(irid, function) in hex. A brand may carry a "matchtree": the
 * candidates of one key, each with the code it sends and the remote it stands for.
 * The areas (provinces and their cities), the TV operators (providers) of a city and their
 * channel lines are a small fixed table; channel numbers users correct (/update_channel) are kept
 * in the table "stb_channel_numbers" and answered from then on. Feedback goes to the table
 * "feedback"; remotes users backed up are the table "ir_user_brands" (addUserBrand()).
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class RmTvStbEndpoints {

    /** Device types of the library (the brand table's BRAND_TV and BRAND_STB). */
    public static final int DEVTYPE_TV = 1;
    public static final int DEVTYPE_STB = 2;

    /** The keys of a TV or set-top box remote. */
    public static final String[] FUNCTIONS = {"power", "mute", "tv_av", "menu", "home", "exit", "back", "ok", "up",
            "down", "left", "right", "volume_up", "volume_down", "channel_up", "channel_down", "0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "play", "pause", "stop", "previous", "next", "fast_forward", "fast_backward"};

    /** Country 1, its provinces {id, name} and their cities {id, province id, name}. */
    private static final Object[][] PROVINCES = {{110000L, "Beijing"}, {310000L, "Shanghai"}};
    private static final Object[][] CITIES = {{110100L, 110000L, "Beijing"}, {310100L, 310000L, "Shanghai"}};

    /** Providers {id, city id, name}. */
    private static final Object[][] PROVIDERS = {{501L, 110100L, "Capital Cable"}, {502L, 110100L, "Star IPTV"},
            {503L, 310100L, "Harbour Cable"}};

    /** Channels {channel id, name, famous} and the number each provider gives them. */
    private static final Object[][] CHANNELS = {{1, "News One", 1}, {2, "Sports Live", 1}, {3, "Movie House", 0},
            {4, "Kids Land", 0}, {5, "Music Box", 0}};

    private RmTvStbEndpoints() {
    }

    public static void register() {
        CloudServer.route("/irda/cloud_provinces_list", AccountEndpoints.signedIn(RmTvStbEndpoints::areaList));
        CloudServer.route("/irda/cloud_area_by_id", AccountEndpoints.signedIn(RmTvStbEndpoints::areaById));
        CloudServer.route("/irda/cloud_providers_list", AccountEndpoints.signedIn(RmTvStbEndpoints::providerList));
        CloudServer.route("/irda/cloud_provider_by_id", AccountEndpoints.signedIn(RmTvStbEndpoints::providerById));
        CloudServer.route("/irda/cloud_channel_list_by_id", AccountEndpoints.signedIn(RmTvStbEndpoints::channelList));
        CloudServer.route("/irda/cloud_user_brand_list", AccountEndpoints.signedIn(RmTvStbEndpoints::userBrandList));
        CloudServer.route("/update_channel", AccountEndpoints.signedIn(RmTvStbEndpoints::updateChannel));
        CloudServer.route("/feedback", RmTvStbEndpoints::feedback);
    }

    // ------------------------------------------------------------------ the library

    /** Puts the TV and set-top box brands and remotes into the library (RmAcEndpoints seeds it). */
    static void seed() {
        addBrand(101, "Vistar", DEVTYPE_TV, 1, null);
        addRemote(1011, 101, DEVTYPE_TV, "VT-1");
        addRemote(1012, 101, DEVTYPE_TV, "VT-2");
        addRemote(1013, 101, DEVTYPE_TV, "VT-3");
        // Novatel: three hot remotes, then a match tree on the power key between its 1022 and 1023
        addBrand(102, "Novatel", DEVTYPE_TV, 0, tree("power", 1022, 1023));
        addRemote(1021, 102, DEVTYPE_TV, "NT-A");
        addRemote(1022, 102, DEVTYPE_TV, "NT-B");
        addRemote(1023, 102, DEVTYPE_TV, "NT-C");
        addBrand(201, "Skybox", DEVTYPE_STB, 1, null);
        addRemote(2011, 201, DEVTYPE_STB, "SB-10");
        addRemote(2012, 201, DEVTYPE_STB, "SB-20");
    }

    private static void addBrand(long brandid, String name, int type, int famous, JSONObject matchtree) {
        JSONObject brand = new JSONObject();
        brand.put("brandid", brandid);
        brand.put("brand", name);
        brand.put("name", name);
        brand.put("type", type);
        brand.put("famousstatus", famous);
        if (matchtree != null) {
            brand.put("matchtree", matchtree);
        }
        CloudState.<JSONObject>table("ir_brands").put(String.valueOf(brandid), brand);
    }

    private static void addRemote(long irid, long brandid, int type, String model) {
        JSONObject remote = new JSONObject();
        remote.put("irid", irid);
        remote.put("brandid", brandid);
        remote.put("devtypeid", type);
        remote.put("model", model);
        JSONArray functions = new JSONArray();
        for (int i = 0; i < FUNCTIONS.length; i++) {
            JSONObject key = new JSONObject();
            key.put("function", FUNCTIONS[i]);
            key.put("name", FUNCTIONS[i]);
            key.put("index", i);
            key.put("code", Base64.getEncoder().encodeToString(codeBytes(irid, FUNCTIONS[i])));
            functions.add(key);
        }
        remote.put("functionList", functions);
        CloudState.<JSONObject>table("ir_remotes").put(String.valueOf(irid), remote);
    }

    private static JSONObject tree(String function, long... irids) {
        JSONArray list = new JSONArray();
        for (long irid : irids) {
            JSONObject node = new JSONObject();
            node.put("code", Base64.getEncoder().encodeToString(codeBytes(irid, function)));
            node.put("ircodeid", String.valueOf(irid));
            list.add(node);
        }
        JSONObject tree = new JSONObject();
        tree.put("key", function);
        tree.put("codeList", list);
        return tree;
    }

    /** The code (hex) a library remote sends for a key: 0x26, repeat 0, length, ir id, key, end. */
    public static String code(long irid, String function) {
        StringBuilder hex = new StringBuilder();
        for (byte b : codeBytes(irid, function)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] codeBytes(long irid, String function) {
        int key = 0;
        for (int i = 0; i < FUNCTIONS.length; i++) {
            if (FUNCTIONS[i].equals(function)) {
                key = i + 1;
            }
        }
        return new byte[] {0x26, 0x00, 0x04, 0x00, (byte) (irid >> 8), (byte) irid, (byte) key, 0x0d};
    }

    /** Adds a remote a user backed up (a UserBrandInfo of the user brand list). */
    public static synchronized void addUserBrand(JSONObject userBrand) {
        CloudState.<JSONObject>table("ir_user_brands").put(CloudState.nextId(), userBrand);
    }

    // ------------------------------------------------------------------ endpoints

    private static JSONObject ok() {
        return AccountEndpoints.result(0, "ok");
    }

    /** locateid 1 (the country): its provinces; a province: its cities. */
    private static Object areaList(CloudServer.Request request) {
        long locateid = request.json().getLongValue("locateid");
        JSONObject answer = ok();
        if (locateid == 1) {
            JSONArray list = new JSONArray();
            for (Object[] p : PROVINCES) {
                JSONObject o = new JSONObject();
                o.put("provinceid", p[0]);
                o.put("province", p[1]);
                list.add(o);
            }
            answer.put("provinceinfo", list);
            return answer;
        }
        JSONArray list = new JSONArray();
        for (Object[] c : CITIES) {
            if ((Long) c[1] == locateid) {
                JSONObject o = new JSONObject();
                o.put("cityid", c[0]);
                o.put("city", c[2]);
                list.add(o);
            }
        }
        if (list.isEmpty()) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such area");
        }
        answer.put("cityinfo", list);
        return answer;
    }

    /** The name of a province or city by its id. */
    private static Object areaById(CloudServer.Request request) {
        long locateid = request.json().getLongValue("locateid");
        String name = null;
        for (Object[] p : PROVINCES) {
            if ((Long) p[0] == locateid) {
                name = (String) p[1];
            }
        }
        for (Object[] c : CITIES) {
            if ((Long) c[0] == locateid) {
                name = (String) c[2];
            }
        }
        if (name == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such area");
        }
        JSONObject body = new JSONObject();
        body.put("locateid", locateid);
        body.put("name", name);
        JSONObject answer = ok();
        answer.put("respbody", body);
        return answer;
    }

    /** The providers of a city (locateid). */
    private static Object providerList(CloudServer.Request request) {
        long city = request.json().getLongValue("locateid");
        JSONArray list = new JSONArray();
        for (Object[] p : PROVIDERS) {
            if ((Long) p[1] == city) {
                JSONObject o = new JSONObject();
                o.put("providerid", p[0]);
                o.put("provider", p[2]);
                o.put("providername", p[2]);
                list.add(o);
            }
        }
        JSONObject answer = ok();
        answer.put("providerinfo", list);
        return answer;
    }

    private static Object providerById(CloudServer.Request request) {
        long id = request.json().getLongValue("providerid");
        for (Object[] p : PROVIDERS) {
            if ((Long) p[0] == id) {
                JSONObject data = new JSONObject();
                data.put("providerid", p[0]);
                data.put("provider", p[2]);
                JSONObject answer = ok();
                answer.put("data", data);
                return answer;
            }
        }
        return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such provider");
    }

    /**
     * The channel line of a provider (providerid; the first provider when absent): each channel's
     * number is its id plus ten times the provider's place, unless a user corrected it.
     */
    private static Object channelList(CloudServer.Request request) {
        long provider = request.json().getLongValue("providerid");
        int place = 0;
        for (int i = 0; i < PROVIDERS.length; i++) {
            if ((Long) PROVIDERS[i][0] == provider) {
                place = i;
            }
        }
        if (provider == 0) {
            provider = (Long) PROVIDERS[0][0];
        }
        Map<String, Object> corrected = CloudState.table("stb_channel_numbers");
        JSONArray list = new JSONArray();
        for (Object[] c : CHANNELS) {
            JSONObject o = new JSONObject();
            o.put("channelid", c[0]);
            o.put("name", c[1]);
            o.put("famousstatus", c[2]);
            Object number = corrected.get(provider + "/" + c[0]);
            o.put("serialnum", number != null ? number : (Integer) c[0] + 10 * place);
            list.add(o);
        }
        JSONObject body = new JSONObject();
        body.put("tvchannel", list);
        JSONObject answer = ok();
        answer.put("respbody", body);
        return answer;
    }

    /** Channel numbers a user corrected: data [{providerid, channelid, serialnum...}]. */
    private static Object updateChannel(CloudServer.Request request) {
        JSONArray data = request.json().getJSONArray("data");
        if (data == null || data.isEmpty()) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no channel");
        }
        for (int i = 0; i < data.size(); i++) {
            JSONObject channel = data.getJSONObject(i);
            CloudState.table("stb_channel_numbers").put(channel.getLongValue("providerid") + "/"
                    + channel.getIntValue("channelid"), Math.round(channel.getFloatValue("serialnum")));
        }
        return ok();
    }

    private static Object feedback(CloudServer.Request request) {
        JSONObject message = request.json();
        if (message.getString("info") == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no feedback");
        }
        CloudState.table("feedback").put(CloudState.nextId(), message);
        return ok();
    }

    /** Remotes users backed up: of the pids (their "type"), the brand and the user asked (all when absent). */
    private static Object userBrandList(CloudServer.Request request) {
        JSONObject query = request.json();
        JSONArray pids = query.getJSONArray("pids");
        String brand = query.getString("brand");
        String userid = query.getString("userid");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject info : CloudState.<JSONObject>table("ir_user_brands").values()) {
            if ((pids == null || pids.contains(info.getString("type")))
                    && (brand == null || brand.equals(info.getString("brand")))
                    && (userid == null || userid.equals(info.getString("userid")))) {
                list.add(info);
            }
        }
        JSONObject answer = ok();
        answer.put("ircodeList", list);
        return answer;
    }
}
