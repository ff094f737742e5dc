// Stand-in for the platform's ParameterReader: the public parameters put in.
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterReader {
    private static final Map<String, Object> PUBLIC_PARAMETERS = new ConcurrentHashMap<>();

    public static void putPublicParameter(String key, Object value) { PUBLIC_PARAMETERS.put(key, value); }
    public static void removePublicParameter(String key) { PUBLIC_PARAMETERS.remove(key); }

    public static Map<String, Object> loadPublicParameterFromCache() {
        return new ConcurrentHashMap<>(PUBLIC_PARAMETERS);
    }
}
