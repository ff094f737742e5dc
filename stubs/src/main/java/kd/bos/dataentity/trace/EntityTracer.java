// Stand-in for the platform's EntityTracer: opens timed spans; with no tracing backend, errors are not sent anywhere.
package kd.bos.dataentity.trace;

public class EntityTracer {
    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }

    public static void error(Throwable e) {
    }
}
