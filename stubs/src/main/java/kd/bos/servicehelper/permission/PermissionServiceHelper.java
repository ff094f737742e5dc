// Stand-in for the platform's PermissionServiceHelper: answers from the grants put in (user, org, app, entity, permission
// item), and counts how often its caches were cleared.
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PermissionServiceHelper {
    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger CACHE_CLEARS = new AtomicInteger();
    private static final AtomicInteger USER_APP_CACHE_CLEARS = new AtomicInteger();

    private static String key(Object userId, Object orgId, String appId, String entityNum, String permItemId) {
        return userId + "|" + orgId + "|" + appId + "|" + entityNum + "|" + permItemId;
    }

    public static void grant(long userId, long orgId, String appId, String entityNum, String permItemId) {
        GRANTS.add(key(userId, orgId, appId, entityNum, permItemId));
    }

    public static void revoke(long userId, long orgId, String appId, String entityNum, String permItemId) {
        GRANTS.remove(key(userId, orgId, appId, entityNum, permItemId));
    }

    /** 1 when the grant was put in, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return GRANTS.contains(key(userId, orgId, appId, entityNum, permItemId)) ? 1 : 0;
    }

    public static void clearAllCache() { CACHE_CLEARS.incrementAndGet(); }
    public static void clearAllUserAppCache() { USER_APP_CACHE_CLEARS.incrementAndGet(); }
    public static int getCacheClears() { return CACHE_CLEARS.get(); }
    public static int getUserAppCacheClears() { return USER_APP_CACHE_CLEARS.get(); }
}
