// Stand-in for the platform's TimeProp: a time of day held as seconds, shown as HH:mm:ss.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class TimeProp extends FieldProp {
    public TimeProp() {
    }

    public TimeProp(String name, LocaleString displayName) {
        super(name, displayName);
    }

    @Override
    public Object getBasePropDisplayValue(DynamicObject dataEntity) {
        Object value = getValue(dataEntity);
        if (value == null) {
            return null;
        }
        int seconds = ((Number) value).intValue();
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
