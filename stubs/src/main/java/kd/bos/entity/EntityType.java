// Stand-in for the platform's EntityType: an entity type whose properties can be found also inside its entries.
package kd.bos.entity;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperties().get(name);
        if (property != null) {
            return property;
        }
        for (ICollectionProperty collection : getProperties().getCollectionProperties(false)) {
            if (collection.getItemType() instanceof EntityType) {
                property = ((EntityType) collection.getItemType()).findProperty(name);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }
}
