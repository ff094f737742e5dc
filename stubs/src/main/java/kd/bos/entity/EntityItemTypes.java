// Stand-in for the platform's EntityItemTypes: writes a runtime entity type as JSON (its name, its properties and their kinds).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;

public class EntityItemTypes {
    public static String toJsonString(MainEntityType type) {
        List<Map<String, String>> properties = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            Map<String, String> p = new LinkedHashMap<>();
            p.put("Name", property.getName());
            p.put("_Type_", property.getClass().getSimpleName());
            properties.add(p);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("Name", type.getName());
        json.put("Properties", properties);
        return SerializationUtils.toJsonString(json);
    }
}
