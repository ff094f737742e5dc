// Stand-in for the platform's BasedataProp: a reference to a basic-data entity; its binding values are the entity's number
// and its display property, "" where missing.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField, IFieldHandle {
    private String displayProp = "name";

    public BasedataProp() {
    }

    public BasedataProp(String name, LocaleString displayName, BasedataEntityType baseType) {
        super(name, displayName, baseType);
    }

    @Override
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }

    public Object getBindingBasedataValue(DynamicObject basedata, String displayProp) {
        String numberProp = basedata.getDataEntityType() instanceof BasedataEntityType
                ? ((BasedataEntityType) basedata.getDataEntityType()).getNumberProperty() : null;
        return new Object[] { read(basedata, numberProp), read(basedata, displayProp) };
    }

    private static Object read(DynamicObject basedata, String prop) {
        if (prop == null || !basedata.containsProperty(prop) || basedata.get(prop) == null) {
            return "";
        }
        return basedata.get(prop);
    }

    @Override
    public Object getBasePropDisplayValue(DynamicObject dataEntity) {
        DynamicObject basedata = (DynamicObject) getValue(dataEntity);
        return basedata == null ? null : read(basedata, displayProp);
    }

    @Override
    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return new TextColumnDesc(listField);
    }
}
