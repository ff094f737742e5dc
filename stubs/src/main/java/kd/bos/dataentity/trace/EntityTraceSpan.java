// Stand-in for the platform's EntityTraceSpan: a timed span. There is no tracing backend here, so tags, events and
// errors are not sent anywhere, and realtime tracing is off (the callers' realtime-only work is skipped).
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    private final long start = System.currentTimeMillis();

    public void addTag(String key, Object value) {
    }

    public void addLocaleTag(String key, Object value) {
    }

    public void error(Throwable e) {
    }

    public void fireEvent(String event) {
    }

    public long getCost() {
        return System.currentTimeMillis() - start;
    }

    public boolean isRealtime() {
        return false;
    }

    @Override
    public void close() {
    }
}
