/*
 * Part of the stand-in for the maker's SDK (not the maker's code): how the simulated smart plugs
 * answer standard controls, beyond the plain store of BLLet.Controller. A plug keeps a meter: each
 * "pwr" set that changes the switch is logged with its time, and while on, the appliance on the
 * plug draws its load (60 W unless a test sets another). From that log the plug answers:
 * crtpower/power (mW now), daypower (288 five-minute averages in mW over the last 24 hours, oldest
 * first), wkpower <week of the year> (Sunday to Saturday around that week's Monday), monpower
 * "<year>|<month>" (each day) and yrpower <year> (each month), every entry "peak|low|standby|minutes
 * on" with energy in 1/100 Wh, low being the valley window "peaktime" (default 22:00|08:00), and
 * devtime (its clock) and standbypower "enable|watts" (what the app set; "0|0", off and not
 * measured, before). The cloud stand-in reads the same log for the energy and on/off history
 * services. Any other control is left to the plain store.
 */
package cn.com.broadlink.sdk;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SpDevice {

    /** A plug that meters itself (crtpower and the energy lists). */
    public static final String SP2_PID = "00000000000000000000000011270000";

    /** A plug whose energy and on/off history the cloud keeps (power, pwrhistory). */
    public static final String SP_MINI_PID = "00000000000000000000000028270000";

    public static final int DEFAULT_LOAD_MW = 60000;

    private static final long MINUTE = 60 * 1000L;

    private static final long DAY = 24 * 60 * MINUTE;

    /** Per did: the switch log, each {time, state}, in time order. */
    private static final Map<String, List<long[]>> sLogs = new HashMap<String, List<long[]>>();

    private static final Map<String, Integer> sLoads = new HashMap<String, Integer>();

    /** Per did: the valley window "HH:mm|HH:mm" the app set. */
    private static final Map<String, String> sValleys = new HashMap<String, String>();

    /** MAC without colons, lower case, to did. */
    private static final Map<String, String> sMacs = new HashMap<String, String>();

    private SpDevice() {
    }

    static void register() {
        BLLet.Controller.ControlResponder responder = new BLLet.Controller.ControlResponder() {
            @Override
            public BLStdData answer(BLDNADevice device, BLStdControlParam param, Map<String, ArrayList<BLStdData.Value>> attrs) {
                return control(device, param, attrs);
            }
        };
        BLLet.Controller.setControlResponder(SP2_PID, responder);
        BLLet.Controller.setControlResponder(SP_MINI_PID, responder);
    }

    // ---------------------------------------------------------------- for tests and the launcher

    /** Sets the draw (mW) of the appliance on the plug while it is on. */
    public static synchronized void setLoad(String did, int milliwatts) {
        sLoads.put(did, milliwatts);
    }

    /** Logs a past use of the plug: on at from, off at to (milliseconds). */
    public static synchronized void addUsage(BLDNADevice device, long from, long to) {
        know(device);
        log(device.getDid(), from, 1);
        log(device.getDid(), to, 0);
    }

    // ---------------------------------------------------------------- for the cloud stand-in

    /** The switches of the plug with this MAC (colons or not) between two times: {time, state}. */
    public static synchronized List<long[]> switches(String mac, long from, long to) {
        List<long[]> out = new ArrayList<long[]>();
        String did = mac == null ? null : sMacs.get(mac.replace(":", "").toLowerCase(Locale.US));
        if (did != null && sLogs.get(did) != null) {
            for (long[] e : sLogs.get(did)) {
                if (e[0] >= from && e[0] <= to) {
                    out.add(e.clone());
                }
            }
        }
        return out;
    }

    /** The energy (Wh) the plug has metered up to a time. */
    public static synchronized double energyUntil(String did, long time) {
        double[] split = split(did, 0, time);
        return (split[0] + split[1]) / 100;
    }

    /** The mean power (W) the plug drew over a span. */
    public static synchronized double meanPower(String did, long from, long to) {
        return to <= from ? 0 : onTime(did, from, to) * (double) load(did) / (to - from) / 1000;
    }

    // ---------------------------------------------------------------- the plug

    private static synchronized BLStdData control(BLDNADevice device, BLStdControlParam param,
            Map<String, ArrayList<BLStdData.Value>> attrs) {
        know(device);
        String did = device.getDid();
        if (!"get".equals(param.getAct())) {
            for (int i = 0; i < param.getParams().size(); i++) {
                String name = param.getParams().get(i);
                ArrayList<BLStdData.Value> vals = i < param.getVals().size() ? param.getVals().get(i) : null;
                Object val = vals == null || vals.isEmpty() ? null : vals.get(0).getVal();
                if ("pwr".equals(name) && val instanceof Number) {
                    log(did, System.currentTimeMillis(), ((Number) val).intValue() == 1 ? 1 : 0);
                } else if ("peaktime".equals(name) && val != null) {
                    sValleys.put(did, String.valueOf(val));
                }
            }
            return null;
        }
        boolean metered = false;
        for (String name : param.getParams()) {
            metered |= "crtpower".equals(name) || "power".equals(name) || "daypower".equals(name)
                    || "wkpower".equals(name) || "monpower".equals(name) || "yrpower".equals(name)
                    || "devtime".equals(name) || "standbypower".equals(name);
        }
        if (!metered) {
            return null;
        }
        BLStdData data = new BLStdData();
        for (int i = 0; i < param.getParams().size(); i++) {
            String name = param.getParams().get(i);
            ArrayList<BLStdData.Value> asked = i < param.getVals().size() ? param.getVals().get(i) : null;
            String arg = asked == null || asked.isEmpty() ? null : String.valueOf(asked.get(0).getVal());
            ArrayList<BLStdData.Value> vals = new ArrayList<BLStdData.Value>();
            long now = System.currentTimeMillis();
            if ("crtpower".equals(name) || "power".equals(name)) {
                vals.add(value(1, state(did, now) == 1 ? load(did) : 0));
            } else if ("daypower".equals(name)) {
                long start = now - DAY;
                for (int n = 0; n < 288; n++) {
                    long from = start + n * 5 * MINUTE;
                    vals.add(value(n + 1, (int) (onTime(did, from, from + 5 * MINUTE) * load(did) / (5 * MINUTE))));
                }
            } else if ("wkpower".equals(name)) {
                Calendar day = midnight();
                day.setFirstDayOfWeek(Calendar.MONDAY);
                day.set(Calendar.WEEK_OF_YEAR, arg == null ? day.get(Calendar.WEEK_OF_YEAR) : Integer.parseInt(arg.trim()));
                day.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                day.add(Calendar.DATE, -1);
                for (int n = 0; n < 7; n++) {
                    long from = day.getTimeInMillis();
                    day.add(Calendar.DATE, 1);
                    vals.add(value(n + 1, entry(did, from, day.getTimeInMillis())));
                }
            } else if ("monpower".equals(name)) {
                Calendar day = midnight();
                if (arg != null && arg.contains("|")) {
                    day.set(Integer.parseInt(arg.split("\\|")[0].trim()), Integer.parseInt(arg.split("\\|")[1].trim()) - 1, 1);
                } else {
                    day.set(Calendar.DAY_OF_MONTH, 1);
                }
                int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
                for (int n = 0; n < days; n++) {
                    long from = day.getTimeInMillis();
                    day.add(Calendar.DATE, 1);
                    vals.add(value(n + 1, entry(did, from, day.getTimeInMillis())));
                }
            } else if ("yrpower".equals(name)) {
                Calendar month = midnight();
                month.set(arg == null ? month.get(Calendar.YEAR) : Integer.parseInt(arg.trim()), 0, 1);
                for (int n = 0; n < 12; n++) {
                    long from = month.getTimeInMillis();
                    month.add(Calendar.MONTH, 1);
                    vals.add(value(n + 1, entry(did, from, month.getTimeInMillis())));
                }
            } else if ("devtime".equals(name)) {
                vals.add(value(1, new SimpleDateFormat("Z-yyyyMMdd-HHmmss", Locale.US).format(new Date(now))));
            } else if ("standbypower".equals(name) && attrs.get(name) == null) {
                vals.add(value(1, "0|0"));
            } else if (attrs.get(name) != null) {
                vals.addAll(attrs.get(name));
            }
            data.getParams().add(name);
            data.getVals().add(vals);
        }
        return data;
    }

    private static void know(BLDNADevice device) {
        if (device.getMac() != null) {
            sMacs.put(device.getMac().replace(":", "").toLowerCase(Locale.US), device.getDid());
        }
    }

    private static void log(String did, long time, int state) {
        List<long[]> events = sLogs.get(did);
        if (events == null) {
            events = new ArrayList<long[]>();
            sLogs.put(did, events);
        }
        int at = events.size();
        while (at > 0 && events.get(at - 1)[0] > time) {
            at--;
        }
        // A switch to the state the plug is already in is no switch.
        if ((at == 0 ? 0 : events.get(at - 1)[1]) != state) {
            events.add(at, new long[]{time, state});
        }
    }

    private static int state(String did, long time) {
        int state = 0;
        if (sLogs.get(did) != null) {
            for (long[] e : sLogs.get(did)) {
                if (e[0] <= time) {
                    state = (int) e[1];
                }
            }
        }
        return state;
    }

    private static int load(String did) {
        Integer load = sLoads.get(did);
        return load == null ? DEFAULT_LOAD_MW : load;
    }

    /** Milliseconds the plug was on within [from, to). */
    private static long onTime(String did, long from, long to) {
        long on = 0;
        List<long[]> events = sLogs.get(did);
        if (events == null) {
            return 0;
        }
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i)[1] == 1) {
                long end = i + 1 < events.size() ? events.get(i + 1)[0] : Long.MAX_VALUE;
                long s = Math.max(from, events.get(i)[0]);
                long e = Math.min(to, end);
                on += Math.max(0, e - s);
            }
        }
        return on;
    }

    /** {peak, low} energy in 1/100 Wh and minutes on, within [from, to). */
    private static double[] split(String did, long from, long to) {
        double peak = 0;
        double low = 0;
        long on = 0;
        List<long[]> events = sLogs.get(did);
        if (events != null) {
            int[] valley = valley(did);
            Calendar cal = Calendar.getInstance();
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i)[1] != 1) {
                    continue;
                }
                long end = i + 1 < events.size() ? events.get(i + 1)[0] : System.currentTimeMillis();
                long s = Math.max(from, events.get(i)[0]);
                long e = Math.min(Math.min(to, end), System.currentTimeMillis());
                for (long t = s; t < e; ) {
                    long next = Math.min(e, (t / MINUTE + 1) * MINUTE);
                    cal.setTimeInMillis(t);
                    int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                    boolean isLow = valley[0] <= valley[1] ? minute >= valley[0] && minute < valley[1]
                            : minute >= valley[0] || minute < valley[1];
                    double energy = (double) load(did) * (next - t) / 36000000d;
                    if (isLow) {
                        low += energy;
                    } else {
                        peak += energy;
                    }
                    on += next - t;
                    t = next;
                }
            }
        }
        return new double[]{peak, low, on / MINUTE};
    }

    private static int[] valley(String did) {
        String window = sValleys.get(did);
        String[] parts = (window == null ? "22:00|08:00" : window).split("\\|");
        try {
            return new int[]{minutes(parts[0]), minutes(parts[1])};
        } catch (RuntimeException e) {
            return new int[]{22 * 60, 8 * 60};
        }
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private static String entry(String did, long from, long to) {
        double[] split = split(did, from, to);
        return Math.round(split[0]) + "|" + Math.round(split[1]) + "|0|" + (long) split[2];
    }

    private static Calendar midnight() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static BLStdData.Value value(int idx, Object val) {
        BLStdData.Value v = new BLStdData.Value();
        v.setIdx(idx);
        v.setVal(val);
        return v;
    }
}
