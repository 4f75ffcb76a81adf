/*
 * Stand-in for the maker's SDK entry point cn.com.broadlink.sdk.BLLet (the SDK can't be had).
 * Its Controller keeps simulated devices in memory in place of the maker's devices on the local
 * network: configuring one (Wi-Fi or AP config, on a network that is there: a simulated one or the
 * phone's) brings up a device, probing reports the devices
 * that are up, add/pair/remove keep the SDK's list, standard control "set" stores each attribute
 * and "get" answers what was stored, passthrough answers from what was sent and stored, and
 * firmware, script and UI versions and files come from the stand-in's own values (a script holds the
 * product's profile, fetched from the cloud stand-in). The app hears
 * of probed devices through Controller.setOnDeviceScanListener; tests and the launcher bring up
 * devices with Controller.addSimulatedDevice / addSimulatedSubDevice, and a gateway's scan for a
 * sub-product brings one of it into range. A camera of the maker (cloud.ProductEndpoints.PID_HOME_CAMERA)
 * that joins a network comes up on the camera platform stand-in too, its mac its serial.
 * The licence stays the placeholder it is given; no key is made or checked here.
 */
package cn.com.broadlink.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLConfigParam;
import cn.com.broadlink.sdk.data.controller.BLAPInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLGetAPListResult;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLDeviceConfigParam;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLAPConfigResult;
import cn.com.broadlink.sdk.result.controller.BLDeviceConfigResult;
import cn.com.broadlink.sdk.result.controller.BLDeviceTimeResult;
import cn.com.broadlink.sdk.result.controller.BLDownloadScriptResult;
import cn.com.broadlink.sdk.result.controller.BLDownloadUIResult;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;
import cn.com.broadlink.sdk.result.controller.BLPairResult;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.broadlink.sdk.result.controller.BLQueryResoureVersionResult;
import cn.com.broadlink.sdk.result.controller.BLResourceVersion;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevAddResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

public final class BLLet {

    /** Device not on the network (the SDK's "device offline"). */
    public static final int ERR_DEVICE_OFFLINE = -3;

    /** A request the device could not read. */
    public static final int ERR_DATA = -4007;

    private static String mLicense = "";

    private static File mBaseDir;

    private static Context mContext;

    private BLLet() {
    }

    /**
     * Starts the SDK with the app's licence (kept as given), its channel and settings;
     * "SDK_FILE_PATH" names the folder for the SDK's files (else the app's files folder). Probing
     * starts too.
     */
    public static void init(Context context, String license, String channel, BLConfigParam config) {
        mLicense = license == null ? "" : license;
        mContext = context == null ? null : context.getApplicationContext();
        String path = config == null ? null : config.get("SDK_FILE_PATH");
        if (path != null && path.length() > 0) {
            mBaseDir = new File(path, "let");
        } else if (context != null && context.getFilesDir() != null) {
            mBaseDir = new File(context.getFilesDir(), "let");
        }
        // Probing the local network runs from the start; the app only restarts it after a
        // configuration.
        Controller.startProbe(3000);
    }

    /** The licence id the app sends with its cloud requests: the licence it was started with. */
    public static String getLicenseId() {
        return mLicense;
    }

    static File baseDir() {
        if (mBaseDir == null) {
            mBaseDir = new File(System.getProperty("java.io.tmpdir"), "let");
        }
        return mBaseDir;
    }

    /** Device control, over the simulated devices. */
    public static final class Controller {

        /** Told of each device a probe finds (newconfig set while it has just been configured). */
        public interface DeviceScanListener {
            void onDeviceUpdate(BLDNADevice device, boolean isNewConfig);
        }

        /** Answers raw passthrough bytes for the devices of one product. */
        public interface PassthroughResponder {
            byte[] answer(BLDNADevice device, byte[] sent, Map<String, Object> store);
        }

        /**
         * Answers standard controls for the devices of one product whose attributes are commands
         * rather than values; null leaves the control to the plain store.
         */
        public interface ControlResponder {
            BLStdData answer(BLDNADevice device, BLStdControlParam param, Map<String, ArrayList<BLStdData.Value>> attrs);
        }

        /** Product of the devices that configuration brings up when none is set (a smart plug). */
        public static final String DEFAULT_CONFIG_PID = "00000000000000000000000011270000";

        /** The Wi-Fi network the simulation starts with (WPA2). */
        public static final String DEFAULT_NETWORK = "Home-WiFi";

        private static final String FIRST_FIRMWARE = "10000";

        private static final String RESOURCE_VERSION = "1";

        /** Every simulated device on the network, by did. */
        private static final Map<String, SimDevice> sDevices = new LinkedHashMap<String, SimDevice>();

        /** The Wi-Fi networks around the simulated devices, by SSID. */
        private static final Map<String, BLAPInfo> sNetworks = new LinkedHashMap<String, BLAPInfo>();

        static {
            addSimulatedNetwork(DEFAULT_NETWORK, 4, 60);
        }

        private static final Map<String, PassthroughResponder> sResponders = new LinkedHashMap<String, PassthroughResponder>();

        private static final Map<String, ControlResponder> sControlResponders = new LinkedHashMap<String, ControlResponder>();

        private static DeviceScanListener sScanListener;

        private static volatile boolean sProbing;

        private static Timer sProbeTimer;

        private static boolean sRespondersRegistered;

        private static String sConfigPid;

        private static String sLastProductPid;

        private static String sFamilyId;

        private static int sNextAddress = 100;

        private Controller() {
        }

