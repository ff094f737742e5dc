// Stand-in for the platform's AppMetadataCache: the app infos the app rebuild put in, by app number; null for an unknown app.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    public static void putAppInfo(AppInfo appInfo) {
        APPS.put(appInfo.getNumber(), appInfo);
    }

    public static AppInfo getAppInfoByNumber(String number) {
        return number == null ? null : APPS.get(number);
    }
}
