/*
 * Stand-in for the maker's protocol library class cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser:
 * builds the passthrough frames sent to the air sensor (A1) and the security kit hub (S1) and reads
 * their answers. Written from the app's callers; the simulated devices in BLLet.Controller
 * (cn.com.broadlink.sdk.S1A1Device) answer these frames. Frame layout (all numbers little-endian,
 * int16 signed where a value can be negative):
 *   request:  byte 0 = command, then the command's payload;
 *   answer:   byte 0 = the same command, then the answer's payload.
 * A request the device cannot carry out (unknown slot, full list) gets no answer (an error).
 * Air sensor (A1):
 *   0x01 refresh: no payload; answer: temperature x10 (int16), humidity x10 (int16), light (1),
 *        air quality (1), noise (1).
 *   0x02 rule list: no payload; answer: RULES = count (1), then count A1 RULE records.
 *   0x03 add rule: an A1 RULE record (its index is ignored); answer: RULES.
 *   0x04 delete rule: index (1); answer: RULES.
 *   A1 RULE: index (1), sensor type (1), trigger (1), value (int16), time enable (1), start TIME,
 *        end TIME, device type (int32), mac (6), terminal id (int32), key (16, zero filled),
 *        data length (int16) + data, name length (1) + name (UTF-8).
 *   TIME: year (int16), month (1), day (1), hour (1), minute (1), weekdays (1: bit 0 Sunday ..
 *        bit 6 Saturday).
 * Security kit hub (S1); sensors sit in slots numbered from 1:
 *   0x06 sensor list: no payload; answer: SENSORS = count (1), then count SENSOR records.
 *   0x07 add sensor: a SENSOR record (its slot is ignored); answer: SENSORS.
 *   0x08 delete sensor: slot (1); answer: SENSORS.
 *   SENSOR: slot (1), protect (1), vendor id (int32), product id (int32), device id (int32),
 *        name (NAME_SIZE bytes, UTF-8, zero filled), alarm (1), private key (int32),
 *        sub-sensor count (1), then per sub-sensor SUB_SIZE bytes: master (1), offset (1), len (1),
 *        value (int16), alarm (1), alarm trend (1), alarm value (int16), delay (int16).
 *   0x09 get config: no payload; answer: CONFIG_SIZE config bytes (byte 0: 0 disarmed, 1 armed at
 *        home, 2 armed away; bytes 4, 5: arming delay minutes, seconds).
 *   0x0a set config: CONFIG_SIZE bytes; answer: the config the hub now holds.
 *   0x0b alarm state: no payload; answer: count (1), then per sensor slot (1), status (1).
 *   0x0c rename sensor: slot (1), name (NAME_SIZE bytes, zero filled); answer: 0 (1).
 *   0x0d clear alarm: no payload; answer: 0 (1).
 *   0x0e get siren: no payload; answer: disable (1), minutes (int16).
 *   0x0f set siren: disable (1), minutes (int16); answer: the same.
 *   0x10 set guard map: arming type (1), delay minutes (1), delay seconds (1), count (1), then per
 *        sensor slot (1), protect (1); answer: the config the hub now holds.
 *   0x11 set sensor protect: slot (1), protect (1); answer: slot (1), protect (1).
 *   0x12 get sensor delays: slot (1); answer: slot (1), 4 delays in seconds (int16 each).
 *   0x13 set sensor delays: slot (1), 4 delays (int16 each); answer: as 0x12.
 *   0x14 rule list: no payload; answer: RULE LIST = count (1), then per rule slot (1), id (ID_SIZE).
 *   0x15 delete rule: slot (1); answer: RULE LIST.
 *   0x16 add rule: id length (1) + id, url length (1) + url (UTF-8): the hub downloads the rule of
 *        that id from the url; answer: the slot it took (1).
 *   0x17 rule download state: slot (1); answer: slot (1), state (1: 0 done, 1 running, 2 failed).
 *   0x18 replace rule: slot (1), id length (1) + id, url length (1) + url; answer: slot (1).
 */
