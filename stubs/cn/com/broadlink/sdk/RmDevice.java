/*
 * Part of the stand-in for the maker's SDK (not the maker's code): how the simulated IR remotes
 * (RM products) answer standard controls, beyond the plain store of BLLet.Controller.
 * - "irdastudy" / "rfscanstudy" (set) enter learning; the next "irda" get answers the code of the
 *   button the user presses on a remote in front of the RM (pressRemote()) and ends learning; with
 *   no remote pressed, each learning gets a code of its own (one no air conditioner of the cloud's
 *   code library recognises). The code learned is printed "[rm] did learns code". Outside learning
 *   "irda" is left to the store (the last code sent).
 * - "irda" (set) sends a code: each is logged (sentCodes(), and printed "[rm] did sends code") and
 *   stored.
 * - "rmtimer" (set) adds a timer "0|enable|hour|min|repeat|name|count|len:delay@..|codes" under a
 *   new index, kept as "index|enable|hour|min|repeat|name" in the "rmtimer" values that "get"
 *   answers; "delrmtimer" (set) with an index removes that timer.
 * - "rfscan" (set) starts looking for the frequency of an RF remote; "rfscan" (get) answers 1 (found)
 *   while a remote is pressed in front of it (pressRemote() with a code), else 4 (not found);
 *   "rfcancelstudy" (set) leaves scanning and learning.
 * - "envtemp" (get) answers the room temperature "degrees|tenths" (26.0 unless a test sets it).
 * - "lb_online1", "tempsensor", "humsensor" (get): its sensor is attached (1), the room temperature and
 *   humidity (55.0 %) in hundredths. A get of "tempsensor" or "humsensor" reports these readings to
 *   the cloud's data service (cloud.RmAcEndpoints.addStatusSample), as the device does.
 */
package cn.com.broadlink.sdk;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

