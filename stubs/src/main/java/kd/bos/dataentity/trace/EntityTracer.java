// Stand-in for the platform's EntityTracer: opens spans and records an error on the current one.
package kd.bos.dataentity.trace;

public class EntityTracer {
    static final ThreadLocal<EntityTraceSpan> CURRENT = new ThreadLocal<>();

    public static EntityTraceSpan create(String type, String name) {
        EntityTraceSpan span = new EntityTraceSpan(type + "." + name);
        CURRENT.set(span);
        return span;
    }

    public static void error(Throwable e) {
        EntityTraceSpan span = CURRENT.get();
        if (span != null) {
            span.error(e);
        }
    }
}
