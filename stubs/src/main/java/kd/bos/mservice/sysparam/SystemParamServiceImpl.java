// Stand-in for the platform's SystemParamServiceImpl: per account, whether it is a private cloud, whether its chat
// service is on and that service's url, as put in; an unknown account has neither.
package kd.bos.mservice.sysparam;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceImpl {
    private static final Map<String, Object[]> ACCOUNTS = new ConcurrentHashMap<>();

    public static void putAccountParameters(String accountId, boolean privateCloud, boolean kdWeiBo, String yzjUrl) {
        ACCOUNTS.put(accountId, new Object[] { privateCloud, kdWeiBo, yzjUrl });
    }

    private static Object get(String accountId, int index, Object none) {
        Object[] values = accountId == null ? null : ACCOUNTS.get(accountId);
        return values == null ? none : values[index];
    }

    public static Boolean checkIsPrivateCloud(String accountId) { return (Boolean) get(accountId, 0, false); }
    public static boolean isEnableKdWeiBo(String accountId) { return (Boolean) get(accountId, 1, false); }
    public static String getYzjUrl(String accountId) { return (String) get(accountId, 2, null); }
}
