// Stand-in for the platform's SystemPropertyUtils: tenant properties that were put in.
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemPropertyUtils {
    private static final Map<String, String> PROPERTIES = new ConcurrentHashMap<>();

    public static void putProptyByTenant(String key, String tenantId, String value) {
        PROPERTIES.put(tenantId + "|" + key, value);
    }

    public static String getProptyByTenant(String key, String tenantId) {
        return PROPERTIES.get(tenantId + "|" + key);
    }
}
