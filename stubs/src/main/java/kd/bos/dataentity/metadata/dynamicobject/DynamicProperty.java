// Stand-in for the platform's DynamicProperty: stores its value in the entity; reading it from an entity of another type is refused.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private int ordinal;
    private IDataEntityType parent;
    private boolean primaryKey;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, LocaleString displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @Override
    public LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    @Override
    public int getOrdinal() { return ordinal; }
    void setOrdinal(int ordinal) { this.ordinal = ordinal; }
    @Override
    public IDataEntityType getParent() { return parent; }
    void setParent(IDataEntityType parent) { this.parent = parent; }
    public boolean isPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(boolean primaryKey) { this.primaryKey = primaryKey; }

    protected DynamicObject check(Object dataEntity) {
        if (!(dataEntity instanceof DynamicObject) || ((DynamicObject) dataEntity).getDataEntityType() != parent) {
            throw new ORMArgInvalidException("100002",
                    String.format("property %s does not belong to the type of %s", name, dataEntity));
        }
        return (DynamicObject) dataEntity;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return getValueFast(check(dataEntity));
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        return obj.getStored(this);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = check(dataEntity);
        Object old = getValueFast(obj);
        obj.putStored(this, value);
        if (!Objects.equals(old, value)) {
            obj.getDataEntityState().setDirty(this, true);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
