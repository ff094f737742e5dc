// Stand-in for the platform's PluginProxy: calls the default plugin, then the extension plugins registered for its
// interface.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<Class<?>, List<Object>> PLUGINS = new ConcurrentHashMap<>();

    private final List<T> plugins = new ArrayList<>();

    public static <T> void register(Class<T> type, T plugin) {
        PLUGINS.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type) {
        PluginProxy<T> proxy = new PluginProxy<>();
        proxy.plugins.add(defaultPlugin);
        for (Object plugin : PLUGINS.getOrDefault(type, Collections.emptyList())) {
            proxy.plugins.add(type.cast(plugin));
        }
        return proxy;
    }

    /** Calls each plugin in turn and answers what each call returned. */
    public <R> List<R> callBefore(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
