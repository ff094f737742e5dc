// Stand-in for the platform's Audit: times each audited call; a call slower than the system property audit.maxcost
// (milliseconds, unset: no limit) leaves a message for the current thread, handed back by getShowMessage.
package kd.bos.audit;

public class Audit {
    private static final ThreadLocal<String> SHOW_MESSAGE = new ThreadLocal<>();

    public static Auditable audit(String type, String name, Object[] args) {
        long start = System.currentTimeMillis();
        SHOW_MESSAGE.remove();
        return () -> {
            long cost = System.currentTimeMillis() - start;
            if (cost > Long.getLong("audit.maxcost", Long.MAX_VALUE)) {
                SHOW_MESSAGE.set(name + " cost " + cost + "ms");
            }
        };
    }

    public static String getShowMessage() {
        return SHOW_MESSAGE.get();
    }
}
