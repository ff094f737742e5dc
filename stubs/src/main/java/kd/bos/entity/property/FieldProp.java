// Stand-in for the platform's FieldProp: a plain field shown as its value in a text column.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    public FieldProp() {
    }

    public FieldProp(String name, LocaleString displayName) {
        super(name, displayName);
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
