// Stand-in for the platform's IFieldHandle: a field that can show its value and describe its list column.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;

public interface IFieldHandle {
    Object getBasePropDisplayValue(DynamicObject dataEntity);
    AbstractColumnDesc getListColumnDesc(ListField listField);
}
