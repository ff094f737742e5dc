// Stand-in for the platform's TempShowParamCache: show parameters put in for a later open, by cache id.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;

public class TempShowParamCache {
    private static final Map<String, FormShowParameter> PARAMETERS = new ConcurrentHashMap<>();

    public static void put(String cacheId, FormShowParameter parameter) { PARAMETERS.put(cacheId, parameter); }
    public static FormShowParameter get(String cacheId) { return PARAMETERS.get(cacheId); }
}
