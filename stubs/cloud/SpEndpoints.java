/*
 * Stand-in for the maker's cloud (not the real service), for the smart plugs:
 * - /sdk/product_script?pid= : the profile of a product (table "product_profiles": pid to profile
 *   JSON, which any endpoint class may fill; the two simulated plugs have theirs built in), as the SDK
 *   stand-in fetches it with the product's script;
 * - /appmanage/get_sp_appliance_list?pid= : the appliances a plug can be joined to;
 * - /sp_history : a plug's on/off switches between two times, by MAC (no session: the app sends
 *   none);
 * - /dataservice/v1/device/status and /stats : a plug's power readings and metered energy;
 * - /family/query_peak_info and /family/set_peak_info : the user's peak and valley prices (table
 *   "peakinfo": user id to the prices), the body AES-encrypted as for the family endpoints.
 * Switches and energy come from the plugs themselves (cn.com.broadlink.sdk.SpDevice), as a real
 * plug reports them to the cloud. The other calls but the profile need a signed-in user.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import cn.com.broadlink.sdk.SpDevice;

public final class SpEndpoints {

    private static final String ENERGY_TIME = "yyyy-MM-dd_HH:mm:ss";

    private static final String HISTORY_TIME = "yyyy-MM-dd/HH:mm:ss";

    /** Plug interfaces: each with one value description. */
    private static final String[] SP2_INTFS = {"pwr", "crtpower", "daypower", "wkpower", "monpower", "yrpower",
            "peaktime", "standbypower", "tmrtsk", "pertsk", "randtsk", "cyctsk", "devtime", "ntlight", "ntlightper"};

    private static final String[] SP_MINI_INTFS = {"pwr", "power", "pwrhistory", "tmrtsk", "pertsk", "cyctsk", "devtime"};

    private SpEndpoints() {
    }

    public static void register() {
        CloudServer.route("/sdk/product_script", request -> {
            String pid = request.query.get("pid");
            String profile = pid == null ? null : CloudState.<String>table("product_profiles").get(pid);
            if (profile == null && SpDevice.SP2_PID.equals(pid)) {
                profile = plugProfile(SP2_INTFS);
            } else if (profile == null && SpDevice.SP_MINI_PID.equals(pid)) {
                profile = plugProfile(SP_MINI_INTFS);
            }
            return profile == null ? "" : profile;
        });
        CloudServer.route("/appmanage/get_sp_appliance_list", request -> {
            if (AccountEndpoints.sessionUser(request) == null) {
                return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "login expired");
            }
            if (request.query.get("pid") == null) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "pid is needed");
            }
            JSONObject answer = AccountEndpoints.result(0, "ok");
            JSONArray list = new JSONArray();
            list.add(appliance("Lamp", "lamp"));
            list.add(appliance("Fan", "fan"));
            list.add(appliance("Heater", "heater"));
            list.add(appliance("Water heater", "waterheater"));
            answer.put("smartplugapplianceinfo", list);
            JSONObject show = new JSONObject();
            show.put("bigicon", "/appliance/plug_" + request.query.get("pid") + ".png");
            answer.put("smartplugappshowinfo", show);
            return answer;
        });
        CloudServer.route("/sp_history", SpEndpoints::history);
        CloudServer.route("/dataservice/v1/device/status", request -> energy(request, false));
        CloudServer.route("/dataservice/v1/device/stats", request -> energy(request, true));
        CloudServer.route("/family/query_peak_info", request -> {
            JSONObject user = AccountEndpoints.sessionUser(request);
            if (user == null) {
                return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "login expired");
            }
            JSONObject answer = AccountEndpoints.result(0, "ok");
            Object info = CloudState.table("peakinfo").get(user.getString("userid"));
            if (info != null) {
                answer.put("electricpriinfo", info);
            }
            return answer;
        });
        CloudServer.route("/family/set_peak_info", request -> {
            JSONObject user = AccountEndpoints.sessionUser(request);
            if (user == null) {
                return AccountEndpoints.result(AccountEndpoints.ERR_SESSION, "login expired");
            }
            JSONObject info;
            try {
                info = JSON.parseObject(FamilyRequests.bodyText(request));
            } catch (Exception e) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "body not readable");
            }
            String pvetime = info == null ? null : info.getString("pvetime");
            if (pvetime == null || !pvetime.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}")) {
                return AccountEndpoints.result(AccountEndpoints.ERR_PARAM, "pvetime must be HH:mm-HH:mm");
            }
            info.put("userid", user.getString("userid"));
            CloudState.table("peakinfo").put(user.getString("userid"), info);
            return AccountEndpoints.result(0, "ok");
        });
    }

    private static String plugProfile(String[] intfs) {
        JSONObject profile = new JSONObject(true);
        JSONArray srvs = new JSONArray();
        srvs.add("1.1.1");
        profile.put("srvs", srvs);
        JSONObject limits = new JSONObject();
        limits.put("tmrtsk", new JSONArray(java.util.Collections.<Object>singletonList(9)));
        limits.put("pertsk", new JSONArray(java.util.Collections.<Object>singletonList(8)));
        profile.put("limits", limits);
        JSONObject intfMap = new JSONObject(true);
        for (String name : intfs) {
            JSONObject value = new JSONObject(true);
            value.put("idx", 1);
            boolean onOff = "pwr".equals(name) || "ntlight".equals(name);
            value.put("ifttt", onOff || "crtpower".equals(name) || "power".equals(name) ? 1 : 0);
            value.put("act", onOff ? 3 : 1);
            if (onOff) {
                value.put("in", JSON.parseArray("[0,1,1]"));
            }
            intfMap.put(name, new JSONArray(java.util.Collections.<Object>singletonList(value)));
        }
        JSONObject suid = new JSONObject(true);
        suid.put("suid", "00");
        suid.put("intfs", intfMap);
        profile.put("suids", new JSONArray(java.util.Collections.<Object>singletonList(suid)));
        return profile.toJSONString();
    }

    private static JSONObject appliance(String name, String key) {
        JSONObject a = new JSONObject(true);
        a.put("name", name);
        a.put("icon", "/appliance/" + key + ".png");
        a.put("openicon", "/appliance/" + key + "_on.png");
        a.put("closeicon", "/appliance/" + key + "_off.png");
        JSONArray actions = new JSONArray();
        String[] names = {"Switch", "Random", "Timer", "Delay", "Repeat", "Cycle"};
        for (int type = 0; type < names.length; type++) {
            JSONObject action = new JSONObject(true);
            action.put("name", names[type]);
            action.put("type", type);
            action.put("highlighticon", "/appliance/action_" + type + "_on.png");
            action.put("lowlighticon", "/appliance/action_" + type + ".png");
            action.put("order", type);
            actions.add(action);
        }
        a.put("actions", actions);
        return a;
    }

    /**
     * On/off switches of the plug: code 200 and the list oldest first, or 400. The app sends the
     * query (mac, timestart, timeend, timestamp) as headers.
     */
    private static Object history(CloudServer.Request request) {
        JSONObject answer = new JSONObject(true);
        String mac = field(request, "mac");
        long from = time(HISTORY_TIME, field(request, "timestart"));
        long to = time(HISTORY_TIME, field(request, "timeend"));
        if (mac == null || from < 0 || to < 0) {
            answer.put("code", 400);
            answer.put("msg", "mac, timestart and timeend are needed");
            return answer;
        }
        JSONArray list = new JSONArray();
        for (long[] e : SpDevice.switches(mac, from, to)) {
            JSONObject item = new JSONObject(true);
            item.put("time", format(HISTORY_TIME, e[0]));
            item.put("task", String.valueOf(e[1]));
            list.add(item);
        }
        answer.put("code", 200);
        answer.put("msg", "ok");
        answer.put("list", list);
        return answer;
    }

    private static String field(CloudServer.Request request, String name) {
        String value = request.header(name);
        return value != null ? value : request.query.get(name);
    }

    /**
     * Readings of each device asked for between its start and end: with stats, the energy metered
     * so far (kWh, "elec") at each time of day of its time filter, every day; else the mean power
     * (W, "power") of each half hour, at its middle.
     */
    private static Object energy(CloudServer.Request request, boolean stats) {
        JSONObject body = request.json();
        JSONObject credentials = body.getJSONObject("credentials");
        String userid = credentials == null ? null : credentials.getString("userid");
        String session = credentials == null ? null : credentials.getString("loginsession");
        JSONObject answer = new JSONObject(true);
        if (userid == null || session == null || !userid.equals(CloudState.<String>table("sessions").get(session))) {
            answer.put("status", AccountEndpoints.ERR_SESSION);
            answer.put("msg", "login expired");
            return answer;
        }
        JSONArray table = new JSONArray();
        JSONArray devices = body.getJSONArray("device");
        for (int i = 0; devices != null && i < devices.size(); i++) {
            JSONObject dev = devices.getJSONObject(i);
            long start = time(ENERGY_TIME, dev.getString("start"));
            long end = Math.min(time(ENERGY_TIME, dev.getString("end")), System.currentTimeMillis());
            if (dev.getString("did") == null || start < 0) {
                answer.put("status", AccountEndpoints.ERR_PARAM);
                answer.put("msg", "did, start and end are needed");
                return answer;
            }
            JSONArray values = new JSONArray();
            if (stats) {
                JSONObject filter = dev.getJSONObject("timefilter");
                JSONArray points = filter == null ? null : filter.getJSONArray("timepoint");
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(start);
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                for (; day.getTimeInMillis() <= end; day.add(Calendar.DATE, 1)) {
                    for (int p = 0; points != null && p < points.size(); p++) {
                        String[] hms = points.getString(p).split(":");
                        Calendar at = (Calendar) day.clone();
                        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
                        at.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
                        at.set(Calendar.SECOND, hms.length > 2 ? Integer.parseInt(hms[2]) : 0);
                        long t = at.getTimeInMillis();
                        if (t >= start && t <= end) {
                            JSONObject v = new JSONObject(true);
                            v.put("occurtime", format(ENERGY_TIME, t));
                            v.put("elec", SpDevice.energyUntil(dev.getString("did"), t) / 1000);
                            values.add(v);
                        }
                    }
                }
            } else {
                long half = 30 * 60 * 1000L;
                for (long t = start; t + half <= end + half / 2; t += half) {
                    JSONObject v = new JSONObject(true);
                    v.put("occurtime", format(ENERGY_TIME, t + half / 2));
                    v.put("power", SpDevice.meanPower(dev.getString("did"), t, Math.min(t + half, end)));
                    values.add(v);
                }
            }
            JSONObject row = new JSONObject(true);
            row.put("did", dev.getString("did"));
            row.put("values", values);
            table.add(row);
        }
        answer.put("status", 0);
        answer.put("msg", "ok");
        answer.put("table", table);
        return answer;
    }

    private static long time(String format, String text) {
        if (text == null) {
            return -1;
        }
        try {
            return new SimpleDateFormat(format, Locale.US).parse(text).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    private static String format(String format, long time) {
        return new SimpleDateFormat(format, Locale.US).format(new Date(time));
    }
}
