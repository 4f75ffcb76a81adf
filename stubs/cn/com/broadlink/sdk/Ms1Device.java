/*
 * Part of the stand-in for the maker's SDK (not the maker's code): how the simulated music boxes
 * (MS1) answer standard controls. Each attribute is a command; a "get" answers, and a "set"
 * acknowledges, with one JSON text value. Each box keeps in memory: what it plays (slot
 * SOURCE0..SOURCE11, song, play/pause), volume, sleep mode and its other switches, the sources
 * bound to its slots, its alarms, its Wi-Fi networks, an SD card (folders and files) and its
 * firmware (version and a running upgrade).
 * - get: devstate, pbstate, rqsourcenum, rqsource <index>, rqversion, querysdcard "<path>|<page>",
 *   musicquery "SOURCEn|<page>", queryalarm, ssidlist, rqupgstatus (each poll moves an upgrade on);
 * - set: playprev, playnext, pausesource, playcursource <slot index>, playsource <slot or url>,
 *   playmusicsource "SOURCEn:<song>", setvol, setsleepmode, poweroff, tfshare, voreamind,
 *   connectionplay, pbtype/bindsource <binding JSON>, setalarmtime, setalarm <alarms JSON>,
 *   ssidlist <networks JSON>, firmwareupdate <url>, sendupgcmd, cancelupgcmd.
 * Bindings and alarms answer {"code":200}, the app's test of success for them; the rest {"code":0}.
 */
