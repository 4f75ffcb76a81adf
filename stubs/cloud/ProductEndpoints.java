/*
 * Stand-in for the maker's cloud (not the real service): the product catalogue
 * the add-device screens read.
 * - /appmanage/product_category_list {protocols}: the categories holding products that speak one
 *   of the protocols (every category when none are sent);
 * - /appmanage/product_brand_list {categoryid, protocols} and /appmanage/product_list {categoryid,
 *   brandname, protocols}: the brands and products of a category;
 * - /appmanage/product_dir_list {categoryid}: the sub-categories of a directory (categoryid, name,
 *   link of its icon, rank); "00000006" holds the remote templates and one category of panels;
 * - /appmanage/product_info {pid}, /appmanage/qr_product_info {qrcode} and
 *   /appmanage/batch_query_product_list {productversionlist}: a product's details with its profile;
 * - /appmanage/pid_by_sn: the product and device a serial number on a label belongs to (the body
 *   AES-encrypted with the key of its timestamp, as for the family endpoints);
 * - /appmanage/device_appliance_list: the appliances a device group can stand for.
 * The catalogue (table "products": pid to product) starts with the products below; their profiles
 * also go to the table "product_profiles" that the SDK stand-in reads with a product's script
 * (a profile another endpoint class has put there first is kept; the plug's is SpEndpoints'). Serial numbers are in the table
 * "serials" (serial to {pid, did}). addProduct and addSerial let tests and the launcher add more.
 */
package cloud;

