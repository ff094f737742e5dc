// Stand-in for the platform's PermissionServiceHelper: answers from the grants put in (user, org, app, entity, permission
// item).
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {
    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();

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

    /** Grants are read as they are, so there is no permission cache to clear. */
    public static void clearAllCache() {
    }

    public static void clearAllUserAppCache() {
    }
}
