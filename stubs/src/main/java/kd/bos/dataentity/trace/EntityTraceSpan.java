// Stand-in for the platform's EntityTraceSpan: a timed span that keeps its tags and error.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTraceSpan implements AutoCloseable {
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, Object> tags = new LinkedHashMap<>();
    private Throwable error;

    EntityTraceSpan(String name) {
        this.name = name;
    }

    public void addTag(String key, Object value) { tags.put(key, value); }
    public void addLocaleTag(String key, Object value) { tags.put(key, value); }
    public void error(Throwable e) { this.error = e; }
    public void fireEvent(String event) { tags.put("event", event); }
    public long getCost() { return System.currentTimeMillis() - start; }
    /** Realtime tracing is off in this stand-in, so the callers' realtime-only tags are skipped. */
    public boolean isRealtime() { return false; }
    public Map<String, Object> getTags() { return tags; }
    public Throwable getError() { return error; }
    public String getName() { return name; }

    @Override
    public void close() {
        EntityTracer.CURRENT.remove();
    }
}
