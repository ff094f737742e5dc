// Stand-in for the platform's SystemParamServiceHelper: app parameters per app, org and view type, and custom
// parameters, as they were put in.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> APP_PARAMETERS = new ConcurrentHashMap<>();
    private static final Map<String, String> CUSTOM_PARAMETERS = new ConcurrentHashMap<>();

    private static String key(AppParam param) {
        return param.getAppId() + "|" + param.getOrgId() + "|" + param.getViewType();
    }

    public static void putAppParameter(AppParam param, String name, Object value) {
        APP_PARAMETERS.computeIfAbsent(key(param), k -> new ConcurrentHashMap<>()).put(name, value);
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return new HashMap<>(APP_PARAMETERS.getOrDefault(key(param), new HashMap<>()));
    }

    public static void putCustomParameter(String key, String value) { CUSTOM_PARAMETERS.put(key, value); }
    public static void removeCustomParameter(String key) { CUSTOM_PARAMETERS.remove(key); }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> result = new HashMap<>();
        for (String key : param.getSearchKeySet()) {
            if (CUSTOM_PARAMETERS.containsKey(key)) {
                result.put(key, CUSTOM_PARAMETERS.get(key));
            }
        }
        return result;
    }
}