import cn.com.broadlink.sdk.VirtualDevices;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProductEndpoints {

    public static final String PID_PLUG = "00000000000000000000000011270000";
    public static final String PID_SWITCH = "0000000000000000000000005a4e0000";
    public static final String PID_REMOTE = "0000000000000000000000002a270000";
    public static final String PID_HUB = "00000000000000000000000022270000";
    public static final String PID_DOOR_SENSOR = "0000000000000000000000002e4e0000";
    public static final String PID_MOTION_SENSOR = "0000000000000000000000002f4e0000";
    public static final String PID_IR_TV = "000000000000000000000000a1270000";
    public static final String PID_IR_STB = "000000000000000000000000a2270000";
    public static final String PID_IR_AC = "000000000000000000000000a4270000";
    public static final String PID_AIR_SENSOR = "00000000000000000000000014270000";
    public static final String PID_TWO_GANG_SWITCH = "0000000000000000000000005b4e0000";
    public static final String PID_CAMERA = "0000000000000000000000008d270000";
    /** The maker's own camera: added by the maker's Wi-Fi setup, its serial read from it by passthrough. */
    public static final String PID_HOME_CAMERA = "00000000000000000000000021270000";

    /** The protocol of the appliances an RM adds with codes from the cloud (TV, set-top box, AC). */
    public static final String PROTOCOL_IR = "16";

    /** The serial on the label of the one motion sensor the catalogue starts with. */
    public static final String SERIAL_MOTION_SENSOR = "pir1-0001";

    /** Categories by id, in the order shown. */
    private static final Map<String, String> CATEGORIES = new LinkedHashMap<>();

    static {
        CATEGORIES.put("1", "Plugs and switches");
        CATEGORIES.put("2", "Remotes");
        CATEGORIES.put("3", "Security");
        CATEGORIES.put("4", "Music");
        CATEGORIES.put("5", "Sensors");
        CATEGORIES.put("6", "Cameras");
        CATEGORIES.put("7", "Virtual devices");
    }

    /** Directories by parent id: each child as {categoryid, name}, ranked in this order. */
    private static final Map<String, String[][]> DIRS = new LinkedHashMap<>();

    static {
        DIRS.put("00000006", new String[][] {
                {"97dccb9f19a332f2f2952d33770cbad8", "TV"},
                {"ddf2c7079ed9960f46708461ad844ae7", "Air conditioner"},
                {"db89d9b0e6b3ef1423355d989a925d25", "Set-top box"},
                {"9d3b9a8f92d807200e441265f3f3a8ce", "Fan"},
                {"09e6e2941912d9325f3acfa5cdb8bbaa", "Lamp"},
                {"4d5642da984db91cc30cf2ae305e9e90", "Custom"},
                {"1", "Plugs and switches"}});
    }

    private ProductEndpoints() {
    }

    public static void register() {
        CloudServer.route("/appmanage/product_category_list", request -> {
            List<String> protocols = protocols(request.json());
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> category : CATEGORIES.entrySet()) {
                if (!select(category.getKey(), null, protocols).isEmpty()) {
                    JSONObject o = new JSONObject(true);
                    o.put("categoryid", category.getKey());
                    o.put("name", category.getValue());
                    list.add(o);
                }
            }
            JSONObject answer = AccountEndpoints.result(0, "ok");
            answer.put("categorylist", list);
            return answer;
        });
        CloudServer.route("/appmanage/product_dir_list", request -> {
            String[][] dirs = DIRS.get(request.json().getString("categoryid"));
            if (dirs == null) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such directory");
            }
            JSONArray list = new JSONArray();
            for (int i = 0; i < dirs.length; i++) {
                JSONObject o = new JSONObject(true);
                o.put("categoryid", dirs[i][0]);
                o.put("name", dirs[i][1]);
                o.put("link", "/product/dir/" + dirs[i][0] + ".png");
                o.put("rank", i + 1);
                list.add(o);
            }
            JSONObject answer = AccountEndpoints.result(0, "ok");
            answer.put("categorylist", list);
            return answer;
        });
        CloudServer.route("/appmanage/product_brand_list", request -> {
            JSONObject body = request.json();
            Set<String> brands = new LinkedHashSet<>();
            for (JSONObject product : select(body.getString("categoryid"), null, protocols(body))) {
                brands.add(product.getString("brandname"));
            }
            JSONObject answer = AccountEndpoints.result(0, "ok");
            answer.put("brandnamelist", new JSONArray(new ArrayList<Object>(brands)));
            return answer;
        });
        CloudServer.route("/appmanage/product_list", request -> {
            JSONObject body = request.json();
            JSONArray list = new JSONArray();
            for (JSONObject product : select(body.getString("categoryid"), body.getString("brandname"), protocols(body))) {
                JSONObject o = new JSONObject(true);
                for (String key : new String[] {"pid", "name", "brandname", "model"}) {
                    o.put(key, product.get(key));
                }
                list.add(o);
            }
            JSONObject answer = AccountEndpoints.result(0, "ok");
            answer.put("productlist", list);
            return answer;
        });
        CloudServer.route("/appmanage/product_info", request -> {
            JSONObject product = products().get(request.json().getString("pid"));
            return product == null ? AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such product") : info(product);
        });
        CloudServer.route("/appmanage/qr_product_info", request -> {
            String qrcode = request.json().getString("qrcode");
            for (JSONObject product : products().values()) {
                if (qrcode != null && qrcode.equals(product.getString("qrcode"))) {
                    return info(product);
                }
            }
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no product has this code");
        });
        CloudServer.route("/appmanage/batch_query_product_list", request -> {
            JSONArray wanted = request.json().getJSONArray("productversionlist");
            JSONArray list = new JSONArray();
            if (wanted != null) {
                for (int i = 0; i < wanted.size(); i++) {
                    JSONObject one = wanted.getJSONObject(i);
                    JSONObject product = products().get(one.getString("pid"));
                    // Only products newer than the version the app keeps.
                    if (product != null && !product.getString("productversion").equals(one.getString("productversion"))) {
                        list.add(productinfo(product));
                    }
                }
            }
            JSONObject answer = AccountEndpoints.result(0, "ok");
            answer.put("allproductinfo", list);
            return answer;
        });
        CloudServer.route("/appmanage/pid_by_sn", request -> {
            JSONObject body;
            try {
                body = JSON.parseObject(FamilyRequests.bodyText(request));
            } catch (Exception e) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "the body could not be read");
            }
            String sn = body == null ? null : body.getString("sn");
            JSONObject serial = sn == null ? null : serials().get(sn.toLowerCase());
            if (serial == null) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no device has this serial number");
            }
            JSONObject answer = AccountEndpoints.result(0, "ok");
            answer.put("productinfo", serial);
            return answer;
        });
        CloudServer.route("/appmanage/device_appliance_list", request -> {
            JSONArray list = new JSONArray();
            list.add(appliance("lamp", "Lamp"));
            list.add(appliance("fan", "Fan"));
            list.add(appliance("heater", "Heater"));
            list.add(appliance("tv", "TV"));
            list.add(appliance("purifier", "Air purifier"));
            JSONObject answer = AccountEndpoints.result(0, "ok");
            answer.put("loadlist", list);
            return answer;
        });
        seed();
    }

    /**
     * Puts a product in the catalogue (its profile too, for the SDK stand-in) and returns it;
     * model doubles as its QR code "PRODUCT-" + model.
     */
    public static JSONObject addProduct(String categoryId, String pid, String name, String brand, String model,
            String profile) {
        return addProduct(categoryId, pid, name, brand, model, profile, true);
    }

    private static JSONObject addProduct(String categoryId, String pid, String name, String brand, String model,
            String profile, boolean withScript) {
        synchronized (CloudState.class) {
            return putProduct(categoryId, pid, name, brand, model, profile, withScript);
        }
    }

    private static JSONObject putProduct(String categoryId, String pid, String name, String brand, String model,
            String profile, boolean withScript) {
        JSONObject product = new JSONObject(true);
        product.put("pid", pid);
        product.put("categoryid", categoryId);
        product.put("name", name);
        product.put("brandname", brand);
        product.put("model", model);
        product.put("shortcuticon", "/product/icon/" + pid + ".png");
        product.put("configpic", "/product/config/" + pid + ".png");
        product.put("configtext", "Power on the " + name + " and hold its button until the light blinks fast.");
        product.put("resetpic", "/product/reset/" + pid + ".png");
        product.put("resettext", "Hold the button of the " + name + " for 6 seconds to reset it.");
        product.put("qrcode", "PRODUCT-" + model);
        product.put("productversion", "1");
        product.put("profile", profile);
        CloudState.<JSONObject>table("products").put(pid, product);
        Map<String, String> profiles = CloudState.table("product_profiles");
        if (withScript && !profiles.containsKey(pid)) {
            profiles.put(pid, profile);
        }
        return product;
    }

    /** Tells the cloud which product and device a serial number belongs to. */
    public static void addSerial(String sn, String pid, String did) {
        JSONObject serial = new JSONObject(true);
        serial.put("pid", pid);
        serial.put("did", did);
        synchronized (CloudState.class) {
            CloudState.<JSONObject>table("serials").put(sn.toLowerCase(), serial);
        }
    }

    /** Fills the catalogue with the products it starts with (after a reset too). */
    public static void seed() {
        // The plug's script profile is SpEndpoints'.
        addProduct("1", PID_PLUG, "Smart plug", "Home", "SP2", profile("1.1.1", 0, 0, 0, null, new String[] {"pwr"}), false);
        // Configured through its own Wi-Fi; its one switch stands for an appliance.
        JSONObject switchProfile = JSON.parseObject(profile("2.1.10", 32, 0, 0, null, new String[] {"pwr"}));
        switchProfile.put("apprefix", "Switch-Prov");
        JSONObject group = new JSONObject(true);
        group.put("name", "Switch");
        group.put("params", new JSONArray(java.util.Collections.<Object>singletonList("pwr")));
        switchProfile.put("groups", new JSONArray(java.util.Collections.<Object>singletonList(group)));
        addProduct("1", PID_SWITCH, "Wall switch", "Home", "SW1", switchProfile.toJSONString());
        addProduct("2", PID_REMOTE, "Universal remote", "Home", "RM Pro", profile("2.1.2", 0, 0, 0, PROTOCOL_IR, new String[] {"irda", "rf"}));
        addProduct("2", PID_IR_TV, "TV", "Home", "IR-TV", profile("2." + PROTOCOL_IR + ".53", 0, 1, 0, null, new String[] {"irda"}));
        addProduct("2", PID_IR_STB, "Set-top box", "Home", "IR-STB", profile("2." + PROTOCOL_IR + ".52", 0, 1, 0, null, new String[] {"irda"}));
        addProduct("2", PID_IR_AC, "Air conditioner", "Home", "IR-AC", profile("2." + PROTOCOL_IR + ".40", 0, 1, 0, null, new String[] {"irda"}));
        // RM appliances that ConfigHelper routes by their category; each pid holds the module type it becomes.
        addProduct("2", "00000000000000000000000014000000", "Custom remote", "Home", "IR-CUSTOM", profile("2." + PROTOCOL_IR + ".304", 0, 1, 0, null, new String[] {"irda"}), false);
        addProduct("2", "00000000000000000000000041510000", "Fan", "Home", "IR-FAN", profile("2." + PROTOCOL_IR + ".20801", 0, 1, 0, null, new String[] {"irda"}), false);
        addProduct("2", "00000000000000000000000013000000", "Lamp", "Home", "RF-LAMP", profile("2." + PROTOCOL_IR + ".20815", 0, 1, 0, null, new String[] {"irda"}), false);
        addProduct("2", "00000000000000000000000012000000", "Curtain", "Home", "RF-CURTAIN", profile("2." + PROTOCOL_IR + ".20808", 0, 1, 0, null, new String[] {"irda"}), false);
        addProduct("2", "0000000000000000000000005fea0000", "TC1 switch", "Home", "TC1", profile("2." + PROTOCOL_IR + ".15", 0, 1, 0, null, new String[] {"pwr"}), false);
        addProduct("2", "00000000000000000000000060ea0000", "TC2 switch", "Home", "TC2", profile("2." + PROTOCOL_IR + ".16", 0, 1, 0, null, new String[] {"pwr"}), false);
        addProduct("3", PID_HUB, "Security hub", "Home", "S1", profile("2.1.9", 0, 0, 0, "15", new String[] {"alarm"}));
        addProduct("3", PID_DOOR_SENSOR, "Door sensor", "Home", "DS1", profile("2.15.101", 0, 1, 1, null, new String[] {"status"}));
        addProduct("3", PID_MOTION_SENSOR, "Motion sensor", "Home", "PIR1", profile("2.15.102", 8, 1, 0, null, new String[] {"status"}));
        addSerial(SERIAL_MOTION_SENSOR, PID_MOTION_SENSOR, "000000000000000000000000c0a80001");
        // Products whose own screens the app opens: air sensor, two groups, cameras, virtual devices, linkage hub.
        addProduct("5", PID_AIR_SENSOR, "Air sensor", "Home", "A1", profile("2.1.4", 0, 0, 0, null, new String[] {"refresh"}));
        JSONObject twoGang = JSON.parseObject(profile("2.1.11", 0, 0, 0, null, new String[] {"pwr1", "pwr2"}));
        JSONArray gangs = new JSONArray();
        for (String[] gang : new String[][] {{"Left", "pwr1"}, {"Right", "pwr2"}}) {
            JSONObject one = new JSONObject(true);
            one.put("name", gang[0]);
            one.put("params", new JSONArray(java.util.Collections.<Object>singletonList(gang[1])));
            gangs.add(one);
        }
        twoGang.put("groups", gangs);
        addProduct("1", PID_TWO_GANG_SWITCH, "Two-gang switch", "Home", "SW2", twoGang.toJSONString());
        addProduct("6", PID_CAMERA, "Camera", "Home", "C6", profile("2.1.5", 0, 0, 0, null, new String[] {"video"}));
        CameraEndpoints.addCamera(CameraEndpoints.SERIAL_CAMERA, CameraEndpoints.VERIFY_CODE_CAMERA, "Camera", false, false);
        addProduct("6", PID_HOME_CAMERA, "Home camera", "Home", "HC1", profile("2.1.6", 0, 0, 0, null, new String[] {"video"}));
        addProduct("7", VirtualDevices.WEATHER_PID, "Weather", "Home", "Weather", profile("2.8.601", 0, 0, 0, null, new String[] {"city", "outsidetemp"}));
        addProduct("7", VirtualDevices.TTS_PID, "Text to speech", "Home", "TTS", profile("2.8.602", 0, 0, 0, null, new String[] {"tts_library"}));
        addProduct("7", VirtualDevices.HUMAN_PID, "Human sensor", "Home", "Human", profile("2.8.603", 0, 0, 0, null, VirtualDevices.READINGS.toArray(new String[0])));
        addProduct("3", LinkageEndpoints.LINKAGE_HUB_PID, "Linkage hub", "Home", "LH1", LinkageEndpoints.PROFILE);
    }

    private static String profile(String srv, int wificonfigtype, int issubdev, int scan2add, String protocol, String[] intfs) {
        JSONObject profile = new JSONObject(true);
        profile.put("srvs", new JSONArray(java.util.Collections.<Object>singletonList(srv)));
        JSONObject intfMap = new JSONObject(true);
        for (String name : intfs) {
            JSONObject value = new JSONObject(true);
            value.put("idx", 1);
            value.put("ifttt", 1);
            value.put("act", 3);
            value.put("in", new JSONArray(java.util.Arrays.<Object>asList(0, 1)));
            intfMap.put(name, new JSONArray(java.util.Collections.<Object>singletonList(value)));
        }
        JSONObject suid = new JSONObject(true);
        suid.put("suid", "");
        suid.put("intfs", intfMap);
        profile.put("suids", new JSONArray(java.util.Collections.<Object>singletonList(suid)));
        profile.put("protocol", protocol == null ? new JSONArray() : new JSONArray(java.util.Collections.<Object>singletonList(protocol)));
        profile.put("issubdev", issubdev);
        profile.put("wificonfigtype", wificonfigtype);
        profile.put("scan2add", scan2add);
        return profile.toJSONString();
    }

    private static Map<String, JSONObject> products() {
        Map<String, JSONObject> products = CloudState.table("products");
        if (products.isEmpty()) {
            seed();
        }
        return products;
    }

    private static Map<String, JSONObject> serials() {
        products();
        return CloudState.table("serials");
    }

    /** The protocols asked for; null when the body names none (every product then). */
    private static List<String> protocols(JSONObject body) {
        JSONArray list = body.getJSONArray("protocols");
        return list == null ? null : list.toJavaList(String.class);
    }

    /** The products of a category (and brand), speaking one of the protocols. */
    private static List<JSONObject> select(String categoryId, String brand, List<String> protocols) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject product : products().values()) {
            if (categoryId != null && !categoryId.equals(product.getString("categoryid"))) {
                continue;
            }
            if (brand != null && !brand.equals(product.getString("brandname"))) {
                continue;
            }
            if (protocols != null && !protocols.contains(protocolOf(product))) {
                continue;
            }
            out.add(product);
        }
        return out;
    }

    /** The protocol a product speaks: the middle of its first service ("2.15.101" speaks "15"). */
    private static String protocolOf(JSONObject product) {
        JSONArray srvs = JSON.parseObject(product.getString("profile")).getJSONArray("srvs");
        String[] parts = srvs == null || srvs.isEmpty() ? new String[0] : srvs.getString(0).split("\\.");
        return parts.length > 1 ? parts[1] : null;
    }

    private static JSONObject info(JSONObject product) {
        JSONObject answer = AccountEndpoints.result(0, "ok");
        answer.put("productversion", product.getString("productversion"));
        answer.put("productinfo", productinfo(product));
        return answer;
    }

    private static JSONObject productinfo(JSONObject product) {
        JSONObject info = new JSONObject(true);
        for (Map.Entry<String, Object> e : product.entrySet()) {
            if (!e.getKey().equals("categoryid") && !e.getKey().equals("qrcode")) {
                info.put(e.getKey(), e.getValue());
            }
        }
        return info;
    }

    private static JSONObject appliance(String category, String name) {
        JSONObject o = new JSONObject(true);
        o.put("category", category);
        o.put("name", name);
        o.put("showIcon", "/appliance/" + category + ".png");
        o.put("itemIcon", "/appliance/" + category + "_item.png");
        return o;
    }
}
