// Stand-in for the platform's GrayStrategy: the app group (by app number) each account's users are put in.
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GrayStrategy {
    private static final Map<String, Map<String, String>> GROUPS = new ConcurrentHashMap<>();

    public static void putUserAppGroup(String accountId, String appNumber, String appGroup) {
        GROUPS.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>()).put(appNumber, appGroup);
    }

    public static Map<String, String> getUserAppGroup(String accountId) {
        return new HashMap<>(GROUPS.getOrDefault(accountId, new HashMap<>()));
    }

    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        return getUserAppGroup(accountId);
    }
}
