// Stand-in for the platform's DynamicObject: an entity whose values are stored per property of its type;
// a set that changes a value marks the property dirty.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<IDataEntityProperty, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() { return type; }
    public DynamicObjectType getDynamicObjectType() { return type; }
    public DataEntityState getDataEntityState() { return state; }

    public IDataEntityProperty property(String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property == null) {
            throw new ORMArgInvalidException("100001", String.format("%s has no property %s", type.getName(), name));
        }
        return property;
    }

    public Object get(String name) { return property(name).getValue(this); }
    public Object get(IDataEntityProperty property) { return property.getValue(this); }
    public void set(String name, Object value) { property(name).setValue(this, value); }
    public void set(IDataEntityProperty property, Object value) { property.setValue(this, value); }

    public boolean containsProperty(String name) { return type.getProperties().get(name) != null; }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject(String name) { return (DynamicObject) get(name); }
    public DynamicObject getDynamicObject(IDataEntityProperty property) { return (DynamicObject) property.getValue(this); }
    public DynamicObjectCollection getDynamicObjectCollection(String name) { return (DynamicObjectCollection) get(name); }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : pk.getValue(this);
    }

    /** Raw access for the properties of this entity's type. */
    public Object getStored(IDataEntityProperty property) { return values.get(property); }
    public boolean hasStored(IDataEntityProperty property) { return values.containsKey(property); }
    public void putStored(IDataEntityProperty property, Object value) { values.put(property, value); }

    @Override
    public String toString() {
        return type.getName() + "(" + getPkValue() + ")";
    }
}
