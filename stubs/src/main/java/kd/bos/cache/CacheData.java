// Stand-in for the platform's CacheData: attributes by type and key, each with a time to live in milliseconds.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheData {
    private static final Map<String, Object[]> DATA = new ConcurrentHashMap<>();

    public static String getAttribute(String type, String key) {
        Object[] entry = DATA.get(type + "|" + key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            return null;
        }
        return (String) entry[0];
    }

    public static void setAttribute(String type, String key, String value, int timeoutMs) {
        DATA.put(type + "|" + key, new Object[] { value, System.currentTimeMillis() + timeoutMs });
    }
}
