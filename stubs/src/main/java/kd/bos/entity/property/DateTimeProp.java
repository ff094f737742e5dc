// Stand-in for the platform's DateTimeProp: a date field, listed in the user's date format.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DateColumnDesc;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
    }

    public DateTimeProp(String name, LocaleString displayName) {
        super(name, displayName);
    }

    @Override
    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return new DateColumnDesc(listField);
    }
}
