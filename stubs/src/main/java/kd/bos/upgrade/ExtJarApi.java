// Stand-in for the platform's ExtJarApi: keeps the extension jars saved (name, desc, jar bytes, app, isv) and counts the
// jar resets of each account.
package kd.bos.upgrade;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExtJarApi {
    private static final List<Map<String, Object>> JARS = new CopyOnWriteArrayList<>();
    private static final Map<String, Integer> RESETS = new ConcurrentHashMap<>();

    public static void save(List<Map<String, Object>> jars) {
        JARS.addAll(jars);
    }

    public static void reset(String accountId) {
        RESETS.merge(accountId, 1, Integer::sum);
    }

    public static List<Map<String, Object>> getJars() { return JARS; }
    public static int getResets(String accountId) { return RESETS.getOrDefault(accountId, 0); }
}