        /** One device on the simulated network. */
        private static final class SimDevice {
            final BLDNADevice info;
            /** Standard attributes: name to values, in the order first set. */
            final Map<String, ArrayList<BLStdData.Value>> attrs = new LinkedHashMap<String, ArrayList<BLStdData.Value>>();
            /** What passthrough requests stored. */
            final Map<String, Object> store = new LinkedHashMap<String, Object>();
            /** Sub-devices, for a gateway, by did. */
            final Map<String, SimDevice> subDevs = new LinkedHashMap<String, SimDevice>();
            /** Sub-devices a gateway in scan mode has heard and not yet added. */
            final Map<String, SimDevice> newSubDevs = new LinkedHashMap<String, SimDevice>();
            boolean added;
            boolean paired;
            boolean subScanning;
            String firmware = FIRST_FIRMWARE;

            SimDevice(BLDNADevice info) {
                this.info = info;
            }
        }

        // ---------------------------------------------------------------- for tests and the launcher

        /**
         * Brings up a simulated device of a product on the network, as a configured device would
         * be, and returns it (not yet added to the SDK's list).
         */
        public static synchronized BLDNADevice addSimulatedDevice(String pid, String name) {
            SimDevice dev = bringUp(pid, name, null);
            return copy(dev.info);
        }

        /**
         * Brings up a simulated sub-device of a product under a gateway; the gateway hears it in
         * its next sub-device scan.
         */
        public static synchronized BLDNADevice addSimulatedSubDevice(String gatewayDid, String pid, String name) {
            SimDevice gateway = sDevices.get(gatewayDid);
            if (gateway == null) {
                return null;
            }
            BLDNADevice info = newDeviceInfo(pid, name);
            info.setpDid(gatewayDid);
            gateway.newSubDevs.put(info.getDid(), new SimDevice(info));
            return copy(info);
        }

        /** The values stored for one standard attribute of a device, or null. */
        public static synchronized List<Object> simulatedValues(String did, String param) {
            SimDevice dev = find(did, null);
            if (dev == null || dev.attrs.get(param) == null) {
                return null;
            }
            List<Object> vals = new ArrayList<Object>();
            for (BLStdData.Value v : dev.attrs.get(param)) {
                vals.add(v.getVal());
            }
            return vals;
        }

        /** Puts a Wi-Fi network (SSID, security type, signal) around the simulated devices. */
        public static synchronized void addSimulatedNetwork(String ssid, int type, int rssi) {
            sNetworks.put(ssid, new BLAPInfo(ssid, type, rssi));
        }

        /** Sets the product that configuration brings up next (else the product last fetched). */
        public static synchronized void setConfigPid(String pid) {
            sConfigPid = pid;
        }

        /** Sets how the devices of one product answer passthrough bytes. */
        public static synchronized void setPassthroughResponder(String pid, PassthroughResponder responder) {
            sResponders.put(pid, responder);
        }

        /** Sets how the devices of one product answer standard controls. */
        public static synchronized void setControlResponder(String pid, ControlResponder responder) {
            sControlResponders.put(pid, responder);
        }

        /** Sets who is told of the devices that probing finds. */
        public static synchronized void setOnDeviceScanListener(DeviceScanListener listener) {
            sScanListener = listener;
        }

        /** Takes every simulated device off the network and clears the SDK's state. */
        public static synchronized void resetSimulation() {
            sDevices.clear();
            sNetworks.clear();
            addSimulatedNetwork(DEFAULT_NETWORK, 4, 60);
            sProbing = false;
            if (sProbeTimer != null) {
                sProbeTimer.cancel();
                sProbeTimer = null;
            }
            sConfigPid = null;
            sLastProductPid = null;
            sFamilyId = null;
        }

        // ---------------------------------------------------------------- probing and the device list