package cn.com.broadlink.econtrol.dataparse;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTTResult;
import cn.com.broadlink.econtrol.dataparse.data.A1Info;
import cn.com.broadlink.econtrol.dataparse.data.S1AlarmNoticeTime;
import cn.com.broadlink.econtrol.dataparse.data.S1AlarmState;
import cn.com.broadlink.econtrol.dataparse.data.S1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorAlarmState;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorDelayInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorProtect;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorProtectMap;
import cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BLNetWorkDataParser {

    public static final int CMD_A1_REFRESH      = 0x01;

    public static final int CMD_A1_RULE_LIST    = 0x02;

    public static final int CMD_A1_RULE_ADD     = 0x03;

    public static final int CMD_A1_RULE_DELETE  = 0x04;

    public static final int CMD_S1_SENSOR_LIST  = 0x06;

    public static final int CMD_S1_SENSOR_ADD   = 0x07;

    public static final int CMD_S1_SENSOR_DELETE = 0x08;

    public static final int CMD_S1_CONFIG_GET   = 0x09;

    public static final int CMD_S1_CONFIG_SET   = 0x0a;

    public static final int CMD_S1_ALARM_STATE  = 0x0b;

    public static final int CMD_S1_SENSOR_NAME  = 0x0c;

    public static final int CMD_S1_ALARM_CLEAR  = 0x0d;

    public static final int CMD_S1_SIREN_GET    = 0x0e;

    public static final int CMD_S1_SIREN_SET    = 0x0f;

    public static final int CMD_S1_GUARD_MAP    = 0x10;

    public static final int CMD_S1_PROTECT_SET  = 0x11;

    public static final int CMD_S1_DELAY_GET    = 0x12;

    public static final int CMD_S1_DELAY_SET    = 0x13;

    public static final int CMD_S1_RULE_LIST    = 0x14;

    public static final int CMD_S1_RULE_DELETE  = 0x15;

    public static final int CMD_S1_RULE_ADD     = 0x16;

    public static final int CMD_S1_RULE_STATE   = 0x17;

    public static final int CMD_S1_RULE_REPLACE = 0x18;

    public static final int NAME_SIZE           = 22;

    /** The fixed part of a SENSOR record, before its sub-sensors. */
    public static final int SENSOR_SIZE         = 2 + 4 * 3 + NAME_SIZE + 1 + 4 + 1;

    public static final int SUB_SIZE            = 11;

    public static final int CONFIG_SIZE         = 32;

    public static final int ID_SIZE             = 16;

    public static final int KEY_SIZE            = 16;

    public static final int DELAY_COUNT         = 4;

    private static BLNetWorkDataParser sInstance;

    private BLNetWorkDataParser() {
    }

    public static synchronized BLNetWorkDataParser getInstace() {
        if (sInstance == null) {
            sInstance = new BLNetWorkDataParser();
        }
        return sInstance;
    }

    // ---------------------------------------------------------------- air sensor

    public byte[] a1RefreshBytes() {
        return new byte[] {CMD_A1_REFRESH};
    }

    /** The readings in an A1 refresh answer; null for any other answer. */
    public A1Info a1RefreshBytesParse(byte[] data) {
        if (data == null || data.length < 8 || (data[0] & 0xff) != CMD_A1_REFRESH) {
            return null;
        }
        A1Info info = new A1Info();
        info.temperature = (short) int16(data, 1) / 10f;
        info.humidity = (short) int16(data, 3) / 10f;
        info.light = data[5] & 0xff;
        info.air_condition = data[6] & 0xff;
        info.voice = data[7] & 0xff;
        return info;
    }

    public byte[] getIFTTT() {
        return new byte[] {CMD_A1_RULE_LIST};
    }

    public byte[] setIFTTTbytes(A1IFTTT ifttt) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CMD_A1_RULE_ADD);
        writeA1Rule(out, ifttt);
        return out.toByteArray();
    }

    public byte[] deleteIFTTT(int index) {
        return new byte[] {CMD_A1_RULE_DELETE, (byte) index};
    }

    /** The rules in an A1 rule list, add or delete answer; null for any other or a cut answer. */
    public A1IFTTTResult parseIFTTTList(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        int cmd = data[0] & 0xff;
        if (cmd != CMD_A1_RULE_LIST && cmd != CMD_A1_RULE_ADD && cmd != CMD_A1_RULE_DELETE) {
            return null;
        }
        A1IFTTTResult result = new A1IFTTTResult();
        Reader in = new Reader(data, 2);
        try {
            for (int i = 0; i < (data[1] & 0xff); i++) {
                result.iftttList.add(readA1Rule(in));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return result;
    }

    /** Writes one A1 RULE record. */
    public static void writeA1Rule(ByteArrayOutputStream out, A1IFTTT ifttt) {
        out.write(ifttt.index);
        out.write(ifttt.eairSensorType);
        out.write(ifttt.eairTrigger);
        writeInt16(out, ifttt.eairSensorValueInteger);
        out.write(ifttt.timeEnable);
        writeTime(out, ifttt.mStartEairTimeInfo);
        writeTime(out, ifttt.mEndEairTimeInfo);
        writeInt32(out, ifttt.devType);
        out.write(fixed(macBytes(ifttt.mac), 6), 0, 6);
        writeInt32(out, ifttt.id);
        out.write(fixed(ifttt.publicKey, KEY_SIZE), 0, KEY_SIZE);
        byte[] cmd = ifttt.data == null ? new byte[0] : ifttt.data;
        writeInt16(out, cmd.length);
        out.write(cmd, 0, cmd.length);
        byte[] name = ifttt.itemName == null ? new byte[0] : ifttt.itemName;
        int len = Math.min(name.length, 0xff);
        out.write(len);
        out.write(name, 0, len);
    }

    /** Reads one A1 RULE record; throws ArrayIndexOutOfBoundsException when it is cut. */
    public static A1IFTTT readA1Rule(Reader in) {
        A1IFTTT ifttt = new A1IFTTT();
        ifttt.index = in.u8();
        ifttt.eairSensorType = in.u8();
        ifttt.eairTrigger = in.u8();
        ifttt.eairSensorValueInteger = in.s16();
        ifttt.timeEnable = in.u8();
        readTime(in, ifttt.mStartEairTimeInfo);
        readTime(in, ifttt.mEndEairTimeInfo);
        ifttt.devType = (int) in.u32();
        ifttt.mac = hex(in.bytes(6));
        ifttt.id = (int) in.u32();
        ifttt.publicKey = in.bytes(KEY_SIZE);
        ifttt.data = in.bytes(in.u16());
        ifttt.itemName = in.bytes(in.u8());
        return ifttt;
    }

    private static void writeTime(ByteArrayOutputStream out, A1IFTTT.EairTimeInfo time) {
        writeInt16(out, time.year);
        out.write(time.month);
        out.write(time.day);
        out.write(time.hour);
        out.write(time.minute);
        int bits = 0;
        for (int i = 0; time.weeks != null && i < Math.min(7, time.weeks.length); i++) {
            if (time.weeks[i] == 1) {
                bits |= 1 << i;
            }
        }
        out.write(bits);
    }

    private static void readTime(Reader in, A1IFTTT.EairTimeInfo time) {
        time.year = in.u16();
        time.month = in.u8();
        time.day = in.u8();
        time.hour = in.u8();
        time.minute = in.u8();
        int bits = in.u8();
        for (int i = 0; i < 7; i++) {
            time.weeks[i] = bits >> i & 1;
        }
    }

    // ---------------------------------------------------------------- security kit: sensors

    public byte[] s1GetSensorList() {
        return new byte[] {CMD_S1_SENSOR_LIST};
    }

    /**
     * The sensors in an S1 sensor list, add or delete answer; null for any other or a cut answer.
     */
    public ArrayList<S1SensorInfo> s1ParseSensorList(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        int cmd = data[0] & 0xff;
        if (cmd != CMD_S1_SENSOR_LIST && cmd != CMD_S1_SENSOR_ADD && cmd != CMD_S1_SENSOR_DELETE) {
            return null;
        }
        int count = data[1] & 0xff;
        ArrayList<S1SensorInfo> list = new ArrayList<S1SensorInfo>();
        Reader in = new Reader(data, 2);
        try {
            for (int i = 0; i < count; i++) {
                list.add(readSensor(in));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return list;
    }

    /** Asks the hub to pair the sensor; its slot is given by the hub. */
    public byte[] s1AddNewSensor(S1SensorInfo sensor) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CMD_S1_SENSOR_ADD);
        writeSensor(out, sensor);
        return out.toByteArray();
    }

    public byte[] s1DeleteOldSensor(long index) {
        return new byte[] {CMD_S1_SENSOR_DELETE, (byte) index};
    }

    /** Renames the sensor at the index; a longer name is cut to NAME_SIZE bytes. */
    public byte[] s1EditSensorName(int index, byte[] name) {
        byte[] frame = new byte[2 + NAME_SIZE];
        frame[0] = CMD_S1_SENSOR_NAME;
        frame[1] = (byte) index;
        System.arraycopy(name, 0, frame, 2, Math.min(name.length, NAME_SIZE));
        return frame;
    }

    /** Writes one SENSOR record. */
    public static void writeSensor(ByteArrayOutputStream out, S1SensorInfo sensor) {
        out.write((int) sensor.getIndex());
        out.write(sensor.getProtect());
        writeInt32(out, sensor.getVendor_id());
        writeInt32(out, sensor.getProduct_id());
        writeInt32(out, sensor.getDevice_id());
        out.write(fixed(sensor.getName(), NAME_SIZE), 0, NAME_SIZE);
        out.write(sensor.getAlarm());
        writeInt32(out, sensor.getPrivate_key());
        List<S1SubSensorInfo> subs = sensor.getSub() == null ? new ArrayList<S1SubSensorInfo>() : sensor.getSub();
        out.write(subs.size());
        for (S1SubSensorInfo sub : subs) {
            out.write(sub.getMaster());
            out.write(sub.getOffset());
            out.write(sub.getLen());
            writeInt16(out, sub.getValue());
            out.write(sub.getAlarm());
            out.write(sub.getAlarm_tread());
            writeInt16(out, sub.getAlarm_value());
            writeInt16(out, sub.getDelay());
        }
    }

    /** Reads one SENSOR record; throws ArrayIndexOutOfBoundsException when it is cut. */
    public static S1SensorInfo readSensor(Reader in) {
        S1SensorInfo sensor = new S1SensorInfo();
        sensor.setIndex(in.u8());
        sensor.setProtect(in.u8());
        sensor.setVendor_id(in.u32());
        sensor.setProduct_id(in.u32());
        sensor.setDevice_id(in.u32());
        sensor.setName(trimZeros(in.bytes(NAME_SIZE)));
        sensor.setAlarm(in.u8());
        sensor.setPrivate_key(in.u32());
        int subCount = in.u8();
        List<S1SubSensorInfo> subs = new ArrayList<S1SubSensorInfo>();
        for (int i = 0; i < subCount; i++) {
            S1SubSensorInfo sub = new S1SubSensorInfo();
            sub.setMaster(in.u8());
            sub.setOffset(in.u8());
            sub.setLen(in.u8());
            sub.setValue(in.s16());
            sub.setAlarm(in.u8());
            sub.setAlarm_tread(in.u8());
            sub.setAlarm_value(in.s16());
            sub.setDelay(in.u16());
            subs.add(sub);
        }
        sensor.setSub(subs);
        return sensor;
    }

    // ---------------------------------------------------------------- security kit: arming

    public byte[] s1GetSystemConfig() {
        return new byte[] {CMD_S1_CONFIG_GET};
    }

    public byte[] s1SetSystemConfig(int[] config) {
        byte[] frame = new byte[1 + CONFIG_SIZE];
        frame[0] = CMD_S1_CONFIG_SET;
        for (int i = 0; config != null && i < Math.min(config.length, CONFIG_SIZE); i++) {
            frame[1 + i] = (byte) config[i];
        }
        return frame;
    }

    /** The CONFIG_SIZE config values in a get config, set config or guard map answer; else null. */
    public int[] s1parseSystemConfig(byte[] data) {
        if (data == null || data.length < 1 + CONFIG_SIZE) {
            return null;
        }
        int cmd = data[0] & 0xff;
        if (cmd != CMD_S1_CONFIG_GET && cmd != CMD_S1_CONFIG_SET && cmd != CMD_S1_GUARD_MAP) {
            return null;
        }
        int[] config = new int[CONFIG_SIZE];
        for (int i = 0; i < CONFIG_SIZE; i++) {
            config[i] = data[1 + i] & 0xff;
        }
        return config;
    }

    public byte[] s1GetSensorAlarmState() {
        return new byte[] {CMD_S1_ALARM_STATE};
    }

    public S1AlarmState s1ParseGetSensorAlarmState(byte[] data) {
        if (data == null || data.length < 2 || (data[0] & 0xff) != CMD_S1_ALARM_STATE
                || data.length < 2 + (data[1] & 0xff) * 2) {
            return null;
        }
        S1AlarmState state = new S1AlarmState();
        for (int i = 0; i < (data[1] & 0xff); i++) {
            S1SensorAlarmState sensor = new S1SensorAlarmState();
            sensor.setIndex(data[2 + i * 2] & 0xff);
            sensor.setStatus(data[3 + i * 2] & 0xff);
            state.getStatusList().add(sensor);
        }
        return state;
    }

    public byte[] s1EliminateSystemAlarm() {
        return new byte[] {CMD_S1_ALARM_CLEAR};
    }

    public byte[] s1GetAlarmNoticeTime() {
        return new byte[] {CMD_S1_SIREN_GET};
    }

    public byte[] s1SetAlarmNoticeTime(int disable, int period) {
        return new byte[] {CMD_S1_SIREN_SET, (byte) disable, (byte) period, (byte) (period >> 8)};
    }

    public S1AlarmNoticeTime s1ParseGetAlarmNoticeTime(byte[] data) {
        if (data == null || data.length < 4
                || ((data[0] & 0xff) != CMD_S1_SIREN_GET && (data[0] & 0xff) != CMD_S1_SIREN_SET)) {
            return null;
        }
        S1AlarmNoticeTime time = new S1AlarmNoticeTime();
        time.setDisable(data[1] & 0xff);
        time.setPeriod(int16(data, 2));
        return time;
    }

    /** Writes the arming type, the arming delay and when each listed sensor guards, at once. */
    public byte[] s1SetQuerySensorPritectMap(S1SensorProtectMap map) {
        List<S1SensorProtect> list = map.getMap() == null ? new ArrayList<S1SensorProtect>() : map.getMap();
        byte[] frame = new byte[5 + list.size() * 2];
        frame[0] = CMD_S1_GUARD_MAP;
        frame[1] = (byte) map.getType();
        frame[2] = (byte) map.getDelayMin();
        frame[3] = (byte) map.getDelaySec();
        frame[4] = (byte) list.size();
        for (int i = 0; i < list.size(); i++) {
            frame[5 + i * 2] = (byte) list.get(i).getIndex();
            frame[6 + i * 2] = (byte) list.get(i).getAttr();
        }
        return frame;
    }

    public byte[] s1SetSensorProtect(int index, int attr) {
        return new byte[] {CMD_S1_PROTECT_SET, (byte) index, (byte) attr};
    }

    public S1SensorProtect s1ParseSensorProtect(byte[] data) {
        if (data == null || data.length < 3 || (data[0] & 0xff) != CMD_S1_PROTECT_SET) {
            return null;
        }
        S1SensorProtect protect = new S1SensorProtect();
        protect.setIndex(data[1] & 0xff);
        protect.setAttr(data[2] & 0xff);
        return protect;
    }

    public byte[] s1QuerySensorDelayInfo(int index) {
        return new byte[] {CMD_S1_DELAY_GET, (byte) index};
    }

    public byte[] s1SetSensorDelay(int index, int[] delays) {
        byte[] frame = new byte[2 + DELAY_COUNT * 2];
        frame[0] = CMD_S1_DELAY_SET;
        frame[1] = (byte) index;
        for (int i = 0; delays != null && i < Math.min(delays.length, DELAY_COUNT); i++) {
            frame[2 + i * 2] = (byte) delays[i];
            frame[3 + i * 2] = (byte) (delays[i] >> 8);
        }
        return frame;
    }

    public S1SensorDelayInfo s1SensorDelayParse(byte[] data) {
        if (data == null || data.length < 2 + DELAY_COUNT * 2
                || ((data[0] & 0xff) != CMD_S1_DELAY_GET && (data[0] & 0xff) != CMD_S1_DELAY_SET)) {
            return null;
        }
        S1SensorDelayInfo info = new S1SensorDelayInfo();
        info.setIndex(data[1] & 0xff);
        int[] delays = new int[DELAY_COUNT];
        for (int i = 0; i < DELAY_COUNT; i++) {
            delays[i] = int16(data, 2 + i * 2);
        }
        info.setDelays(delays);
        return info;
    }

    // ---------------------------------------------------------------- security kit: rules

    public byte[] s1GetIfttt() {
        return new byte[] {CMD_S1_RULE_LIST};
    }

    public byte[] s1DeleteIfttt(int index) {
        return new byte[] {CMD_S1_RULE_DELETE, (byte) index};
    }

    /** The rules in a rule list or delete answer; null for any other or a cut answer. */
    public ArrayList<S1IFTTT> s1ParseIftttList(byte[] data) {
        if (data == null || data.length < 2) {
            return null;
        }
        int cmd = data[0] & 0xff;
        int count = data[1] & 0xff;
        if ((cmd != CMD_S1_RULE_LIST && cmd != CMD_S1_RULE_DELETE) || data.length < 2 + count * (1 + ID_SIZE)) {
            return null;
        }
        ArrayList<S1IFTTT> list = new ArrayList<S1IFTTT>();
        for (int i = 0; i < count; i++) {
            int at = 2 + i * (1 + ID_SIZE);
            S1IFTTT ifttt = new S1IFTTT();
            ifttt.setIndex(data[at] & 0xff);
            byte[] id = new byte[ID_SIZE];
            System.arraycopy(data, at + 1, id, 0, ID_SIZE);
            ifttt.setId(id);
            list.add(ifttt);
        }
        return list;
    }

    /** Has the hub download the rule of the id from the url into a free slot. */
    public byte[] s1AddIfttt(byte[] id, byte[] url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CMD_S1_RULE_ADD);
        writeIdAndUrl(out, id, url);
        return out.toByteArray();
    }

    /** Has the hub download the rule of the id from the url into the slot, replacing its rule. */
    public byte[] s1UpdateIfttt(int index, byte[] id, byte[] url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(CMD_S1_RULE_REPLACE);
        out.write(index);
        writeIdAndUrl(out, id, url);
        return out.toByteArray();
    }

    /** The slot an add or replace answer names; -1 for any other answer. */
    public int s1ParseAddIftttResult(byte[] data) {
        if (data == null || data.length < 2
                || ((data[0] & 0xff) != CMD_S1_RULE_ADD && (data[0] & 0xff) != CMD_S1_RULE_REPLACE)) {
            return -1;
        }
        return data[1] & 0xff;
    }

    public byte[] s1QueryAddIftttStatus(int index) {
        return new byte[] {CMD_S1_RULE_STATE, (byte) index};
    }

    /** The download state in a rule state answer (0 done, 1 running, 2 failed); -1 for any other. */
    public int s1ParseAddIftttStatus(byte[] data) {
        if (data == null || data.length < 3 || (data[0] & 0xff) != CMD_S1_RULE_STATE) {
            return -1;
        }
        return data[2] & 0xff;
    }

    private static void writeIdAndUrl(ByteArrayOutputStream out, byte[] id, byte[] url) {
        byte[] idBytes = id == null ? new byte[0] : id;
        byte[] urlBytes = url == null ? new byte[0] : url;
        out.write(Math.min(idBytes.length, 0xff));
        out.write(idBytes, 0, Math.min(idBytes.length, 0xff));
        out.write(Math.min(urlBytes.length, 0xff));
        out.write(urlBytes, 0, Math.min(urlBytes.length, 0xff));
    }

    // ---------------------------------------------------------------- bytes

    /** Reads the numbers of a frame in order. */
    public static final class Reader {

        private final byte[] mData;

        private int mAt;

        public Reader(byte[] data, int at) {
            mData = data;
            mAt = at;
        }

        public int u8() {
            return mData[mAt++] & 0xff;
        }

        public int u16() {
            int v = int16(mData, mAt);
            mAt += 2;
            return v;
        }

        public int s16() {
            return (short) u16();
        }

        public long u32() {
            long v = int32(mData, mAt);
            mAt += 4;
            return v;
        }

        public byte[] bytes(int len) {
            if (mAt + len > mData.length) {
                throw new ArrayIndexOutOfBoundsException(mAt + len);
            }
            byte[] out = new byte[len];
            System.arraycopy(mData, mAt, out, 0, len);
            mAt += len;
            return out;
        }
    }

    public static void writeInt16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write(value >> 8 & 0xff);
    }

    public static void writeInt32(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 4; i++) {
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    /** The bytes cut or zero filled to the size. */
    public static byte[] fixed(byte[] data, int size) {
        byte[] out = new byte[size];
        if (data != null) {
            System.arraycopy(data, 0, out, 0, Math.min(data.length, size));
        }
        return out;
    }

    /** The bytes up to the first zero. */
    public static byte[] trimZeros(byte[] data) {
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        byte[] out = new byte[len];
        System.arraycopy(data, 0, out, 0, len);
        return out;
    }

    private static byte[] macBytes(String mac) {
        if (mac == null) {
            return null;
        }
        String plain = mac.replace(":", "").replace("-", "");
        byte[] out = new byte[plain.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(plain.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static int int16(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
    }

    private static long int32(byte[] data, int at) {
        return (data[at] & 0xffL) | (data[at + 1] & 0xffL) << 8 | (data[at + 2] & 0xffL) << 16 | (data[at + 3] & 0xffL) << 24;
    }
}