import cloud.RmAcEndpoints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RmDevice {

    /** The RM products. */
    public static final String[] RM_PIDS = {
            "00000000000000000000000012270000", "0000000000000000000000002a270000",
            "0000000000000000000000009d270000", "00000000000000000000000087270000",
            "00000000000000000000000083270000"};

    private static final Set<String> HANDLED = new HashSet<String>(Arrays.asList(
            "irdastudy", "rfscanstudy", "irda", "rmtimer", "delrmtimer", "envtemp", "rfscan", "rfcancelstudy",
            "lb_online1", "tempsensor", "humsensor"));

    /** Per did: whether it is learning. */
    private static final Set<String> sLearning = new HashSet<String>();

    /** Per did: the code (hex) the remote in front of it sends when a button is pressed. */
    private static final Map<String, String> sRemoteCodes = new HashMap<String, String>();

    /** Learnings answered with no remote pressed, numbering their codes. */
    private static int sUnpressedLearnings;

    /** Per did: the codes (hex) it sent, oldest first. */
    private static final Map<String, List<String>> sSent = new HashMap<String, List<String>>();

    /** Per did: the room temperature in tenths of a degree. */
    private static final Map<String, Integer> sRoomTemps = new HashMap<String, Integer>();

    /** The room humidity its sensor reads, in hundredths of a percent. */
    private static final int ROOM_HUMIDITY = 5500;

    private RmDevice() {
    }

    static void register() {
        BLLet.Controller.ControlResponder responder = new BLLet.Controller.ControlResponder() {
            @Override
            public BLStdData answer(BLDNADevice device, BLStdControlParam param, Map<String, ArrayList<BLStdData.Value>> attrs) {
                return control(device.getDid(), param, attrs);
            }
        };
        for (String pid : RM_PIDS) {
            BLLet.Controller.setControlResponder(pid, responder);
        }
    }

    // ---------------------------------------------------------------- for tests and the launcher

    /** Sets the code (hex) a button press on the remote in front of the RM sends; null: none pressed. */
    public static synchronized void pressRemote(String did, String hexCode) {
        if (hexCode == null) {
            sRemoteCodes.remove(did);
        } else {
            sRemoteCodes.put(did, hexCode);
        }
    }

    /** The codes (hex) the RM sent, oldest first. */
    public static synchronized List<String> sentCodes(String did) {
        List<String> list = sSent.get(did);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    /** Sets the room temperature the RM's sensor reads, in tenths of a degree. */
    public static synchronized void setRoomTemperature(String did, int tenths) {
        sRoomTemps.put(did, tenths);
    }

    /**
     * A code of the IR library stand-in's format for an air conditioner's state: key, power,
     * mode, temperature, fan speed, fan direction, hour, minute, at 38 kHz.
     */
    public static String acCode(int key, int power, int mode, int temperature, int speed, int direction, int hour, int minute) {
        int[] fields = {key, power, mode, temperature, speed, direction, hour, minute, 38};
        StringBuilder pulses = new StringBuilder("8c46");
        int sum = 0;
        for (int field : fields) {
            pulses.append(bits(field & 0xff));
            sum += field & 0xff;
        }
        pulses.append(bits(sum & 0xff));
        int count = pulses.length() / 2;
        return String.format("2600%02x%02x", count & 0xff, count >> 8 & 0xff) + pulses + "0d05";
    }

    private static String bits(int value) {
        StringBuilder out = new StringBuilder();
        for (int bit = 7; bit >= 0; bit--) {
            out.append((value >> bit & 1) == 1 ? "1236" : "1212");
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- controls

    private static synchronized BLStdData control(String did, BLStdControlParam param, Map<String, ArrayList<BLStdData.Value>> attrs) {
        if (param.getParams().isEmpty()) {
            return null;
        }
        for (String name : param.getParams()) {
            if (!HANDLED.contains(name)) {
                return null;
            }
        }
        boolean get = "get".equals(param.getAct());
        boolean readSensor = false;
        BLStdData data = new BLStdData();
        for (int i = 0; i < param.getParams().size(); i++) {
            String name = param.getParams().get(i);
            ArrayList<BLStdData.Value> asked = i < param.getVals().size() ? param.getVals().get(i) : null;
            Object arg = asked == null || asked.isEmpty() ? null : asked.get(0).getVal();
            ArrayList<BLStdData.Value> vals = new ArrayList<BLStdData.Value>();
            if ("irdastudy".equals(name) || "rfscanstudy".equals(name)) {
                if (!get) {
                    sLearning.add(did);
                }
            } else if ("irda".equals(name)) {
                if (get) {
                    if (sLearning.remove(did)) {
                        String code = sRemoteCodes.get(did);
                        code = code != null ? code : String.format("26000400%08x0d05", ++sUnpressedLearnings);
                        System.out.println("[rm] " + did + " learns " + code);
                        vals.add(new BLStdData.Value(1, code));
                    } else if (attrs.get("irda") != null) {
                        vals.addAll(attrs.get("irda"));
                    }
                } else if (arg != null) {
                    List<String> sent = sSent.get(did);
                    if (sent == null) {
                        sent = new ArrayList<String>();
                        sSent.put(did, sent);
                    }
                    sent.add(String.valueOf(arg));
                    System.out.println("[rm] " + did + " sends " + arg);
                    vals.add(new BLStdData.Value(1, String.valueOf(arg)));
                    attrs.put("irda", new ArrayList<BLStdData.Value>(vals));
                }
            } else if ("rmtimer".equals(name)) {
                ArrayList<BLStdData.Value> timers = attrs.get("rmtimer");
                if (timers == null) {
                    timers = new ArrayList<BLStdData.Value>();
                    attrs.put("rmtimer", timers);
                }
                if (!get && arg != null) {
                    String[] fields = String.valueOf(arg).split("\\|");
                    if (fields.length >= 6) {
                        int index = 0;
                        for (BLStdData.Value timer : timers) {
                            index = Math.max(index, Integer.parseInt(String.valueOf(timer.getVal()).split("\\|")[0]) + 1);
                        }
                        timers.add(new BLStdData.Value(1, index + "|" + fields[1] + "|" + fields[2] + "|" + fields[3]
                                + "|" + fields[4] + "|" + fields[5]));
                    }
                }
                vals.addAll(timers);
            } else if ("delrmtimer".equals(name)) {
                ArrayList<BLStdData.Value> timers = attrs.get("rmtimer");
                if (timers != null && arg != null) {
                    for (Iterator<BLStdData.Value> it = timers.iterator(); it.hasNext(); ) {
                        if (String.valueOf(it.next().getVal()).split("\\|")[0].equals(String.valueOf(arg))) {
                            it.remove();
                        }
                    }
                }
                if (arg != null) {
                    vals.add(new BLStdData.Value(1, arg));
                }
            } else if ("rfscan".equals(name)) {
                if (!get) {
                    sLearning.add(did);
                } else {
                    // 1: the frequency of the remote held in front of it (pressRemote()) found; 4: none
                    vals.add(new BLStdData.Value(1, sRemoteCodes.containsKey(did) ? 1 : 4));
                }
            } else if ("rfcancelstudy".equals(name)) {
                sLearning.remove(did);
            } else if ("envtemp".equals(name)) {
                Integer tenths = sRoomTemps.get(did);
                int t = tenths == null ? 260 : tenths;
                vals.add(new BLStdData.Value(1, (t / 10) + "|" + Math.abs(t % 10)));
            } else if ("lb_online1".equals(name)) {
                vals.add(new BLStdData.Value(1, 1));
            } else if ("tempsensor".equals(name) || "humsensor".equals(name)) {
                vals.add(new BLStdData.Value(1, "tempsensor".equals(name) ? roomTemperature(did) : ROOM_HUMIDITY));
                readSensor = true;
            }
            data.getParams().add(name);
            data.getVals().add(vals);
        }
        if (readSensor) {
            Map<String, Object> report = new HashMap<String, Object>();
            report.put("lb_online1", 1);
            report.put("tempsensor", roomTemperature(did));
            report.put("humsensor", ROOM_HUMIDITY);
            RmAcEndpoints.addStatusSample(did, new Date(), report);
        }
        return data;
    }

    /** The room temperature its sensor reads, in hundredths of a degree. */
    private static int roomTemperature(String did) {
        Integer tenths = sRoomTemps.get(did);
        return (tenths == null ? 260 : tenths) * 10;
    }
}
