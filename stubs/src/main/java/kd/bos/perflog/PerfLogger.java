// Stand-in for the platform's PerfLogger: keeps the last cost logged per name.
package kd.bos.perflog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PerfLogger {
    private static final Map<String, Long> COSTS = new ConcurrentHashMap<>();

    public static void logCost(String name, long cost, Object extra) { COSTS.put(name, cost); }
    public static Long getCost(String name) { return COSTS.get(name); }
}
