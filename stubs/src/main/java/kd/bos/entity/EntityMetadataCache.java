// Stand-in for the platform's EntityMetadataCache: the runtime entity types put in (by the host or the rebuilder), by number,
// and the platform's own types of the shipped data file /entity-types.json (number -> property names; "id" is the text
// primary key).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    static {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity-types.json")) {
            Map<String, List<String>> types = new ObjectMapper().readValue(in, new TypeReference<Map<String, List<String>>>() { });
            types.forEach((number, names) -> {
                MainEntityType type = new MainEntityType(number);
                for (String name : names) {
                    TextProp property = new TextProp(name, null);
                    property.setPrimaryKey("id".equals(name));
                    type.registerProperty(property);
                }
                putDataEntityType(type);
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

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
