/*
 * Stand-in for the maker's cloud (not the real service): the in-memory state behind CloudServer.
 * Each endpoint class keeps its own tables here as named maps: table("families"), table("rooms") ...
 */
package cloud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class CloudState {

    private static final Map<String, Map<String, Object>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(1000);

    private CloudState() {
    }

    /** A named table of records by key; created empty on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Map<String, T> table(String name) {
        return (Map<String, T>) (Map<?, ?>) TABLES.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** A new id, unique while the server runs. */
    public static String nextId() {
        return String.valueOf(SEQUENCE.incrementAndGet());
    }

    static synchronized void reset() {
        TABLES.clear();
    }
}
