// Stand-in for the platform's EntityMetadataCache: the runtime entity types put in (by the host or the rebuilder), by number.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static void putDataEntityType(MainEntityType type) {
        TYPES.put(type.getName().toLowerCase(), type);
    }

    public static void removeDataEntityType(String number) {
        TYPES.remove(number.toLowerCase());
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = number == null ? null : TYPES.get(number.toLowerCase());
        if (type == null) {
            throw new KDBizException(new ErrorCode("bos.entity.notFound", "entity %s not found"), number);
        }
        return type;
    }

    public static PermissionControlType getPermissionControlType(String number) {
        return getDataEntityType(number).getPermissionControlType();
    }
}
