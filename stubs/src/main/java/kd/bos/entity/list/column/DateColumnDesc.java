// Stand-in for the platform's DateColumnDesc: shows a date in the user's date format.
package kd.bos.entity.list.column;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;

public class DateColumnDesc extends AbstractColumnDesc {
    public DateColumnDesc(ListField listField) {
        super(listField);
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object value = super.getValue(row);
        if (value instanceof Date && userFormat != null) {
            return new SimpleDateFormat(userFormat.getDateFormat()).format((Date) value);
        }
        return value;
    }
}
