// Stand-in for the platform's MetaCacheUtils: this process's caches of runtime metadata (number, key, type -> text) and of
// app metadata (app group, app number -> app info).
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaCacheUtils {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, String> APP_CACHE = new ConcurrentHashMap<>();

    public static String getDistributeCache(String number, String key, int type) {
        return CACHE.get(number + "|" + key + "|" + type);
    }

    public static void putDistributeCache(String number, String key, int type, String value) {
        CACHE.put(number + "|" + key + "|" + type, value);
    }

    public static void removeDistributeCache(String[] numbers) {
        for (String number : numbers) {
            CACHE.keySet().removeIf(k -> k.startsWith(number + "|"));
        }
    }

    public static String getAppmetaDistributeCache(String appGroup, String number) {
        return APP_CACHE.get(MetaStore.group(appGroup) + "|" + number);
    }

    public static void putAppmetaDistributeCache(String appGroup, String number, String value) {
        APP_CACHE.put(MetaStore.group(appGroup) + "|" + number, value);
    }

    public static void removeAppmetaDistributeCache(String number) {
        removeAppmetaDistributeCache(null, number);
    }

    public static void removeAppmetaDistributeCache(String appGroup, String number) {
        APP_CACHE.remove(MetaStore.group(appGroup) + "|" + number);
    }

    public static void removeAllAppmetaDistributeCache(String appGroup) {
        APP_CACHE.keySet().removeIf(k -> k.startsWith(MetaStore.group(appGroup) + "|"));
    }
}
