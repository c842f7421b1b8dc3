package sorting;

import java.util.Comparator;
import java.util.Map;

/** Kind 9 orders scan entries by signal strength, strongest first; ties keep the order seen. */
public final class Selector implements Comparator<Map<String, Object>> {
    public final int kind;

    public Selector(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Map<String, Object> a, Map<String, Object> b) {
        return Integer.compare(((Number) b.get("rssi")).intValue(), ((Number) a.get("rssi")).intValue());
    }
}
