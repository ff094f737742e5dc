// Stand-in for the platform's DynamicComplexProperty: a property holding one entity of its complex type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private IDataEntityType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, LocaleString displayName, IDataEntityType complexType) {
        super(name, displayName);
        this.complexType = complexType;
    }

    @Override
    public IDataEntityType getComplexType() { return complexType; }
}
