/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdkplugin.BLPicker, the SDK's usage-report
 * collector. The stand-in sends nothing anywhere: it keeps the events reported since the last
 * finish() in memory, most recent last (at most MAX_EVENTS).
 */
package cn.com.broadlink.sdkplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BLPicker {

    private static final int MAX_EVENTS = 200;

    private static final List<Map<String, Object>> sEvents = new ArrayList<Map<String, Object>>();

    /** Records one event: its id, its tag and a copy of its fields. */
    public static synchronized void onEvent(String eventId, String tag, Map map) {
        Map<String, Object> event = new HashMap<String, Object>();
        if (map != null) {
            event.putAll(map);
        }
        event.put("eventId", eventId);
        event.put("tag", tag);
        sEvents.add(event);
        if (sEvents.size() > MAX_EVENTS) {
            sEvents.remove(0);
        }
    }

    /** Ends the collection: the events kept so far are dropped. */
    public static synchronized void finish() {
        sEvents.clear();
    }
}
