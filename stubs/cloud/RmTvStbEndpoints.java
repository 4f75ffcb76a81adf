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
 * A brand's models are its remotes (/irda/cloud_get_modle_list), each with one code file
 * (/irda/cloud_brand_class_list) served encrypted at /irda/code_json/<irid>.json. A brand's tree
 * may also list "nobyteircode": remotes its keys cannot tell apart, offered when the tree runs out.
 * The set-top box remotes of a provider are listed by /irda/cloud_stb_ir_code_url_list, with the
 * same code files.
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

    /** The keys of a fan remote the fan screen (module type 26) sends. */
    public static final String[] FAN_KEYS = {"power", "wind_speed_decrease", "wind_speed_increase", "swivel",
            "timer_60_min", "timer_120_min"};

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
        CloudServer.route("/upload_revise_irda", AccountEndpoints.signedIn(RmTvStbEndpoints::reviseIrda));
        CloudServer.route("/irda/cloud_get_modle_list", AccountEndpoints.signedIn(RmTvStbEndpoints::modelList));
        CloudServer.route("/irda/cloud_brand_class_list", AccountEndpoints.signedIn(RmTvStbEndpoints::modelCodeFiles));
        CloudServer.route("/irda/code_json/", AccountEndpoints.signedIn(RmTvStbEndpoints::codeJson));
        CloudServer.route("/irda/cloud_stb_ir_code_url_list", AccountEndpoints.signedIn(RmTvStbEndpoints::stbCodeFiles));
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
        // a name starting with a digit: the brand list puts it in its "#" group
        addBrand(103, "4K Vision", DEVTYPE_TV, 0, null);
        addRemote(1031, 103, DEVTYPE_TV, "4K-1");
        // Wavecrest: a tree on the power key, then on the mute key under its second candidate, and
        // two remotes the tree cannot tell apart (its "no-byte" codes)
        JSONObject wave = node("power", leaf(1101, "power", "1101"), leaf(1102, "power", null));
        wave.getJSONArray("codeList").getJSONObject(1).put("chirdren",
                node("mute", leaf(1102, "mute", "1102"), leaf(1103, "mute", "1103")));
        addBrand(110, "Wavecrest", DEVTYPE_TV, 0, wave);
        JSONObject nobyte = new JSONObject();
        nobyte.put("ircodeid", new JSONArray(java.util.Arrays.<Object>asList("1101", "1103")));
        CloudState.<JSONObject>table("ir_brands").get("110").put("nobyteircode", nobyte);
        addRemote(1101, 110, DEVTYPE_TV, "OR-1");
        addRemote(1102, 110, DEVTYPE_TV, "OR-2");
        addRemote(1103, 110, DEVTYPE_TV, "OR-3");
        // Zephyr: fans whose remotes carry the fan screen's keys (picked by model)
        addBrand(930, "Zephyr", RmCustomEndpoints.DEVTYPE_FAN, 0, null);
        addRemote(9301, 930, RmCustomEndpoints.DEVTYPE_FAN, "ZE-30", FAN_KEYS);
        addRemote(9302, 930, RmCustomEndpoints.DEVTYPE_FAN, "ZE-50", FAN_KEYS);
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
        addRemote(irid, brandid, type, model, FUNCTIONS);
    }

    private static void addRemote(long irid, long brandid, int type, String model, String[] keys) {
        JSONObject remote = new JSONObject();
        remote.put("irid", irid);
        remote.put("brandid", brandid);
        remote.put("devtypeid", type);
        remote.put("model", model);
        JSONArray functions = new JSONArray();
        for (int i = 0; i < keys.length; i++) {
            JSONObject key = new JSONObject();
            key.put("function", keys[i]);
            key.put("name", keys[i]);
            key.put("index", i);
            key.put("code", Base64.getEncoder().encodeToString(codeBytes(irid, keys[i])));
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

    /** A node of a match tree: the candidates of one key. */
    private static JSONObject node(String function, JSONObject... candidates) {
        JSONObject tree = new JSONObject();
        tree.put("key", function);
        tree.put("codeList", new JSONArray(java.util.Arrays.<Object>asList(candidates)));
        return tree;
    }

    /** A candidate: the code of a remote's key, and the remote it settles (none: its children decide). */
    private static JSONObject leaf(long irid, String function, String ircodeid) {
        JSONObject candidate = new JSONObject();
        candidate.put("code", Base64.getEncoder().encodeToString(codeBytes(irid, function)));
        candidate.put("ircodeid", ircodeid);
        return candidate;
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
        for (int i = 0; key == 0 && i < FAN_KEYS.length; i++) {
            if (FAN_KEYS[i].equals(function)) {
                key = 0x61 + i;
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

    /** The models of a brand (brandid) and device type (devtypeid): its remotes, one version each. */
    private static Object modelList(CloudServer.Request request) {
        JSONObject query = request.json();
        JSONArray list = new JSONArray();
        for (JSONObject remote : RmAcEndpoints.remotes().values()) {
            if (remote.getLongValue("brandid") == query.getLongValue("brandid")
                    && remote.getIntValue("devtypeid") == query.getIntValue("devtypeid")) {
                JSONObject model = new JSONObject();
                model.put("versionid", remote.getLongValue("irid"));
                model.put("devtypeid", remote.getIntValue("devtypeid"));
                model.put("brandid", remote.getLongValue("brandid"));
                model.put("version", remote.getString("model"));
                list.add(model);
            }
        }
        JSONObject body = new JSONObject();
        body.put("version", list);
        JSONObject answer = ok();
        answer.put("respbody", body);
        return answer;
    }

    /** The code file of a model (versionid), by url, name (irid.json) and random key. */
    private static Object modelCodeFiles(CloudServer.Request request) {
        JSONObject remote = RmAcEndpoints.remotes().get(request.json().getString("versionid"));
        if (remote == null || remote.get("functionList") == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such model");
        }
        JSONArray infos = new JSONArray();
        infos.add(codeFile(remote.getLongValue("irid")));
        JSONObject body = new JSONObject();
        body.put("downloadinfo", infos);
        JSONObject answer = ok();
        answer.put("respbody", body);
        return answer;
    }

    /**
     * The code files of the set-top box remotes a provider (providerid) of a city (locateid)
     * carries: those of the brand asked (brandid), else of every set-top box brand. A provider
     * that isn't in that city has none.
     */
    private static Object stbCodeFiles(CloudServer.Request request) {
        JSONObject query = request.json();
        long provider = query.getLongValue("providerid");
        long city = query.getLongValue("locateid");
        for (Object[] p : PROVIDERS) {
            if (provider != 0 && (Long) p[0] == provider && city != 0 && (Long) p[1] != city) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such provider in this city");
            }
        }
        Long brandid = query.getLong("brandid");
        JSONArray infos = new JSONArray();
        for (JSONObject remote : RmAcEndpoints.remotes().values()) {
            if (remote.getIntValue("devtypeid") == DEVTYPE_STB
                    && (brandid == null || brandid == remote.getLongValue("brandid"))) {
                infos.add(codeFile(remote.getLongValue("irid")));
            }
        }
        JSONObject body = new JSONObject();
        body.put("downloadinfo", infos);
        JSONObject answer = ok();
        answer.put("respbody", body);
        return answer;
    }

    /** Where a remote's code file is served, its name and its random key. */
    private static JSONObject codeFile(long irid) {
        JSONObject info = new JSONObject();
        info.put("name", irid + ".json");
        info.put("url", "http://127.0.0.1:" + System.getProperty("cloud.port") + "/irda/code_json/" + irid + ".json");
        info.put("randkey", randkey(irid));
        return info;
    }

        private static String randkey(long irid) {
        return Long.toHexString(irid * 2654435761L & 0xffffffffL);
    }

    /**
     * /irda/code_json/<irid>.json: a remote's keys ({"functionList": [...]}) encrypted (AES CBC,
     * PKCS5, zero IV) with the MD5 of the app's prefix and the file's random key.
     */
    private static Object codeJson(CloudServer.Request request) throws Exception {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        JSONObject remote = RmAcEndpoints.remotes().get(name.replace(".json", ""));
        if (remote == null || remote.get("functionList") == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such file");
        }
        JSONObject file = new JSONObject();
        file.put("functionList", remote.get("functionList"));
        return RmAcEndpoints.encrypt("aas45^#*" + randkey(remote.getLongValue("irid")),
                file.toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Keys a user learned again for a library remote: data [{ircodeid, function, code (signed
     * bytes)}], kept as hex under "ircodeid/function" in the "ir_revisions" table.
     */
    private static Object reviseIrda(CloudServer.Request request) {
        JSONArray data = request.json().getJSONArray("data");
        if (data == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no data");
        }
        Map<String, Object> revisions = CloudState.table("ir_revisions");
        for (int i = 0; i < data.size(); i++) {
            JSONObject key = data.getJSONObject(i);
            StringBuilder hex = new StringBuilder();
            for (Object b : key.getJSONArray("code")) {
                hex.append(String.format("%02x", ((Number) b).intValue() & 0xff));
            }
            revisions.put(key.getLongValue("ircodeid") + "/" + key.getString("function"), hex.toString());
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
