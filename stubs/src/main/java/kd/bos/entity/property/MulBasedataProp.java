// Stand-in for the platform's MulBasedataProp: several references to basic data, one row each, the reference under "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;

public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField, IFieldHandle {
    private String displayProp = "name";

    public MulBasedataProp() {
    }

    /** Makes the row type with its "fbasedataid" reference to the basic data type. */
    public MulBasedataProp(String name, LocaleString displayName, BasedataEntityType baseType) {
        super(name, displayName, new DynamicObjectType(name));
        getDynamicCollectionItemPropertyType().registerProperty(new BasedataProp("fbasedataid", displayName, baseType));
    }

    @Override
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }

    public IComplexProperty getRefBaseProp() {
        return (IComplexProperty) getDynamicCollectionItemPropertyType().getProperties().get("fbasedataid");
    }

    @Override
    public Object getBasePropDisplayValue(DynamicObject dataEntity) {
        return getValue(dataEntity);
    }

    @Override
    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return new TextColumnDesc(listField);
    }
}