        /**
         * Starts probing the network: each device that is up is reported to the scan listener now
         * and again every interval (at least a second) on a background timer.
         */
        public static void startProbe(int interval) {
            sProbing = true;
            synchronized (Controller.class) {
                if (sProbeTimer != null) {
                    sProbeTimer.cancel();
                }
                sProbeTimer = new Timer("BLLet-probe", true);
                long period = Math.max(1000, interval);
                sProbeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        probeOnce();
                    }
                }, period, period);
            }
            probeOnce();
        }

        private static void probeOnce() {
            List<BLDNADevice> found = new ArrayList<BLDNADevice>();
            synchronized (Controller.class) {
                for (SimDevice dev : sDevices.values()) {
                    found.add(copy(dev.info));
                }
            }
            for (BLDNADevice device : found) {
                report(device);
            }
        }

        public static synchronized void addDevice(BLDNADevice device) {
            if (device == null || device.getDid() == null) {
                return;
            }
            SimDevice gateway = device.getpDid() == null ? null : sDevices.get(device.getpDid());
            if (gateway != null) {
                // A sub-device the app knows from before stays under its gateway.
                SimDevice sub = gateway.subDevs.get(device.getDid());
                if (sub == null) {
                    sub = new SimDevice(copy(device));
                    gateway.subDevs.put(device.getDid(), sub);
                }
                sub.added = true;
                return;
            }
            SimDevice dev = sDevices.get(device.getDid());
            if (dev == null) {
                // A device the app knows from before (its list or a QR code) is on the network too.
                dev = new SimDevice(copy(device));
                if (dev.info.getLanaddr() == null) {
                    dev.info.setLanaddr(nextAddress());
                }
                sDevices.put(device.getDid(), dev);
            }
            if (device.getKey() != null) {
                dev.info.setKey(device.getKey());
                dev.info.setId(device.getId());
            }
            if (device.getName() != null) {
                dev.info.setName(device.getName());
            }
            dev.added = true;
        }

        public static synchronized void removeDevice(String did) {
            SimDevice dev = find(did, null);
            if (dev != null) {
                dev.added = false;
            }
        }

        public static synchronized void removeAllDevice() {
            for (SimDevice dev : sDevices.values()) {
                dev.added = false;
            }
        }

        public static synchronized void setCurrentFamilyId(String familyId) {
            sFamilyId = familyId;
        }

        /** 1: online on the local network; 0: a device the SDK was not given or the network doesn't have. */
        public static synchronized int queryDeviceState(String did) {
            SimDevice dev = find(did, null);
            return dev != null && dev.added ? 1 : 0;
        }

        public static synchronized String queryDeviceIp(String did) {
            SimDevice dev = sDevices.get(did);
            return dev == null ? null : dev.info.getLanaddr();
        }

        /** Pairing hands out a terminal id and key, kept by the device (the same on each pairing). */
        public static synchronized BLPairResult pair(BLDNADevice device) {
            BLPairResult result = new BLPairResult();
            SimDevice dev = device == null ? null : sDevices.get(device.getDid());
            if (dev == null) {
                result.setStatus(ERR_DEVICE_OFFLINE);
                result.setMsg("device offline");
                return result;
            }
            if (!dev.paired) {
                dev.info.setId(1);
                dev.info.setKey(dev.info.getDid().substring(0, Math.min(16, dev.info.getDid().length()))
                        + Long.toHexString(System.nanoTime() & 0xffffffffL));
                dev.paired = true;
            }
            // A paired device is in use: it no longer announces itself as newly configured.
            dev.info.setNewconfig(false);
            result.setId(dev.info.getId());
            result.setKey(dev.info.getKey());
            result.setMsg("success");
            return result;
        }

        public static synchronized BLBaseResult bindWithServer(BLDNADevice device) {
            SimDevice dev = device == null ? null : sDevices.get(device.getDid());
            if (dev == null) {
                return fail(new BLBaseResult(), ERR_DEVICE_OFFLINE, "device offline");
            }
            dev.store.put("bound", Boolean.TRUE);
            return ok(new BLBaseResult());
        }

        public static synchronized BLBaseResult updateDeviceInfo(String did, String name, boolean lock) {
            SimDevice dev = sDevices.get(did);
            if (dev == null) {
                return fail(new BLBaseResult(), ERR_DEVICE_OFFLINE, "device offline");
            }
            dev.info.setName(name);
            dev.info.setLock(lock);
            return ok(new BLBaseResult());
        }

        // ---------------------------------------------------------------- configuration

        /**
         * Wi-Fi (smart) configuration: the device of the product being added joins the network
         * named in the param and comes up, new-config set; a network that isn't there leaves it
         * offline.
         */
        public static BLDeviceConfigResult deviceConfig(BLDeviceConfigParam param) {
            BLDeviceConfigResult result = new BLDeviceConfigResult();
            if (param == null || param.getSsid() == null || param.getSsid().length() == 0) {
                return fail(result, ERR_DATA, "no ssid");
            }
            if (!networkThere(param.getSsid())) {
                return fail(result, ERR_DEVICE_OFFLINE, "no network " + param.getSsid());
            }
            SimDevice dev;
            synchronized (Controller.class) {
                dev = bringUp(configPid(), null, param.getSsid());
            }
            result.setDid(dev.info.getDid());
            result.setDevaddr(dev.info.getLanaddr());
            result.setMsg("success");
            report(copy(dev.info));
            return result;
        }

        /** Nothing to cancel: a simulated device joins at once, so configuration has returned. */
        public static void deviceConfigCancel() {
        }

        /** The Wi-Fi networks a device in AP mode sees: the simulated ones and those devices joined. */
        public static synchronized BLGetAPListResult deviceAPList(int timeout) {
            BLGetAPListResult result = new BLGetAPListResult();
            for (BLAPInfo network : sNetworks.values()) {
                result.getList().add(new BLAPInfo(network.getSsid(), network.getType(), network.getRssi()));
            }
            result.setMsg("success");
            return result;
        }

        /**
         * AP configuration: the device sends itself to the named network and comes up; a network
         * that isn't there leaves it offline.
         */
        public static BLAPConfigResult deviceAPConfig(String ssid, String password, int type, BLConfigParam config) {
            BLAPConfigResult result = new BLAPConfigResult();
            if (ssid == null || ssid.length() == 0) {
                return fail(result, ERR_DATA, "no ssid");
            }
            if (!networkThere(ssid)) {
                return fail(result, ERR_DEVICE_OFFLINE, "no network " + ssid);
            }
            SimDevice dev;
            synchronized (Controller.class) {
                dev = bringUp(configPid(), null, ssid);
            }
            result.setDid(dev.info.getDid());
            result.setMsg("success");
            report(copy(dev.info));
            return result;
        }

        /** Whether a network of that SSID is around: one of the simulated ones or the phone's own. */
        private static synchronized boolean networkThere(String ssid) {
            if (sNetworks.containsKey(ssid)) {
                return true;
            }
            WifiManager wifi = mContext == null ? null : (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo phone = wifi == null ? null : wifi.getConnectionInfo();
            return phone != null && ssid.equals(phone.getSSID().replace("\"", ""));
        }

        // ---------------------------------------------------------------- control

        /**
         * Standard control of a device the SDK was given: "get" answers the stored values of the
         * attributes asked for (all when none is named; an attribute never set has no values);
         * "set" (or no act) stores each attribute's values and answers them. A product with a
         * control responder answers first.
         */
        public static synchronized BLStdControlResult dnaControl(String did, String sdid, BLStdControlParam param) {
            BLStdControlResult result = new BLStdControlResult();
            SimDevice dev = find(did, sdid);
            if (dev == null || !dev.added) {
                return fail(result, ERR_DEVICE_OFFLINE, "device offline");
            }
            if (param == null) {
                return fail(result, ERR_DATA, "no param");
            }
            registerResponders();
            ControlResponder responder = sControlResponders.get(dev.info.getPid());
            BLStdData data = responder == null ? null : responder.answer(copy(dev.info), param, dev.attrs);
            if (data == null) {
                data = "get".equals(param.getAct()) ? stdGet(dev, param) : stdSet(dev, param);
            }
            result.setData(data);
            result.setMsg("success");
            return result;
        }

        private static BLStdData stdGet(SimDevice dev, BLStdControlParam param) {
            BLStdData data = new BLStdData();
            List<String> names = param.getParams().isEmpty()
                    ? new ArrayList<String>(dev.attrs.keySet()) : param.getParams();
            for (String name : names) {
                ArrayList<BLStdData.Value> vals = dev.attrs.get(name);
                data.getParams().add(name);
                data.getVals().add(vals == null ? new ArrayList<BLStdData.Value>() : copyValues(vals));
            }
            return data;
        }

        /** "set", and a control that names no act: each attribute takes its values. */
        private static BLStdData stdSet(SimDevice dev, BLStdControlParam param) {
            BLStdData data = new BLStdData();
            for (int i = 0; i < param.getParams().size(); i++) {
                ArrayList<BLStdData.Value> vals = i < param.getVals().size()
                        ? copyValues(param.getVals().get(i)) : new ArrayList<BLStdData.Value>();
                dev.attrs.put(param.getParams().get(i), vals);
                data.getParams().add(param.getParams().get(i));
                data.getVals().add(copyValues(vals));
            }
            return data;
        }

        /**
         * Standard control in JSON: param is {"act":..,"params":[..],"vals":[[{"idx":..,"val":..}]]};
         * the answer is {"status":..,"msg":..,"data":{"params":..,"vals":..}}.
         */
        public static String dnaControl(String did, String sdid, String ctrlKey, String param, BLConfigParam config) {
            BLStdControlParam stdParam;
            try {
                stdParam = JSON.parseObject(param, BLStdControlParam.class);
            } catch (Exception e) {
                stdParam = null;
            }
            BLStdControlResult result = stdParam == null
                    ? fail(new BLStdControlResult(), ERR_DATA, "bad param") : dnaControl(did, sdid, stdParam);
            JSONObject out = new JSONObject();
            out.put("status", result.getStatus());
            out.put("msg", result.getMsg());
            if (result.getData() != null) {
                out.put("data", JSON.toJSON(result.getData()));
            }
            return out.toJSONString();
        }

        /**
         * The bytes of a standard control for the device to run later (a scene or a sensor's
         * trigger): the control as JSON.
         */
        public static byte[] dnaControlData(String did, String sdid, BLStdControlParam param) {
            if (param == null) {
                return null;
            }
            JSONObject out = new JSONObject();
            out.put("did", did);
            out.put("sdid", sdid);
            out.put("act", param.getAct());
            out.put("params", param.getParams());
            out.put("vals", JSON.toJSON(param.getVals()));
            return out.toJSONString().getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Raw bytes to a device the SDK was given. Requests framed "LEN:<n>\n<json>" carry a JSON
         * command that the device runs on what it stores; "SLEN:<n>\n<index><data>" stores data
         * under an index; other bytes go to the product's responder if one is set, else the device
         * echoes them.
         */
        public static synchronized BLPassthroughResult dnaPassthrough(String did, String sdid, byte[] data) {
            BLPassthroughResult result = new BLPassthroughResult();
            SimDevice dev = find(did, sdid);
            if (dev == null || !dev.added) {
                return fail(result, ERR_DEVICE_OFFLINE, "device offline");
            }
            if (data == null) {
                return fail(result, ERR_DATA, "no data");
            }
            byte[] answer;
            String text = new String(data, StandardCharsets.ISO_8859_1);
            if (text.startsWith("LEN:") && text.indexOf('\n') > 0) {
                answer = jsonCommand(dev, new String(data, text.indexOf('\n') + 1,
                        data.length - text.indexOf('\n') - 1, StandardCharsets.UTF_8));
            } else if (text.startsWith("SLEN:") && text.indexOf('\n') > 0) {
                int start = text.indexOf('\n') + 1;
                int len = Integer.parseInt(text.substring(5, start - 1).trim());
                if (start + len > data.length || len < 1) {
                    return fail(result, ERR_DATA, "bad frame");
                }
                byte[] body = new byte[len - 1];
                System.arraycopy(data, start + 1, body, 0, body.length);
                dev.store.put("data." + (data[start] & 0xff), body);
                answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            } else {
                registerResponders();
                PassthroughResponder responder = sResponders.get(dev.info.getPid());
                answer = responder != null ? responder.answer(copy(dev.info), data, dev.store) : data.clone();
            }
            if (answer == null) {
                return fail(result, ERR_DATA, "no answer");
            }
            result.setData(answer);
            result.setMsg("success");
            return result;
        }

        /** Runs one JSON command on a device's store and answers in JSON. */
        private static byte[] jsonCommand(SimDevice dev, String json) {
            JSONObject cmd;
            try {
                cmd = JSON.parseObject(json.trim());
            } catch (Exception e) {
                cmd = null;
            }
            JSONObject out = new JSONObject();
            if (cmd == null) {
                out.put("code", ERR_DATA);
                return out.toJSONString().getBytes(StandardCharsets.UTF_8);
            }
            String command = cmd.getString("command");
            if ("addifttt".equals(command)) {
                dev.store.put("item." + cmd.getIntValue("index"), cmd);
                out.put("code", 0);
            } else if ("delifttt".equals(command)) {
                out.put("code", dev.store.remove("item." + cmd.getIntValue("index")) != null ? 0 : -1);
                dev.store.remove("data." + (cmd.getIntValue("index") & 0xff));
            } else if ("getifttt_count".equals(command)) {
                JSONArray indexes = new JSONArray();
                for (String key : dev.store.keySet()) {
                    if (key.startsWith("item.")) {
                        indexes.add(Integer.parseInt(key.substring(5)));
                    }
                }
                out.put("code", 0);
                out.put("count", indexes.size());
                out.put("index", indexes);
            } else if ("getifttt_item".equals(command)) {
                Object item = dev.store.get("item." + cmd.getIntValue("index"));
                if (item == null) {
                    out.put("code", -1);
                } else {
                    out.putAll((JSONObject) item);
                    out.remove("command");
                    out.put("code", 0);
                }
            } else if ("get_serial_number".equals(command)) {
                out.put("code", 0);
                out.put("serial_number", dev.info.getMac() == null ? dev.info.getDid() : dev.info.getMac().replace(":", ""));
            } else if (command != null) {
                // Any other command stores its fields, and a "get..." command answers them.
                if (command.startsWith("get")) {
                    Object stored = dev.store.get("cmd." + command.substring(3));
                    if (stored != null) {
                        out.putAll((JSONObject) stored);
                    }
                } else {
                    dev.store.put("cmd." + command.replaceFirst("^set", ""), cmd);
                }
                out.remove("command");
                out.put("code", 0);
            } else {
                out.put("code", ERR_DATA);
            }
            return out.toJSONString().getBytes(StandardCharsets.UTF_8);
        }

        public static synchronized BLDeviceTimeResult queryDeviceTime(String did) {
            BLDeviceTimeResult result = new BLDeviceTimeResult();
            if (find(did, null) == null) {
                return fail(result, ERR_DEVICE_OFFLINE, "device offline");
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            TimeZone zone = TimeZone.getDefault();
            format.setTimeZone(zone);
            int offsetHours = zone.getRawOffset() / 3600000;
            result.setTime((offsetHours >= 0 ? "+" : "") + offsetHours + "-" + format.format(new Date()));
            result.setDifftime(0);
            result.setMsg("success");
            return result;
        }

        // ---------------------------------------------------------------- firmware

        public static synchronized BLFirmwareVersionResult queryFirmwareVersion(String did) {
            BLFirmwareVersionResult result = new BLFirmwareVersionResult();
            SimDevice dev = sDevices.get(did);
            if (dev == null) {
                return fail(result, ERR_DEVICE_OFFLINE, "device offline");
            }
            result.setVersion(dev.firmware);
            result.setMsg("success");
            return result;
        }

        /**
         * The device takes the firmware at the URL; its version is the number in the file name
         * (".../fw_10045.bin" gives 10045), else one more than the version it had.
         */
        public static synchronized BLBaseResult updateFirmware(String did, String url) {
            SimDevice dev = sDevices.get(did);
            if (dev == null) {
                return fail(new BLBaseResult(), ERR_DEVICE_OFFLINE, "device offline");
            }
            return upgrade(dev, url);
        }

        public static synchronized BLFirmwareVersionResult devSubDevVersion(String did, String subDid, BLConfigParam config) {
            BLFirmwareVersionResult result = new BLFirmwareVersionResult();
            SimDevice sub = subDevice(did, subDid);
            if (sub == null) {
                return fail(result, ERR_DEVICE_OFFLINE, "device offline");
            }
            result.setVersion(sub.firmware);
            result.setMsg("success");
            return result;
        }

        public static synchronized BLBaseResult devSubDevUpgradeFirmware(String did, String subDid, String url, BLConfigParam config) {
            SimDevice sub = subDevice(did, subDid);
            if (sub == null) {
                return fail(new BLBaseResult(), ERR_DEVICE_OFFLINE, "device offline");
            }
            return upgrade(sub, url);
        }

        private static BLBaseResult upgrade(SimDevice dev, String url) {
            if (url == null || url.length() == 0) {
                return fail(new BLBaseResult(), ERR_DATA, "no url");
            }
            String name = url.substring(url.lastIndexOf('/') + 1);
            String digits = name.replaceAll("^\\D*(\\d+).*$", "$1");
            if (digits.length() > 0 && digits.matches("\\d{1,9}")) {
                dev.firmware = String.valueOf(Integer.parseInt(digits));
            } else {
                dev.firmware = String.valueOf(Integer.parseInt(dev.firmware) + 1);
            }
            return ok(new BLBaseResult());
        }

        // ---------------------------------------------------------------- product scripts and UIs

        public static BLQueryResoureVersionResult queryScriptVersion(String pid) {
            noteProduct(pid);
            List<String> pids = new ArrayList<String>();
            pids.add(pid);
            return versions(pids);
        }

        public static BLQueryResoureVersionResult queryScriptVersion(List<String> pids) {
            return versions(pids);
        }

        public static BLQueryResoureVersionResult queryUIVersion(String pid) {
            noteProduct(pid);
            List<String> pids = new ArrayList<String>();
            pids.add(pid);
            return versions(pids);
        }

        public static BLQueryResoureVersionResult queryUIVersion(List<String> pids) {
            return versions(pids);
        }

        private static BLQueryResoureVersionResult versions(List<String> pids) {
            BLQueryResoureVersionResult result = new BLQueryResoureVersionResult();
            if (pids != null) {
                for (String pid : pids) {
                    if (pid != null) {
                        result.getVersions().add(new BLResourceVersion(pid, RESOURCE_VERSION));
                    }
                }
            }
            result.setMsg("success");
            return result;
        }

        /** Folder of the products' UI pages. */
        public static String queryUIPath() {
            File dir = new File(BLLet.baseDir(), "drpresets");
            dir.mkdirs();
            return dir.getAbsolutePath();
        }

        /** Where the product's control script is saved. */
        public static String queryScriptPath(String pid) {
            return new File(new File(BLLet.baseDir(), "script"), pid + ".script").getAbsolutePath();
        }

        /** The line of a saved script that holds the product's profile. */
        private static final String PROFILE_LINE = "-- profile: ";

        /** The profile of a product, from its saved script; null before the script is fetched. */
        public static String queryProfileByPid(String pid) {
            if (pid == null) {
                return null;
            }
            File file = new File(queryScriptPath(pid));
            if (!file.exists()) {
                return null;
            }
            try {
                String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                for (String line : text.split("\n")) {
                    if (line.startsWith(PROFILE_LINE)) {
                        return line.substring(PROFILE_LINE.length());
                    }
                }
            } catch (IOException e) {
                return null;
            }
            return null;
        }

        /** The profile of a device (or sub-device), by its product. */
        public static String queryProfile(String did) {
            SimDevice dev;
            synchronized (Controller.class) {
                dev = find(did, null);
            }
            return dev == null ? null : queryProfileByPid(dev.info.getPid());
        }

        /**
         * The product's profile as the maker's cloud serves it with the script
         * (GET /sdk/product_script?pid= on the cloud named by the cloud.port setting); null when
         * the cloud is not there or has no such product.
         */
        private static String fetchProfile(String pid) {
            String port = System.getProperty("cloud.port");
            if (port == null || port.length() == 0 || "0".equals(port)) {
                return null;
            }
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(
                        "http://127.0.0.1:" + port + "/sdk/product_script?pid=" + pid).openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                if (conn.getResponseCode() != 200) {
                    conn.disconnect();
                    return null;
                }
                java.io.InputStream in = conn.getInputStream();
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                conn.disconnect();
                String profile = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
                return profile.isEmpty() ? null : profile.replace("\n", " ");
            } catch (IOException e) {
                return null;
            }
        }

        /** Saves the product's control script (with its profile, as the cloud serves it). */
        public static BLDownloadScriptResult downloadScript(String pid) {
            BLDownloadScriptResult result = new BLDownloadScriptResult();
            if (pid == null) {
                return fail(result, ERR_DATA, "no pid");
            }
            noteProduct(pid);
            File file = new File(queryScriptPath(pid));
            String profile = fetchProfile(pid);
            try {
                write(file, "-- script " + RESOURCE_VERSION + " of product " + pid + "\n"
                        + (profile == null ? "" : PROFILE_LINE + profile + "\n"));
            } catch (IOException e) {
                return fail(result, ERR_DATA, e.getMessage());
            }
            result.setSavePath(file.getAbsolutePath());
            result.setMsg("success");
            return result;
        }

        /**
         * Saves the product's UI: its folder under queryUIPath holds the page app.html, the page
         * deviceParam.html that picks a command for a scene or a linkage, and their
         * texts en/strings.js, which describe ("intfs") the interfaces its profile declares.
         */
        public static BLDownloadUIResult downloadUI(String pid) {
            BLDownloadUIResult result = new BLDownloadUIResult();
            if (pid == null) {
                return fail(result, ERR_DATA, "no pid");
            }
            noteProduct(pid);
            File dir = new File(queryUIPath(), pid);
            try {
                for (String page : new String[] {"app.html", "deviceParam.html"}) {
                    write(new File(dir, page), "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                            + "<script src=\"../cordova.js\"></script><script src=\"en/strings.js\"></script>"
                            + "</head><body><h1>" + pid + "</h1><pre id=\"out\"></pre></body></html>\n");
                }
                JSONObject strings = new JSONObject(true);
                strings.put("pid", pid);
                strings.put("intfs", describeIntfs(fetchProfile(pid)));
                write(new File(new File(dir, "en"), "strings.js"), "var strings = " + strings.toJSONString() + ";\n");
            } catch (IOException e) {
                return fail(result, ERR_DATA, e.getMessage());
            }
            result.setSavePath(dir.getAbsolutePath());
            result.setMsg("success");
            return result;
        }

        /**
         * Describes each interface of the profile's first suid: its name is that of the group
         * holding it, else its own; a listed (not range) interface's values are named, 0 and 1
         * "off" and "on" when it lists no other, else each by its number.
         */
        private static JSONObject describeIntfs(String profile) {
            JSONObject described = new JSONObject(true);
            JSONObject parsed = profile == null ? null : JSON.parseObject(profile);
            JSONArray suids = parsed == null ? null : parsed.getJSONArray("suids");
            JSONObject intfs = suids == null || suids.isEmpty() ? null : suids.getJSONObject(0).getJSONObject("intfs");
            JSONArray groups = parsed == null ? null : parsed.getJSONArray("groups");
            for (Map.Entry<String, Object> intf : intfs == null ? new JSONObject().entrySet() : intfs.entrySet()) {
                JSONObject one = new JSONObject(true);
                one.put("name", intf.getKey());
                for (int g = 0; groups != null && g < groups.size(); g++) {
                    JSONArray params = groups.getJSONObject(g).getJSONArray("params");
                    if (params != null && params.contains(intf.getKey())) {
                        one.put("name", groups.getJSONObject(g).getString("name"));
                    }
                }
                JSONArray entries = (JSONArray) intf.getValue();
                JSONArray in = entries == null || entries.isEmpty() ? null : entries.getJSONObject(0).getJSONArray("in");
                if (in != null && in.size() > 1 && in.getIntValue(0) != 2) {
                    List<Integer> listed = in.subList(1, in.size()).stream().map(v -> ((Number) v).intValue())
                            .collect(java.util.stream.Collectors.toList());
                    boolean onOff = listed.stream().allMatch(v -> v == 0 || v == 1);
                    JSONObject values = new JSONObject(true);
                    for (int v : onOff ? java.util.Arrays.asList(0, 1) : listed) {
                        values.put(String.valueOf(v), onOff ? (v == 0 ? "off" : "on") : String.valueOf(v));
                    }
                    one.put("values", values);
                }
                described.put(intf.getKey(), one);
            }
            return described;
        }

        // ---------------------------------------------------------------- gateways and sub-devices

        public static synchronized BLBaseResult subDevScanStart(String did, String subPid) {
            SimDevice gateway = sDevices.get(did);
            if (gateway == null) {
                return fail(new BLBaseResult(), ERR_DEVICE_OFFLINE, "device offline");
            }
            gateway.subScanning = true;
            bringUpSubDevice(gateway, subPid);
            return ok(new BLBaseResult());
        }

        /**
         * A scan for a sub-product brings one of that product into the gateway's range (as
         * configuring brings up a Wi-Fi product) unless one it hasn't added is there already.
         */
        private static void bringUpSubDevice(SimDevice gateway, String subPid) {
            if (subPid == null) {
                return;
            }
            for (SimDevice sub : gateway.newSubDevs.values()) {
                if (subPid.equals(sub.info.getPid())) {
                    return;
                }
            }
            BLDNADevice info = newDeviceInfo(subPid, null);
            info.setpDid(gateway.info.getDid());
            gateway.newSubDevs.put(info.getDid(), new SimDevice(info));
        }

        public static synchronized BLBaseResult subDevScanStop(String did) {
            SimDevice gateway = sDevices.get(did);
            if (gateway == null) {
                return fail(new BLBaseResult(), ERR_DEVICE_OFFLINE, "device offline");
            }
            gateway.subScanning = false;
            return ok(new BLBaseResult());
        }

        /**
         * Sub-devices the gateway, in scan mode, has heard and not added (of one product when
         * subPid is given).
         */
        public static synchronized BLSubDevListResult devSubDevNewListQuery(String did, String subPid, int index, int count) {
            SimDevice gateway = sDevices.get(did);
            if (gateway == null) {
                return fail(new BLSubDevListResult(), ERR_DEVICE_OFFLINE, "device offline");
            }
            List<SimDevice> heard = new ArrayList<SimDevice>();
            for (SimDevice sub : gateway.subScanning ? gateway.newSubDevs.values() : new ArrayList<SimDevice>()) {
                if (subPid == null || subPid.equals(sub.info.getPid())) {
                    heard.add(sub);
                }
            }
            return page(heard, index, count);
        }

        public static synchronized BLSubDevListResult devSubDevListQuery(String did, int index, int count) {
            SimDevice gateway = sDevices.get(did);
            if (gateway == null) {
                return fail(new BLSubDevListResult(), ERR_DEVICE_OFFLINE, "device offline");
            }
            return page(new ArrayList<SimDevice>(gateway.subDevs.values()), index, count);
        }

        public static synchronized BLBaseResult subDevAdd(String did, BLDNADevice subDev) {
            SimDevice gateway = sDevices.get(did);
            if (gateway == null) {
                return fail(new BLBaseResult(), ERR_DEVICE_OFFLINE, "device offline");
            }
            if (subDev == null || subDev.getDid() == null) {
                return fail(new BLBaseResult(), ERR_DATA, "no sub-device");
            }
            SimDevice sub = gateway.newSubDevs.remove(subDev.getDid());
            if (sub == null) {
                sub = gateway.subDevs.get(subDev.getDid());
            }
            if (sub == null) {
                sub = new SimDevice(copy(subDev));
            }
            sub.info.setpDid(did);
            sub.added = true;
            gateway.subDevs.put(sub.info.getDid(), sub);
            return ok(new BLBaseResult());
        }

        public static synchronized BLSubDevAddResult devSubDevAddResultQuery(String did, String subDid) {
            BLSubDevAddResult result = new BLSubDevAddResult();
            SimDevice gateway = sDevices.get(did);
            if (gateway == null) {
                return fail(result, ERR_DEVICE_OFFLINE, "device offline");
            }
            boolean added = gateway.subDevs.containsKey(subDid);
            result.setSubdevStatus(added ? 0 : 1);
            result.setDownload_status(added ? 0 : 1);
            result.setMsg("success");
            return result;
        }

        public static synchronized BLBaseResult subDevDel(String did, String subDid) {
            SimDevice gateway = sDevices.get(did);
            if (gateway == null) {
                return fail(new BLBaseResult(), ERR_DEVICE_OFFLINE, "device offline");
            }
            if (gateway.subDevs.remove(subDid) == null) {
                return fail(new BLBaseResult(), ERR_DATA, "no such sub-device");
            }
            return ok(new BLBaseResult());
        }

        private static BLSubDevListResult page(List<SimDevice> all, int index, int count) {
            BLSubDevListResult result = new BLSubDevListResult();
            BLSubDevListResult.SubDevListInfo info = new BLSubDevListResult.SubDevListInfo();
            info.setTotal(all.size());
            info.setIndex(index);
            for (int i = Math.max(0, index); i < all.size() && i < index + count; i++) {
                info.getList().add(copy(all.get(i).info));
            }
            result.setData(info);
            result.setMsg("success");
            return result;
        }

        private static SimDevice subDevice(String did, String subDid) {
            SimDevice gateway = sDevices.get(did);
            return gateway == null ? null : gateway.subDevs.get(subDid);
        }

        // ---------------------------------------------------------------- helpers

        /** The device a call is for: a sub-device of the gateway when sdid names one. */
        private static SimDevice find(String did, String sdid) {
            if (did == null) {
                return null;
            }
            SimDevice dev = sDevices.get(did);
            if (dev != null && sdid != null && sdid.length() > 0 && !sdid.equals(did)) {
                return dev.subDevs.get(sdid);
            }
            if (dev == null) {
                // A sub-device addressed by its own did.
                for (SimDevice gateway : sDevices.values()) {
                    if (gateway.subDevs.containsKey(did)) {
                        return gateway.subDevs.get(did);
                    }
                }
            }
            return dev;
        }

        private static void registerResponders() {
            if (!sRespondersRegistered) {
                sRespondersRegistered = true;
                SimulatedDevices.registerAll();
            }
        }

        private static synchronized void noteProduct(String pid) {
            if (pid != null) {
                sLastProductPid = pid;
            }
        }

        private static String configPid() {
            if (sConfigPid != null) {
                return sConfigPid;
            }
            return sLastProductPid != null ? sLastProductPid : DEFAULT_CONFIG_PID;
        }

        private static SimDevice bringUp(String pid, String name, String ssid) {
            BLDNADevice info = newDeviceInfo(pid, name);
            info.setNewconfig(ssid != null);
            info.setLanaddr(nextAddress());
            SimDevice dev = new SimDevice(info);
            if (ssid != null) {
                dev.store.put("ssid", ssid);
                if (!sNetworks.containsKey(ssid)) {
                    addSimulatedNetwork(ssid, 4, 60);
                }
                if (cloud.ProductEndpoints.PID_HOME_CAMERA.equals(pid)) {
                    // a camera of the maker on the network is on the camera platform too, under its serial
                    cloud.CameraEndpoints.homeCameraJoinWifi(info.getMac().replace(":", ""), info.getName(), ssid);
                }
            }
            sDevices.put(info.getDid(), dev);
            return dev;
        }

        private static BLDNADevice newDeviceInfo(String pid, String name) {
            String mac = String.format(Locale.US, "%012x", (System.nanoTime() ^ (long) sDevices.size() << 40) & 0xffffffffffffL);
            BLDNADevice info = new BLDNADevice();
            info.setDid("00000000000000000000" + mac);
            info.setPid(pid);
            StringBuilder macText = new StringBuilder();
            for (int i = 0; i < 12; i += 2) {
                if (i > 0) {
                    macText.append(':');
                }
                macText.append(mac, i, i + 2);
            }
            info.setMac(macText.toString());
            info.setType(typeOf(pid));
            info.setName(name != null ? name : "Device " + mac.substring(8));
            return info;
        }

        /** The device type a pid holds: its digits 24..28, low byte first ("2127" gives 0x2721). */
        private static int typeOf(String pid) {
            if (pid == null || pid.length() < 28) {
                return 0;
            }
            try {
                int low = Integer.parseInt(pid.substring(24, 26), 16);
                int high = Integer.parseInt(pid.substring(26, 28), 16);
                return high << 8 | low;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private static String nextAddress() {
            return "192.168.1." + (sNextAddress++ % 250 + 2);
        }

        private static void report(BLDNADevice device) {
            DeviceScanListener listener = sScanListener;
            if (sProbing && listener != null) {
                listener.onDeviceUpdate(device, device.isNewconfig());
            }
        }

        private static ArrayList<BLStdData.Value> copyValues(List<BLStdData.Value> vals) {
            ArrayList<BLStdData.Value> out = new ArrayList<BLStdData.Value>();
            if (vals != null) {
                for (BLStdData.Value v : vals) {
                    out.add(new BLStdData.Value<Object>(v.getIdx(), v.getVal()));
                }
            }
            return out;
        }

        private static BLDNADevice copy(BLDNADevice d) {
            BLDNADevice c = new BLDNADevice();
            c.setDid(d.getDid());
            c.setpDid(d.getpDid());
            c.setPid(d.getPid());
            c.setMac(d.getMac());
            c.setName(d.getName());
            c.setType(d.getType());
            c.setLock(d.isLock());
            c.setPassword(d.getPassword());
            c.setId(d.getId());
            c.setKey(d.getKey());
            c.setExtend(d.getExtend());
            c.setNewconfig(d.isNewconfig());
            c.setLanaddr(d.getLanaddr());
            return c;
        }

        private static void write(File file, String text) throws IOException {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        }

        private static <T extends BLBaseResult> T ok(T result) {
            result.setStatus(0);
            result.setMsg("success");
            return result;
        }

        private static <T extends BLBaseResult> T fail(T result, int status, String msg) {
            result.setStatus(status);
            result.setMsg(msg);
            return result;
        }
    }
}
