// Stand-in for the platform's AbstractColumnDesc: a list column that shows a field's value in the user's format.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.format.FormatObject;

public abstract class AbstractColumnDesc {
    protected final ListField listField;
    protected FormatObject userFormat;
    protected int formatType;

    protected AbstractColumnDesc(ListField listField) {
        this.listField = listField;
    }

    public void setUserFormat(FormatObject userFormat) { this.userFormat = userFormat; }
    public void setFormaType(int formatType) { this.formatType = formatType; }

    public Object getValue(DynamicObject row) {
        return listField.getFieldProp().getValue(row);
    }
}
