// Stand-in for the platform's ThreadCache: values kept for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Map<String, Object> map = CACHE.get();
        if (!map.containsKey(key)) {
            map.put(key, loader.get());
        }
        return (T) map.get(key);
    }

    public static Object get(String key) { return CACHE.get().get(key); }
    public static void put(String key, Object value) { CACHE.get().put(key, value); }
    public static void remove(String key) { CACHE.get().remove(key); }
}
