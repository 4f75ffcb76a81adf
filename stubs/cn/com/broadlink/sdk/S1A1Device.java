/*
 * Part of the stand-in for the maker's SDK (not the maker's code): how the simulated air sensor (A1)
 * and security kit hub (S1) answer passthrough frames, in the layout described at the top of
 * cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser (the app's protocol library stand-in).
 * - A1: "refresh" answers the readings (25.0 degrees, 50.0 %, light 2, air 1, noise 0 unless
 *   setA1Readings() sets others); it keeps up to 8 rules, numbered from 0.
 * - S1: it keeps up to 16 paired sensors in slots numbered from 1, the arming config (byte 0:
 *   0 disarmed, 1 armed at home, 2 armed away), the siren setting, each sensor's alarm state and up
 *   to 16 rules. A rule is added by its cloud id and a url: the hub downloads it from the cloud
 *   stand-in at once (state 0 when the cloud knows the id, else 2).
 * - triggerSensor() is a sensor reporting a new main value: it alarms when its alarm condition
 *   holds and the hub guards it in the current arming (or it always guards), and the hub reports
 *   the change to the cloud's sensor history.
 */
package cn.com.broadlink.sdk;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class S1A1Device {

    /** The air sensor products. */
    public static final String[] A1_PIDS = {"00000000000000000000000014270000", "000000000000000000000000a3270000"};

    /** The security kit hub product. */
    public static final String S1_PID = "00000000000000000000000022270000";

    private static final int MAX_A1_RULES = 8;

    private static final int MAX_SENSORS = 16;

    private static final int MAX_S1_RULES = 16;

    /** One air sensor. */
    private static final class A1State {
        /**
         * Until setA1Readings() changes them, these fixed values are all the sensor ever reports:
         * 25.0 degrees, 50.0 %, light 2, air 1, noise 0. A real air sensor measures the room.
         */
        int[] readings = {250, 500, 2, 1, 0};
        final TreeMap<Integer, A1IFTTT> rules = new TreeMap<Integer, A1IFTTT>();
    }

    /** One hub. */
    private static final class S1State {
        String mac;
        final TreeMap<Integer, S1SensorInfo> sensors = new TreeMap<Integer, S1SensorInfo>();
        final Map<Integer, Integer> alarms = new HashMap<Integer, Integer>();
        final int[] config = new int[BLNetWorkDataParser.CONFIG_SIZE];
        int sirenDisable;
        int sirenMinutes;
        final TreeMap<Integer, byte[]> rules = new TreeMap<Integer, byte[]>();
        final Map<Integer, Integer> ruleStates = new HashMap<Integer, Integer>();
    }

    private static final Map<String, A1State> sA1 = new HashMap<String, A1State>();

    private static final Map<String, S1State> sS1 = new HashMap<String, S1State>();

    private S1A1Device() {
    }

    static void register() {
        BLLet.Controller.PassthroughResponder a1 = new BLLet.Controller.PassthroughResponder() {
            @Override
            public byte[] answer(BLDNADevice device, byte[] sent, Map<String, Object> store) {
                return a1(a1State(device.getDid()), sent);
            }
        };
        for (String pid : A1_PIDS) {
            BLLet.Controller.setPassthroughResponder(pid, a1);
        }
        BLLet.Controller.setPassthroughResponder(S1_PID, new BLLet.Controller.PassthroughResponder() {
            @Override
            public byte[] answer(BLDNADevice device, byte[] sent, Map<String, Object> store) {
                S1State state = s1State(device.getDid());
                state.mac = device.getMac();
                return s1(state, sent);
            }
        });
    }

    // ---------------------------------------------------------------- for tests and the launcher

    /** Sets what the air sensor reads: tenths of a degree, tenths of a percent, light, air, noise (0..3). */
    public static synchronized void setA1Readings(String did, int temperature, int humidity, int light, int air, int noise) {
        a1State(did).readings = new int[] {temperature, humidity, light, air, noise};
    }

    /**
     * The sensor in the slot reports a new value of its main sub-sensor; returns whether it alarms.
     * The hub reports the change to the cloud's sensor history.
     */
    public static boolean triggerSensor(String did, int slot, int value) {
        S1SensorInfo sensor;
        int sub;
        String mac;
        boolean alarm;
        synchronized (S1A1Device.class) {
            S1State state = s1State(did);
            sensor = state.sensors.get(slot);
            if (sensor == null) {
                return false;
            }
            sub = 0;
            for (int i = 0; i < sensor.getSub().size(); i++) {
                if (sensor.getSub().get(i).getMaster() == 1) {
                    sub = i;
                    break;
                }
            }
            S1SubSensorInfo master = sensor.getSub().isEmpty() ? null : sensor.getSub().get(sub);
            if (master != null) {
                master.setValue(value);
            }
            alarm = master != null && alarms(master, value) && guards(sensor, state.config[0]);
            if (alarm) {
                state.alarms.put(slot, 1);
            }
            mac = state.mac;
        }
        // A sensor here reports only when triggerSensor() is called; a real paired sensor reports
        // a change by itself.
        reportHistory(mac == null ? did : mac, sensor, sub, value);
        return alarm;
    }

    /** The hub's config values (byte 0: arming). */
    public static synchronized int[] s1Config(String did) {
        return s1State(did).config.clone();
    }

    /** The hub's paired sensors, by slot. */
    public static synchronized List<S1SensorInfo> s1Sensors(String did) {
        return new ArrayList<S1SensorInfo>(s1State(did).sensors.values());
    }

    /** The number of rules the air sensor keeps. */
    public static synchronized int a1RuleCount(String did) {
        return a1State(did).rules.size();
    }

    // ---------------------------------------------------------------- air sensor

    private static synchronized A1State a1State(String did) {
        A1State state = sA1.get(did);
        if (state == null) {
            state = new A1State();
            sA1.put(did, state);
        }
        return state;
    }

    private static synchronized byte[] a1(A1State state, byte[] sent) {
        int cmd = sent[0] & 0xff;
        BLNetWorkDataParser.Reader in = new BLNetWorkDataParser.Reader(sent, 1);
        try {
            switch (cmd) {
                case BLNetWorkDataParser.CMD_A1_REFRESH: {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(cmd);
                    BLNetWorkDataParser.writeInt16(out, state.readings[0]);
                    BLNetWorkDataParser.writeInt16(out, state.readings[1]);
                    out.write(state.readings[2]);
                    out.write(state.readings[3]);
                    out.write(state.readings[4]);
                    return out.toByteArray();
                }
                case BLNetWorkDataParser.CMD_A1_RULE_LIST:
                    return a1Rules(cmd, state);
                case BLNetWorkDataParser.CMD_A1_RULE_ADD: {
                    A1IFTTT rule = BLNetWorkDataParser.readA1Rule(in);
                    int index = freeSlot(state.rules.keySet(), 0, MAX_A1_RULES);
                    if (index < 0) {
                        return null;
                    }
                    rule.index = index;
                    state.rules.put(index, rule);
                    return a1Rules(cmd, state);
                }
                case BLNetWorkDataParser.CMD_A1_RULE_DELETE:
                    if (state.rules.remove(in.u8()) == null) {
                        return null;
                    }
                    return a1Rules(cmd, state);
                default:
                    return null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static byte[] a1Rules(int cmd, A1State state) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cmd);
        out.write(state.rules.size());
        for (A1IFTTT rule : state.rules.values()) {
            BLNetWorkDataParser.writeA1Rule(out, rule);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- security kit hub

    private static synchronized S1State s1State(String did) {
        S1State state = sS1.get(did);
        if (state == null) {
            state = new S1State();
            sS1.put(did, state);
        }
        return state;
    }

    private static byte[] s1(S1State state, byte[] sent) {
        int cmd = sent[0] & 0xff;
        if (cmd == BLNetWorkDataParser.CMD_S1_RULE_ADD || cmd == BLNetWorkDataParser.CMD_S1_RULE_REPLACE) {
            return s1AddRule(state, sent);
        }
        synchronized (S1A1Device.class) {
            try {
                return s1Locked(state, cmd, new BLNetWorkDataParser.Reader(sent, 1));
            } catch (ArrayIndexOutOfBoundsException e) {
                return null;
            }
        }
    }

    private static byte[] s1Locked(S1State state, int cmd, BLNetWorkDataParser.Reader in) {
        switch (cmd) {
            case BLNetWorkDataParser.CMD_S1_SENSOR_LIST:
                return sensors(cmd, state);
            case BLNetWorkDataParser.CMD_S1_SENSOR_ADD: {
                S1SensorInfo sensor = BLNetWorkDataParser.readSensor(in);
                for (S1SensorInfo paired : state.sensors.values()) {
                    if (paired.getDevice_id() == sensor.getDevice_id() && paired.getVendor_id() == sensor.getVendor_id()
                            && paired.getProduct_id() == sensor.getProduct_id()) {
                        return sensors(cmd, state);
                    }
                }
                int slot = freeSlot(state.sensors.keySet(), 1, MAX_SENSORS + 1);
                if (slot < 0) {
                    return null;
                }
                sensor.setIndex(slot);
                state.sensors.put(slot, sensor);
                state.alarms.put(slot, 0);
                return sensors(cmd, state);
            }
            case BLNetWorkDataParser.CMD_S1_SENSOR_DELETE: {
                int slot = in.u8();
                if (state.sensors.remove(slot) == null) {
                    return null;
                }
                state.alarms.remove(slot);
                return sensors(cmd, state);
            }
            case BLNetWorkDataParser.CMD_S1_SENSOR_NAME: {
                S1SensorInfo sensor = state.sensors.get(in.u8());
                if (sensor == null) {
                    return null;
                }
                sensor.setName(BLNetWorkDataParser.trimZeros(in.bytes(BLNetWorkDataParser.NAME_SIZE)));
                return new byte[] {(byte) cmd, 0};
            }
            case BLNetWorkDataParser.CMD_S1_CONFIG_GET:
                return config(cmd, state);
            case BLNetWorkDataParser.CMD_S1_CONFIG_SET:
                for (int i = 0; i < state.config.length; i++) {
                    state.config[i] = in.u8();
                }
                return config(cmd, state);
            case BLNetWorkDataParser.CMD_S1_ALARM_STATE: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(cmd);
                out.write(state.sensors.size());
                for (Integer slot : state.sensors.keySet()) {
                    out.write(slot);
                    Integer status = state.alarms.get(slot);
                    out.write(status == null ? 0 : status);
                }
                return out.toByteArray();
            }
            case BLNetWorkDataParser.CMD_S1_ALARM_CLEAR:
                for (Integer slot : state.sensors.keySet()) {
                    state.alarms.put(slot, 0);
                }
                return new byte[] {(byte) cmd, 0};
            case BLNetWorkDataParser.CMD_S1_SIREN_SET:
                state.sirenDisable = in.u8();
                state.sirenMinutes = in.u16();
                return siren(cmd, state);
            case BLNetWorkDataParser.CMD_S1_SIREN_GET:
                return siren(cmd, state);
            case BLNetWorkDataParser.CMD_S1_GUARD_MAP: {
                state.config[0] = in.u8();
                state.config[4] = in.u8();
                state.config[5] = in.u8();
                int count = in.u8();
                for (int i = 0; i < count; i++) {
                    S1SensorInfo sensor = state.sensors.get(in.u8());
                    int protect = in.u8();
                    if (sensor != null) {
                        sensor.setProtect(protect);
                    }
                }
                return config(cmd, state);
            }
            case BLNetWorkDataParser.CMD_S1_PROTECT_SET: {
                int slot = in.u8();
                S1SensorInfo sensor = state.sensors.get(slot);
                if (sensor == null) {
                    return null;
                }
                sensor.setProtect(in.u8());
                return new byte[] {(byte) cmd, (byte) slot, (byte) sensor.getProtect()};
            }
            case BLNetWorkDataParser.CMD_S1_DELAY_SET:
            case BLNetWorkDataParser.CMD_S1_DELAY_GET: {
                int slot = in.u8();
                S1SensorInfo sensor = state.sensors.get(slot);
                if (sensor == null) {
                    return null;
                }
                if (cmd == BLNetWorkDataParser.CMD_S1_DELAY_SET) {
                    for (int i = 0; i < BLNetWorkDataParser.DELAY_COUNT; i++) {
                        int delay = in.u16();
                        if (i < sensor.getSub().size()) {
                            sensor.getSub().get(i).setDelay(delay);
                        }
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(cmd);
                out.write(slot);
                for (int i = 0; i < BLNetWorkDataParser.DELAY_COUNT; i++) {
                    BLNetWorkDataParser.writeInt16(out, i < sensor.getSub().size() ? sensor.getSub().get(i).getDelay() : 0);
                }
                return out.toByteArray();
            }
            case BLNetWorkDataParser.CMD_S1_RULE_LIST:
                return rules(cmd, state);
            case BLNetWorkDataParser.CMD_S1_RULE_DELETE: {
                int slot = in.u8();
                if (state.rules.remove(slot) == null) {
                    return null;
                }
                state.ruleStates.remove(slot);
                return rules(cmd, state);
            }
            case BLNetWorkDataParser.CMD_S1_RULE_STATE: {
                int slot = in.u8();
                Integer ruleState = state.ruleStates.get(slot);
                if (ruleState == null) {
                    return null;
                }
                return new byte[] {(byte) cmd, (byte) slot, (byte) (int) ruleState};
            }
            default:
                return null;
        }
    }

    /** Adds (or replaces) a rule: the hub downloads it from the cloud by its id, outside the lock. */
    private static byte[] s1AddRule(S1State state, byte[] sent) {
        int cmd = sent[0] & 0xff;
        BLNetWorkDataParser.Reader in = new BLNetWorkDataParser.Reader(sent, 1);
        int slot;
        byte[] id;
        String url;
        try {
            int replaced = cmd == BLNetWorkDataParser.CMD_S1_RULE_REPLACE ? in.u8() : -1;
            id = in.bytes(in.u8());
            url = new String(in.bytes(in.u8()), StandardCharsets.UTF_8);
            synchronized (S1A1Device.class) {
                if (replaced >= 0) {
                    if (!state.rules.containsKey(replaced)) {
                        return null;
                    }
                    slot = replaced;
                } else {
                    slot = freeSlot(state.rules.keySet(), 0, MAX_S1_RULES);
                    if (slot < 0) {
                        return null;
                    }
                }
                state.rules.put(slot, BLNetWorkDataParser.fixed(id, BLNetWorkDataParser.ID_SIZE));
                state.ruleStates.put(slot, 1);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        boolean downloaded = download(url, hex(id));
        synchronized (S1A1Device.class) {
            state.ruleStates.put(slot, downloaded ? 0 : 2);
            if (!downloaded && cmd == BLNetWorkDataParser.CMD_S1_RULE_ADD) {
                state.rules.remove(slot);
            }
        }
        return new byte[] {(byte) cmd, (byte) slot};
    }

    private static byte[] sensors(int cmd, S1State state) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cmd);
        out.write(state.sensors.size());
        for (S1SensorInfo sensor : state.sensors.values()) {
            BLNetWorkDataParser.writeSensor(out, sensor);
        }
        return out.toByteArray();
    }

    private static byte[] config(int cmd, S1State state) {
        byte[] out = new byte[1 + state.config.length];
        out[0] = (byte) cmd;
        for (int i = 0; i < state.config.length; i++) {
            out[1 + i] = (byte) state.config[i];
        }
        return out;
    }

    private static byte[] siren(int cmd, S1State state) {
        return new byte[] {(byte) cmd, (byte) state.sirenDisable, (byte) state.sirenMinutes, (byte) (state.sirenMinutes >> 8)};
    }

    private static byte[] rules(int cmd, S1State state) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cmd);
        out.write(state.rules.size());
        for (Map.Entry<Integer, byte[]> rule : state.rules.entrySet()) {
            out.write(rule.getKey());
            out.write(rule.getValue(), 0, BLNetWorkDataParser.ID_SIZE);
        }
        return out.toByteArray();
    }

    /** Alarm trend 0: above the value, 1: below it, 3: equal to it. */
    private static boolean alarms(S1SubSensorInfo sub, int value) {
        if (sub.getAlarm() != 1) {
            return false;
        }
        switch (sub.getAlarm_tread()) {
            case 0:
                return value > sub.getAlarm_value();
            case 1:
                return value < sub.getAlarm_value();
            case 3:
                return value == sub.getAlarm_value();
            default:
                return false;
        }
    }

    /** A sensor that always guards (alarm 1) or whose protect covers the arming (1 home, 2 away). */
    private static boolean guards(S1SensorInfo sensor, int arming) {
        return sensor.getAlarm() == 1 || (arming == 1 && (sensor.getProtect() & 1) != 0)
                || (arming == 2 && (sensor.getProtect() & 2) != 0);
    }

    private static int freeSlot(java.util.Set<Integer> used, int first, int end) {
        for (int i = first; i < end; i++) {
            if (!used.contains(i)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- talking to the cloud

    /** Downloads a rule: the cloud answers code 200 for an id it keeps. */
    private static boolean download(String url, String id) {
        String answer = post(url, id);
        try {
            return answer != null && JSONObject.parseObject(answer).getIntValue("code") == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private static void reportHistory(String mac, S1SensorInfo sensor, int sub, int value) {
        JSONObject report = new JSONObject();
        report.put("mac", mac.replace(":", ""));
        report.put("device_id", String.valueOf(sensor.getDevice_id()));
        report.put("vendor_id", String.valueOf(sensor.getVendor_id()));
        report.put("product_id", String.valueOf(sensor.getProduct_id()));
        report.put("sub", sub);
        report.put("value", value);
        report.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
        post("http://127.0.0.1:" + System.getProperty("cloud.port", "0") + "/clouddb/sensor/history/report", report.toJSONString());
    }

    private static String post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes(StandardCharsets.UTF_8));
            os.close();
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            is.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
