// Stand-in for the platform's DynamicObjectType: a named type with ordered properties; one of them may be the primary key.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    @Override
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    @Override
    public DataEntityPropertyCollection getProperties() { return properties; }
    @Override
    public IDataEntityProperty getPrimaryKey() { return primaryKey; }

    /** Adds a property at the next ordinal and makes this type its parent. */
    public <T extends DynamicProperty> T registerProperty(T property) {
        property.setOrdinal(properties.size());
        property.setParent(this);
        properties.add(property);
        if (property.isPrimaryKey()) {
            primaryKey = property;
        }
        return property;
    }

    @Override
    public String toString() {
        return name;
    }
}
