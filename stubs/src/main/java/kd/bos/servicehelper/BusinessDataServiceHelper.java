// Stand-in for the platform's BusinessDataServiceHelper: an in-memory store of business data per entity; what is loaded is a
// copy marked as read from the database.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();

    static Map<String, DynamicObject> table(String entityName) {
        return STORE.computeIfAbsent(entityName.toLowerCase(), k -> new LinkedHashMap<>());
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<String, DynamicObject> table = table(entityName);
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        synchronized (table) {
            for (Object pk : pks) {
                DynamicObject stored = pk == null ? null : table.get(String.valueOf(pk));
                if (stored != null) {
                    DynamicObject copy = OrmUtils.clone(stored);
                    result.put(copy.getPkValue(), copy);
                }
            }
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    /**
     * selectFields is ignored in this stub, so each object comes back with every stored property,
     * while the platform's helper loads only the listed fields.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : query(entityName, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    /**
     * selectFields is ignored here as well, so every property is loaded rather than only the
     * listed ones.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * selectFields is ignored here too, so the object carries all its stored properties.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<DynamicObject> query(String entityName, QFilter[] filters) {
        Map<String, DynamicObject> table = table(entityName);
        List<DynamicObject> result = new ArrayList<>();
        synchronized (table) {
            for (DynamicObject stored : table.values()) {
                if (QFilter.testAll(stored, filters)) {
                    result.add(OrmUtils.clone(stored));
                }
            }
        }
        return result;
    }
}
