// Stand-in for the platform's OrmUtils: deep copies of entities, and the entity type of an annotated data class.
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    private static final Map<Class<?>, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    /** The type named after the class, its alias the table of its DataEntityTypeAttribute. */
    public static DynamicObjectType getDataEntityType(Class<?> cls) {
        return TYPES.computeIfAbsent(cls, c -> {
            DynamicObjectType type = new DynamicObjectType(c.getSimpleName());
            DataEntityTypeAttribute attr = c.getAnnotation(DataEntityTypeAttribute.class);
            if (attr != null) {
                type.setAlias(attr.tableName());
            }
            return type;
        });
    }

    /** A deep copy: collections and referenced entities are copied too; the copy is marked as read from the database. */
    public static DynamicObject clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            if (!source.hasStored(property)) {
                continue;
            }
            Object value = source.getStored(property);
            if (property instanceof ICollectionProperty && value != null) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copies.add(clone(row));
                }
                value = copies;
            } else if (property instanceof IComplexProperty && value != null) {
                value = clone((DynamicObject) value);
            }
            copy.putStored(property, value);
        }
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }
}
