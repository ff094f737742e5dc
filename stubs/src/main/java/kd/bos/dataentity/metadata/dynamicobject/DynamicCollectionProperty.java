// Stand-in for the platform's DynamicCollectionProperty: a property holding the rows of its item type; the collection is made on first read.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, LocaleString displayName, DynamicObjectType itemType) {
        super(name, displayName);
        this.itemType = itemType;
    }

    @Override
    public IDataEntityType getItemType() { return itemType; }
    public DynamicObjectType getDynamicCollectionItemPropertyType() { return itemType; }

    @Override
    public Object getValueFast(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (!obj.hasStored(this)) {
            obj.putStored(this, new DynamicObjectCollection(itemType, obj));
        }
        return obj.getStored(this);
    }
}
