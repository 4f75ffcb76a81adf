/*
 * Part of the stand-in for the maker's SDK (not the maker's code): how the simulated virtual devices
 * answer standard controls, beyond the plain store of BLLet.Controller.
 * - Weather (pid WEATHER_PID): a "set" of "city" stores the city and answers the weather there with
 *   it: outsidetemp, weather (1..6), winddir (0..7), windspeedkmh, outsidehumid, pm25,
 *   outsideairquality (0..5), barometer, weather_vis (m), city, sunrise, sunset. The weather is
 *   made from the city's name, so one city always gets the same.
 * - Text to speech (TTS_PID): a "get" of "tts_library" answers the device's library, a JSON array
 *   of categories {"id","name"} (TTS_LIBRARY).
 * - Human sensor (HUMAN_PID): a "get" of its readings (READINGS: human_temp, human_emotion, ...)
 *   answers each one asked, as set (0 when never set). Its command values (human_emotion_0 ..)
 *   are the plain store's.
 */
package cn.com.broadlink.sdk;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class VirtualDevices {

    public static final String WEATHER_PID = "000000000000000000000000469c0000";

    public static final String TTS_PID = "000000000000000000000000489c0000";

    public static final String HUMAN_PID = "000000000000000000000000479c0000";

    public static final String TTS_LIBRARY = "[{\"id\":\"1\",\"name\":\"Jokes\"},{\"id\":\"2\",\"name\":\"Poems\"},{\"id\":\"3\",\"name\":\"Stories\"}]";

    public static final List<String> READINGS = Arrays.asList("human_temp", "human_emotion", "human_sleep", "human_fatigue",
            "human_hungry", "human_light", "human_noise", "human_air");

    private VirtualDevices() {
    }

    static void register() {
        BLLet.Controller.setControlResponder(WEATHER_PID, new BLLet.Controller.ControlResponder() {
            @Override
            public BLStdData answer(BLDNADevice device, BLStdControlParam param, Map<String, ArrayList<BLStdData.Value>> attrs) {
                int at = param.getParams().indexOf("city");
                if ("get".equals(param.getAct()) || at < 0 || at >= param.getVals().size() || param.getVals().get(at).isEmpty()) {
                    return null;
                }
                String city = String.valueOf(param.getVals().get(at).get(0).getVal());
                attrs.put("city", values(city));
                return weather(city);
            }
        });
        BLLet.Controller.setControlResponder(TTS_PID, new BLLet.Controller.ControlResponder() {
            @Override
            public BLStdData answer(BLDNADevice device, BLStdControlParam param, Map<String, ArrayList<BLStdData.Value>> attrs) {
                if (!"get".equals(param.getAct()) || !param.getParams().contains("tts_library")) {
                    return null;
                }
                BLStdData data = new BLStdData();
                data.getParams().add("tts_library");
                data.getVals().add(values(TTS_LIBRARY));
                return data;
            }
        });
        BLLet.Controller.setControlResponder(HUMAN_PID, new BLLet.Controller.ControlResponder() {
            @Override
            public BLStdData answer(BLDNADevice device, BLStdControlParam param, Map<String, ArrayList<BLStdData.Value>> attrs) {
                if (!"get".equals(param.getAct()) || param.getParams().isEmpty() || !READINGS.containsAll(param.getParams())) {
                    return null;
                }
                BLStdData data = new BLStdData();
                for (String reading : param.getParams()) {
                    ArrayList<BLStdData.Value> set = attrs.get(reading);
                    data.getParams().add(reading);
                    data.getVals().add(set == null || set.isEmpty() ? values(0) : set);
                }
                return data;
            }
        });
    }

    /** The weather in a city, made from its name. */
    private static BLStdData weather(String city) {
        int seed = Math.abs(city.hashCode());
        String[] names = {"outsidetemp", "weather", "winddir", "windspeedkmh", "outsidehumid", "pm25", "outsideairquality",
                "barometer", "weather_vis"};
        int[] vals = {seed % 35 - 5, seed % 6 + 1, seed % 8, seed % 40, 20 + seed % 70, seed % 300, seed % 6, 98 + seed % 6,
                1000 + seed % 9000};
        BLStdData data = new BLStdData();
        for (int i = 0; i < names.length; i++) {
            data.getParams().add(names[i]);
            data.getVals().add(values(vals[i]));
        }
        data.getParams().add("city");
        data.getVals().add(values(city));
        data.getParams().add("sunrise");
        data.getVals().add(values(String.format("%02d:%02d", 5 + seed % 2, seed % 60)));
        data.getParams().add("sunset");
        data.getVals().add(values(String.format("%02d:%02d", 18 + seed % 2, seed % 60)));
        return data;
    }

    private static ArrayList<BLStdData.Value> values(Object val) {
        BLStdData.Value<Object> value = new BLStdData.Value<Object>();
        value.setVal(val);
        ArrayList<BLStdData.Value> list = new ArrayList<BLStdData.Value>();
        list.add(value);
        return list;
    }
}