package cn.com.broadlink.sdk;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Ms1Device {

    /** The music box product. */
    public static final String MS1_PID = "0000000000000000000000001f270000";

    /** Firmware the boxes start with (71: the newer source names and QingTing FM). */
    public static final String FIRST_FIRMWARE = "0.0.7.1-20170801";

    /** SD card entries shown a page at a time. */
    private static final int SD_PAGE_SIZE = 10;

    private static final int MUSIC_PAGE_SIZE = 20;

    private static final int ALARM_SLOTS = 10;

    private static final Map<String, JSONObject> sBoxes = new HashMap<String, JSONObject>();

    private Ms1Device() {
    }

    static void register() {
        BLLet.Controller.setControlResponder(MS1_PID, new BLLet.Controller.ControlResponder() {
            @Override
            public BLStdData answer(BLDNADevice device, BLStdControlParam param, Map<String, ArrayList<BLStdData.Value>> attrs) {
                return control(device.getDid(), param);
            }
        });
    }

    // ---------------------------------------------------------------- for tests and the launcher

    /**
     * What a box holds now (a copy): status, source, id, name, vol, sleepMode, voiceRemaind,
     * TFShare, connectionPlay, sd, bindings [..], alarms [..], networks [..], sdcard {path: [..]},
     * firmware, upgrade {..}.
     */
    public static synchronized JSONObject state(String did) {
        return (JSONObject) JSON.parse(box(did).toJSONString());
    }

    /** Puts a file (full path, "/folder/name.mp3") on a box's SD card, its folders too. */
    public static synchronized void addSdFile(String did, String path) {
        JSONObject card = box(did).getJSONObject("sdcard");
        String child = path;
        for (int cut = path.lastIndexOf('/'); cut >= 0; cut = child.lastIndexOf('/')) {
            String parent = cut == 0 ? "sd root" : child.substring(0, cut);
            JSONArray entries = card.getJSONArray(parent);
            if (entries == null) {
                entries = new JSONArray();
                card.put(parent, entries);
            }
            if (!entries.contains(child)) {
                entries.add(child);
            }
            if (cut == 0) {
                break;
            }
            child = parent;
        }
    }

    // ---------------------------------------------------------------- the box

    private static JSONObject box(String did) {
        JSONObject box = sBoxes.get(did);
        if (box == null) {
            box = new JSONObject(true);
            box.put("status", "pause");
            box.put("source", "SOURCE0");
            box.put("id", 0);
            box.put("vol", 50);
            box.put("mute", 0);
            box.put("sleepMode", 0);
            box.put("voiceRemaind", 1);
            box.put("TFShare", 0);
            box.put("connectionPlay", 0);
            box.put("sd", 0);
            box.put("battery", 100);
            box.put("adapter", 1);
            box.put("list_change", 0);
            box.put("bindings", new JSONArray());
            box.put("alarms", new JSONArray());
            JSONArray networks = new JSONArray();
            JSONObject home = new JSONObject(true);
            home.put("ssid", BLLet.Controller.DEFAULT_NETWORK);
            home.put("psk", "");
            home.put("constatus", 1);
            networks.add(home);
            box.put("networks", networks);
            JSONObject card = new JSONObject(true);
            card.put("sd root", new JSONArray());
            box.put("sdcard", card);
            box.put("firmware", FIRST_FIRMWARE);
            sBoxes.put(did, box);
            // Every new box starts with these four files on its SD card and no others; a real
            // box's card holds whatever files were put on it.
            addSdFile(did, "/music/morning.mp3");
            addSdFile(did, "/music/evening.mp3");
            addSdFile(did, "/stories/fox.mp3");
            addSdFile(did, "/hello.mp3");
        }
        return box;
    }

    private static synchronized BLStdData control(String did, BLStdControlParam param) {
        if (param.getParams().isEmpty()) {
            return null;
        }
        JSONObject box = box(did);
        String name = param.getParams().get(0);
        List<BLStdData.Value> vals = param.getVals().isEmpty() ? null : param.getVals().get(0);
        Object arg = vals == null || vals.isEmpty() ? null : vals.get(0).getVal();
        JSONObject out = "get".equals(param.getAct()) ? get(box, name, arg) : set(box, name, arg);
        if (out == null) {
            return null;
        }
        BLStdData data = new BLStdData();
        data.getParams().add(name);
        ArrayList<BLStdData.Value> answer = new ArrayList<BLStdData.Value>();
        BLStdData.Value value = new BLStdData.Value();
        value.setIdx(1);
        value.setVal(out.toJSONString());
        answer.add(value);
        data.getVals().add(answer);
        return data;
    }

    private static JSONObject get(JSONObject box, String name, Object arg) {
        JSONObject out = code(0);
        if ("devstate".equals(name)) {
            for (String key : new String[] {"sd", "TFShare", "sleepMode", "voiceRemaind", "connectionPlay", "adapter",
                    "mute", "vol", "battery", "list_change", "status"}) {
                out.put(key, box.get(key));
            }
        } else if ("pbstate".equals(name)) {
            out.put("id", box.get("id"));
            out.put("name", songName(box, box.getString("source"), box.getIntValue("id")));
            out.put("source", box.get("source"));
            out.put("status", box.get("status"));
        } else if ("rqsourcenum".equals(name)) {
            out.put("value", box.getJSONArray("bindings").size());
        } else if ("rqsource".equals(name)) {
            JSONArray bindings = box.getJSONArray("bindings");
            int index = arg == null ? -1 : Integer.parseInt(String.valueOf(arg));
            if (index < 0 || index >= bindings.size()) {
                return code(-1);
            }
            out.put("command", "source-setting");
            JSONArray map = new JSONArray();
            map.add(bindings.get(index));
            out.put("map", map);
        } else if ("rqversion".equals(name)) {
            out.put("value", box.get("firmware"));
        } else if ("querysdcard".equals(name)) {
            String[] query = String.valueOf(arg).split("\\|");
            List<String> entries = box.getJSONObject("sdcard").getJSONArray(query[0]) == null ? new ArrayList<String>()
                    : box.getJSONObject("sdcard").getJSONArray(query[0]).toJavaList(String.class);
            int page = query.length > 1 ? Integer.parseInt(query[1]) : 0;
            JSONArray dirs = new JSONArray();
            JSONArray files = new JSONArray();
            for (int i = page * SD_PAGE_SIZE; i < Math.min(entries.size(), (page + 1) * SD_PAGE_SIZE); i++) {
                String entry = entries.get(i);
                (box.getJSONObject("sdcard").containsKey(entry) ? dirs : files).add(entry);
            }
            out.put("total", (entries.size() + SD_PAGE_SIZE - 1) / SD_PAGE_SIZE);
            out.put("page", page);
            out.put("dir", dirs);
            out.put("file", files);
        } else if ("musicquery".equals(name)) {
            String[] query = String.valueOf(arg).split("\\|");
            List<String> songs = songs(box, query[0]);
            int page = query.length > 1 ? Integer.parseInt(query[1]) : 0;
            JSONArray map = new JSONArray();
            for (int i = page * MUSIC_PAGE_SIZE; i < Math.min(songs.size(), (page + 1) * MUSIC_PAGE_SIZE); i++) {
                JSONObject song = new JSONObject(true);
                song.put("id", i);
                song.put("name", songs.get(i));
                map.add(song);
            }
            out.put("page", page);
            out.put("total", Math.max(0, (songs.size() + MUSIC_PAGE_SIZE - 1) / MUSIC_PAGE_SIZE - 1));
            out.put("map", map);
        } else if ("queryalarm".equals(name)) {
            JSONArray map = new JSONArray();
            map.addAll(box.getJSONArray("alarms"));
            while (map.size() < ALARM_SLOTS) {
                map.add("NONE");
            }
            out.put("command", "alarm-setting");
            out.put("map", map);
        } else if ("ssidlist".equals(name)) {
            out.put("command", "get-networkinfo");
            out.put("networkinfo", box.getJSONArray("networks"));
        } else if ("rqupgstatus".equals(name)) {
            JSONObject upgrade = box.getJSONObject("upgrade");
            if (upgrade == null) {
                return code(-1);
            }
            // Each poll adds 45 to the rate, so a phase reaches 100 on its third poll (0, 45, 90,
            // then 100 from the min). A real box's download and install go on by themselves,
            // however often its status is asked.
            int rate = Math.min(100, upgrade.getIntValue("upgrade_rate") + 45);
            upgrade.put("upgrade_rate", rate);
            if ("install".equals(upgrade.getString("phase")) && rate >= 100) {
                upgrade.put("upgrade_status", 14);
            } else if (rate >= 100) {
                upgrade.put("download_done", 1);
            }
            out.putAll(upgrade);
            out.remove("phase");
        } else {
            return null;
        }
        return out;
    }

    private static JSONObject set(JSONObject box, String name, Object arg) {
        String text = arg == null ? null : String.valueOf(arg);
        if ("playprev".equals(name) || "playnext".equals(name)) {
            int count = Math.max(1, songs(box, box.getString("source")).size());
            box.put("id", (box.getIntValue("id") + ("playnext".equals(name) ? 1 : count - 1)) % count);
            box.put("status", "play");
        } else if ("pausesource".equals(name)) {
            box.put("status", "pause");
        } else if ("playcursource".equals(name)) {
            box.put("source", "SOURCE" + text);
            box.put("status", "play");
        } else if ("playsource".equals(name)) {
            box.put("source", text);
            box.put("id", 0);
            box.put("status", "play");
        } else if ("playmusicsource".equals(name)) {
            String[] song = text.split(":");
            box.put("source", song[0]);
            box.put("id", Integer.parseInt(song[1]));
            box.put("status", "play");
        } else if ("setvol".equals(name)) {
            box.put("vol", Integer.parseInt(text));
            box.put("mute", 0);
        } else if ("setsleepmode".equals(name)) {
            box.put("sleepMode", Integer.parseInt(text));
        } else if ("poweroff".equals(name)) {
            box.put("status", "poweroff");
        } else if ("tfshare".equals(name)) {
            box.put("TFShare", Integer.parseInt(text));
        } else if ("voreamind".equals(name)) {
            box.put("voiceRemaind", Integer.parseInt(text));
        } else if ("connectionplay".equals(name)) {
            box.put("connectionPlay", Integer.parseInt(text));
        } else if ("pbtype".equals(name) || "bindsource".equals(name)) {
            JSONArray bindings = box.getJSONArray("bindings");
            for (Object entry : JSON.parseObject(text).getJSONArray("map")) {
                JSONObject binding = (JSONObject) entry;
                int at = -1;
                for (int i = 0; i < bindings.size(); i++) {
                    if (bindings.getJSONObject(i).getString("source").equals(binding.getString("source"))) {
                        at = i;
                    }
                }
                if (at >= 0) {
                    bindings.set(at, binding);
                } else {
                    bindings.add(binding);
                }
            }
            return "bindsource".equals(name) ? code(200) : code(0);
        } else if ("setalarmtime".equals(name)) {
            box.put("clock", text);
        } else if ("setalarm".equals(name)) {
            JSONArray alarms = JSON.parseObject(text).getJSONArray("map");
            if (alarms.size() > ALARM_SLOTS) {
                return code(-1);
            }
            box.put("alarms", alarms);
            return code(200);
        } else if ("ssidlist".equals(name)) {
            box.put("networks", JSON.parseObject(text).getJSONArray("networkinfo"));
        } else if ("firmwareupdate".equals(name)) {
            JSONObject upgrade = new JSONObject(true);
            upgrade.put("phase", "download");
            upgrade.put("url", text);
            upgrade.put("upgrade_status", 10);
            upgrade.put("upgrade_rate", 0);
            upgrade.put("download_done", 0);
            box.put("upgrade", upgrade);
        } else if ("sendupgcmd".equals(name) || "cancelupgcmd".equals(name)) {
            JSONObject upgrade = box.getJSONObject("upgrade");
            if (upgrade == null) {
                return code(-1);
            }
            if ("cancelupgcmd".equals(name)) {
                box.remove("upgrade");
            } else {
                upgrade.put("phase", "install");
                upgrade.put("upgrade_status", 11);
                upgrade.put("upgrade_rate", 0);
            }
        } else {
            return null;
        }
        return code(0);
    }

    /** The songs of a slot: the files under its SD binding, else the titles its binding names. */
    private static List<String> songs(JSONObject box, String source) {
        List<String> songs = new ArrayList<String>();
        for (Object entry : box.getJSONArray("bindings")) {
            JSONObject binding = (JSONObject) entry;
            if (!binding.getString("source").equals(source)) {
                continue;
            }
            String url = binding.getString("url");
            if (url.startsWith("SD:")) {
                String path = url.substring(3, url.indexOf(":-:-") > 0 ? url.indexOf(":-:-") : url.length());
                JSONArray files = box.getJSONObject("sdcard").getJSONArray(path);
                for (Object file : files == null ? java.util.Collections.singletonList((Object) path) : files) {
                    String f = String.valueOf(file);
                    songs.add(f.substring(f.lastIndexOf('/') + 1));
                }
            } else {
                // A binding that is not on the SD card gets three made-up titles here, its name
                // followed by 1, 2 and 3, not the content of the real source it names.
                for (int i = 1; i <= 3; i++) {
                    songs.add(binding.getString("name") + " " + i);
                }
            }
        }
        return songs;
    }

    private static String songName(JSONObject box, String source, int id) {
        List<String> songs = songs(box, source);
        return id >= 0 && id < songs.size() ? songs.get(id) : null;
    }

    private static JSONObject code(int code) {
        JSONObject out = new JSONObject(true);
        out.put("code", code);
        return out;
    }
}
