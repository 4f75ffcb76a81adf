/*
 * Stand-in for the maker's cloud (not the real service): the IR code library the remote (RM)
 * screens use — brands, remotes and their code files, the match tree of a brand, recognition of
 * a learned air-conditioner code — and a product's data service (/rtasquery/<pid>/dataservice/...):
 * the history of the values its devices reported.
 *
 * The library is a small in-memory catalogue (tables "ir_brands" and "ir_remotes", seeded on first
 * use). An air-conditioner remote's code file is the text the IR library stand-in reads
 * (power=, mode=, speed=, direct=, temp=). Recognition decodes a learned code of that library's
 * format and answers the code files whose remotes can send that state.
 * Code files named with their random key (".../irda/code_file/<irid>.txt?randkey=KEY") go out AES
 * encrypted (CBC, PKCS5, zero IV) with the MD5 of the app's key prefix and the file's key.
 * Reported values: table "device_status_samples", did to a list of samples
 * {"occurtime":"yyyy-MM-dd_HH:mm:ss", param: value...}; addStatusSample() adds one.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class RmAcEndpoints {

    /** Device type of air conditioners in the code library (the brand table's BRAND_AC). */
    public static final int DEVTYPE_AC = 3;

    /** The app's prefix of an air-conditioner code file key (its own placeholder). */
    private static final String AC_KEY_PREFIX = "AES_KEY_PREFIX_PLACEHOLDER";

    private static final String SAMPLE_TIME_FORMAT = "yyyy-MM-dd_HH:mm:ss";

    private static final SecureRandom RANDOM = new SecureRandom();

    private RmAcEndpoints() {
    }

    public static void register() {
        CloudServer.route("/irda/cloud_brand_list", AccountEndpoints.signedIn(RmAcEndpoints::brandList));
        CloudServer.route("/irda/cloud_ir_code_tree", AccountEndpoints.signedIn(RmAcEndpoints::codeTree));
        CloudServer.route("/irda/cloud_ir_code_url_list", AccountEndpoints.signedIn(RmAcEndpoints::codeUrlList));
        CloudServer.route("/irda/cloud_ir_code_by_id", AccountEndpoints.signedIn(RmAcEndpoints::codeById));
        CloudServer.route("/irda/cloud_ac_recognize_list", AccountEndpoints.signedIn(RmAcEndpoints::recognize));
        CloudServer.route("/irda/cloud_get_ac_ir_by_irid", AccountEndpoints.signedIn(RmAcEndpoints::acCodeByIrid));
        CloudServer.route("/irda/code_file/", AccountEndpoints.signedIn(RmAcEndpoints::codeFile));
        CloudServer.route("/rtasquery/", RmAcEndpoints::deviceStatus);
        addRmProfiles();
    }

    /** RM products with and without a temperature sensor, and their IR (and RF) interfaces. */
    private static final String[][] RM_PRODUCTS = {
            {"00000000000000000000000012270000", "irda,irdastudy,rmtimer,delrmtimer,rfscan,rfscanstudy,rfcancelstudy"},
            {"0000000000000000000000002a270000", "irda,irdastudy,rmtimer,delrmtimer,envtemp,rfscan,rfscanstudy,rfcancelstudy,lb_online1,tempsensor,humsensor"},
            {"0000000000000000000000009d270000", "irda,irdastudy,rmtimer,delrmtimer,rfscan,rfscanstudy,rfcancelstudy"},
            {"00000000000000000000000087270000", "irda,irdastudy,rmtimer,delrmtimer,envtemp,rfscan,rfscanstudy,rfcancelstudy"},
            {"00000000000000000000000083270000", "irda,irdastudy,rmtimer,delrmtimer,envtemp"},
    };

    /**
     * Puts the profiles of the RM products (category 2, 16 timers) into the table
     * "product_profiles" that /sdk/product_script answers from; again after CloudServer.reset().
     */
    public static synchronized void addRmProfiles() {
        for (String[] product : RM_PRODUCTS) {
            JSONObject profile = new JSONObject(true);
            JSONArray srvs = new JSONArray();
            srvs.add("1.1.2");
            profile.put("srvs", srvs);
            JSONObject limits = new JSONObject();
            JSONArray timers = new JSONArray();
            timers.add(16);
            limits.put("rmtimer", timers);
            profile.put("limits", limits);
            JSONObject intfs = new JSONObject(true);
            for (String name : product[1].split(",")) {
                JSONObject value = new JSONObject(true);
                value.put("idx", 1);
                value.put("act", 3);
                JSONArray values = new JSONArray();
                values.add(value);
                intfs.put(name, values);
            }
            JSONObject suid = new JSONObject(true);
            suid.put("suid", "00");
            suid.put("intfs", intfs);
            JSONArray suids = new JSONArray();
            suids.add(suid);
            profile.put("suids", suids);
            // The appliances it adds with codes from the cloud (ProductEndpoints' TV, set-top box, AC).
            profile.put("protocol", new JSONArray(java.util.Collections.<Object>singletonList(ProductEndpoints.PROTOCOL_IR)));
            CloudState.<String>table("product_profiles").put(product[0], profile.toJSONString());
        }
    }

    /** Records one value report of a device (a sample of the data service's history). */
    public static synchronized void addStatusSample(String did, Date time, Map<String, Object> values) {
        JSONObject sample = new JSONObject();
        sample.put("occurtime", new SimpleDateFormat(SAMPLE_TIME_FORMAT, Locale.US).format(time));
        sample.putAll(values);
        List<JSONObject> list = samples().get(did);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            samples().put(did, list);
        }
        list.add(sample);
    }

    // ------------------------------------------------------------------ the catalogue

    private static Map<String, JSONObject> brands() {
        seed();
        return CloudState.table("ir_brands");
    }

    static Map<String, JSONObject> remotes() {
        seed();
        return CloudState.table("ir_remotes");
    }

    private static Map<String, List<JSONObject>> samples() {
        return CloudState.table("device_status_samples");
    }

    private static void seed() {
        Map<String, JSONObject> brands = CloudState.table("ir_brands");
        if (!brands.isEmpty()) {
            return;
        }
        addBrand(301, "Aircool", 1);
        addBrand(302, "Frostline", 0);
        addBrand(303, "Breezio", 0);
        addAcRemote(3011, 301, "KT-100", "power=0,1\nmode=0,1,2,3,4\nspeed=0,1,2,3\ndirect=0,1\ntemp=16-30\n");
        addAcRemote(3012, 301, "KT-200", "power=0,1\nmode=1,4\nspeed=1,2,3\ntemp=17-30\n");
        addAcRemote(3013, 301, "KT-300", "power=0,1\nmode=0,1,2,4\nspeed=0,1,2\ntemp=16-32\n");
        addAcRemote(3014, 301, "KT-400", "power=0,1\nmode=1,2\nspeed=1,3\ntemp=18-28\n");
        addAcRemote(3021, 302, "F1", "power=0,1\nmode=0,1,2,3,4\nspeed=0,1,2,3\ntemp=16-31\n");
        addAcRemote(3031, 303, "B-cool", "power=0,1\nmode=1,4\nspeed=0,1,2,3\ntemp=16-30\n");
        addAcRemote(3032, 303, "B-mini", "power=0,1\nmode=0,1\nspeed=1,2\ntemp=20-26\n");
        RmTvStbEndpoints.seed();
        RmCustomEndpoints.seedPanels();
    }

    private static void addBrand(long brandid, String name, int famous) {
        JSONObject brand = new JSONObject();
        brand.put("brandid", brandid);
        brand.put("brand", name);
        brand.put("name", name);
        brand.put("type", DEVTYPE_AC);
        brand.put("famousstatus", famous);
        CloudState.<JSONObject>table("ir_brands").put(String.valueOf(brandid), brand);
    }

    private static void addAcRemote(long irid, long brandid, String model, String file) {
        JSONObject remote = new JSONObject();
        remote.put("irid", irid);
        remote.put("brandid", brandid);
        remote.put("devtypeid", DEVTYPE_AC);
        remote.put("model", model);
        remote.put("file", file);
        byte[] key = new byte[8];
        RANDOM.nextBytes(key);
        StringBuilder randkey = new StringBuilder();
        for (byte b : key) {
            randkey.append(String.format("%02x", b & 0xff));
        }
        remote.put("randkey", randkey.toString());
        CloudState.<JSONObject>table("ir_remotes").put(String.valueOf(irid), remote);
    }

    // ------------------------------------------------------------------ endpoints

    private static JSONObject ok() {
        return AccountEndpoints.result(0, "ok");
    }

    /** The brands of a device type (devtypeid; all when absent). */
    private static Object brandList(CloudServer.Request request) {
        Integer type = request.json().getInteger("devtypeid");
        JSONArray list = new JSONArray();
        for (JSONObject brand : brands().values()) {
            if (type == null || type == brand.getIntValue("type")) {
                list.add(brand);
            }
        }
        JSONObject body = new JSONObject();
        body.put("brand", list);
        JSONObject answer = ok();
        answer.put("respbody", body);
        return answer;
    }

    /** The remotes of a brand (brandid) and device type (devtypeid, any when absent). */
    private static List<JSONObject> remotesOf(JSONObject query) {
        long brandid = query.getLongValue("brandid");
        Integer type = query.getInteger("devtypeid");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject remote : remotes().values()) {
            if (remote.getLongValue("brandid") == brandid
                    && (type == null || type == remote.getIntValue("devtypeid"))) {
                list.add(remote);
            }
        }
        return list;
    }

    /** The match tree of a brand: its remotes as the hot codes (their button codes by id). */
    private static Object codeTree(CloudServer.Request request) {
        List<JSONObject> list = remotesOf(request.json());
        if (list.isEmpty()) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no remotes of this brand");
        }
        JSONArray ids = new JSONArray();
        JSONObject codes = new JSONObject();
        for (JSONObject remote : list) {
            ids.add(remote.getString("irid"));
            if (remote.get("functionList") != null) {
                codes.put(remote.getString("irid"), remote.get("functionList"));
            }
        }
        JSONObject hot = new JSONObject();
        hot.put("ircodeid", ids);
        hot.put("code", codes);
        JSONObject body = new JSONObject();
        body.put("hotircode", hot);
        JSONObject brand = brands().get(request.json().getString("brandid"));
        body.put("matchtree", brand == null ? null : brand.get("matchtree"));
        body.put("nobyteircode", brand == null ? null : brand.get("nobyteircode"));
        JSONObject answer = ok();
        answer.put("respbody", body);
        return answer;
    }

    /** The code files of a brand's remotes, each by url, name (irid.txt) and random key. */
    private static Object codeUrlList(CloudServer.Request request) {
        JSONArray infos = new JSONArray();
        for (JSONObject remote : remotesOf(request.json())) {
            JSONObject info = new JSONObject();
            info.put("name", remote.getString("irid") + ".txt");
            info.put("url", codeFileUrl(remote));
            info.put("randkey", remote.getString("randkey"));
            infos.add(info);
        }
        JSONObject body = new JSONObject();
        body.put("downloadinfo", infos);
        JSONObject answer = ok();
        answer.put("respbody", body);
        return answer;
    }

    /** A remote's buttons by its ir id (ircodeid). */
    private static Object codeById(CloudServer.Request request) {
        JSONObject remote = remotes().get(request.json().getString("ircodeid"));
        if (remote == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such remote");
        }
        JSONObject answer = ok();
        answer.put("irId", remote.getLongValue("irid"));
        answer.put("brand", brands().get(remote.getString("brandid")).getString("brand"));
        answer.put("model", remote.getString("model"));
        answer.put("functionList", remote.get("functionList") == null ? new JSONArray() : remote.get("functionList"));
        return answer;
    }

    private static String codeFileUrl(JSONObject remote) {
        return "http://127.0.0.1:" + System.getProperty("cloud.port") + "/irda/code_file/" + remote.getString("irid") + ".txt";
    }

    /**
     * Recognition of a learned air-conditioner code (the raw code in the body): the code files of
     * the remotes that can send the state it carries; none when the code is not one.
     */
    private static Object recognize(CloudServer.Request request) {
        int[] state = decodeAcCode(request.body);
        JSONArray infos = new JSONArray();
        if (state != null) {
            for (JSONObject remote : remotes().values()) {
                if (remote.getIntValue("devtypeid") == DEVTYPE_AC && canSend(remote.getString("file"), state)) {
                    JSONObject info = new JSONObject();
                    info.put("name", brands().get(remote.getString("brandid")).getString("brand") + " " + remote.getString("model"));
                    info.put("downloadurl", codeFileUrl(remote));
                    info.put("fixkey", remote.getString("randkey"));
                    infos.add(info);
                }
            }
        }
        JSONObject body = new JSONObject();
        body.put("downloadinfo", infos);
        JSONObject answer = ok();
        answer.put("respbody", body);
        return answer;
    }

    /** The plain code file of an air-conditioner remote: irid, checked by fixedid (irid * irid + 7). */
    private static Object acCodeByIrid(CloudServer.Request request) {
        try {
            int irid = Integer.parseInt(request.query.get("irid"));
            int fixedid = Integer.parseInt(request.query.get("fixedid"));
            JSONObject remote = remotes().get(String.valueOf(irid));
            if (remote == null || remote.getIntValue("devtypeid") != DEVTYPE_AC || fixedid != irid * irid + 7) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such code");
            }
            return remote.getString("file").getBytes(StandardCharsets.UTF_8);
        } catch (NumberFormatException | NullPointerException e) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "bad irid");
        }
    }

    /** /irda/code_file/<irid>.txt: the code file, encrypted with its key when asked with a randkey. */
    private static Object codeFile(CloudServer.Request request) throws Exception {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        JSONObject remote = remotes().get(dot < 0 ? name : name.substring(0, dot));
        if (remote == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no such file");
        }
        byte[] plain = remote.getString("file").getBytes(StandardCharsets.UTF_8);
        if (!request.query.containsKey("randkey")) {
            return plain;
        }
        return encrypt(AC_KEY_PREFIX + remote.getString("randkey"), plain);
    }

    /** A code file as the app decrypts it: AES CBC, PKCS5, zero IV, the key the MD5 of keyText. */
    static byte[] encrypt(String keyText, byte[] plain) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(keyText.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(plain);
    }

    /**
     * /rtasquery/<pid>/dataservice/v1/device/status, a product's data service: the reported
     * values of devices: for each device asked for (did, start, end, params), the
     * samples in [start, end], each with its time, the device's online flag and the params asked.
     */
    private static Object deviceStatus(CloudServer.Request request) {
        JSONObject query = request.json();
        JSONObject credentials = query.getJSONObject("credentials");
        String userid = credentials == null ? null : credentials.getString("userid");
        String session = credentials == null ? null : credentials.getString("loginsession");
        if (userid == null || session == null || !userid.equals(CloudState.<String>table("sessions").get(session))) {
            return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "login expired");
        }
        JSONArray devices = query.getJSONArray("device");
        if (devices == null) {
            return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "no device");
        }
        JSONArray table = new JSONArray();
        for (int i = 0; i < devices.size(); i++) {
            JSONObject device = devices.getJSONObject(i);
            String start = device.getString("start");
            String end = device.getString("end");
            JSONArray params = device.getJSONArray("params");
            JSONArray values = new JSONArray();
            List<JSONObject> list = samples().get(device.getString("did"));
            if (list != null) {
                for (JSONObject sample : list) {
                    String time = sample.getString("occurtime");
                    // the times share one format, so text order is time order
                    if ((start != null && time.compareTo(start) < 0) || (end != null && time.compareTo(end) > 0)) {
                        continue;
                    }
                    JSONObject value = new JSONObject();
                    value.put("occurtime", time);
                    if (params != null) {
                        for (int p = 0; p < params.size(); p++) {
                            String param = params.getString(p);
                            if (sample.containsKey(param)) {
                                value.put(param, sample.get(param));
                            }
                        }
                    }
                    values.add(value);
                }
            }
            JSONObject entry = new JSONObject();
            entry.put("did", device.getString("did"));
            entry.put("values", values);
            table.add(entry);
        }
        JSONObject answer = ok();
        answer.put("table", table);
        return answer;
    }

    // ------------------------------------------------------------------ air-conditioner codes

    /**
     * The fields of a code of the IR library stand-in's format (0x26, repeat, pulse count, the
     * lead-in 0x8c 0x46, ten bytes as 0x12 0x12 / 0x12 0x36 pulse pairs, 0x0d 0x05): key, power,
     * mode, temperature, speed, direction, hour, minute, carrier; null when it is not one.
     */
    public static int[] decodeAcCode(byte[] code) {
        if (code == null || code.length < 6 || (code[0] & 0xff) != 0x26) {
            return null;
        }
        int count = (code[2] & 0xff) | (code[3] & 0xff) << 8;
        if (count != 2 + 10 * 16 || code.length != 4 + count + 2
                || (code[4] & 0xff) != 0x8c || (code[5] & 0xff) != 0x46) {
            return null;
        }
        int[] bytes = new int[10];
        int at = 6;
        for (int b = 0; b < 10; b++) {
            int value = 0;
            for (int bit = 0; bit < 8; bit++, at += 2) {
                if ((code[at] & 0xff) != 0x12) {
                    return null;
                }
                int mark = code[at + 1] & 0xff;
                if (mark != 0x12 && mark != 0x36) {
                    return null;
                }
                value = value << 1 | (mark == 0x36 ? 1 : 0);
            }
            bytes[b] = value;
        }
        int sum = 0;
        for (int b = 0; b < 9; b++) {
            sum += bytes[b];
        }
        if ((sum & 0xff) != bytes[9]) {
            return null;
        }
        int[] fields = new int[9];
        System.arraycopy(bytes, 0, fields, 0, 9);
        return fields;
    }

    /** Whether a code file's remote can send the state (power, and mode/temperature/speed when on). */
    private static boolean canSend(String file, int[] state) {
        int power = state[1];
        int mode = state[2];
        int temp = state[3];
        int speed = state[4];
        String powers = null, modes = null, speeds = null, temps = null;
        for (String line : file.split("\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if ("power".equals(name)) {
                powers = value;
            } else if ("mode".equals(name)) {
                modes = value;
            } else if ("speed".equals(name)) {
                speeds = value;
            } else if ("temp".equals(name)) {
                temps = value;
            }
        }
        if (!inList(powers, power)) {
            return false;
        }
        if (power == 0) {
            return true;
        }
        if (!inList(modes, mode) || !inList(speeds, speed) || temps == null) {
            return false;
        }
        String[] range = temps.split("-");
        return temp >= Integer.parseInt(range[0].trim()) && temp <= Integer.parseInt(range[range.length - 1].trim());
    }

    private static boolean inList(String list, int value) {
        if (list == null) {
            return false;
        }
        for (String item : list.split(",")) {
            if (item.trim().equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }
}
