// Stand-in for the platform's ServiceFactory: hands out services by name or interface. Services registered here are
// used first; otherwise a name or interface listed in the resource /kd-services.properties (name=implementing class)
// gets one instance of that class.
package kd.bos.service;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static final Properties CONFIG = new Properties();

    static {
        try (InputStream in = ServiceFactory.class.getResourceAsStream("/kd-services.properties")) {
            if (in != null) {
                CONFIG.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void register(String name, Object service) { SERVICES.put(name, service); }
    public static <T> void register(Class<T> type, T service) { SERVICES.put(type.getName(), service); }

    public static Object getService(String name) {
        Object service = SERVICES.get(name);
        if (service == null && CONFIG.containsKey(name)) {
            service = SERVICES.computeIfAbsent(name, n -> create(CONFIG.getProperty(n)));
        }
        if (service == null) {
            throw new KDException(new ErrorCode("bos.service.notFound", "service %s not found"), name);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) getService(type.getName());
    }

    private static Object create(String className) {
        try {
            return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("bos.service.create", "cannot create %s"), className);
        }
    }
}
