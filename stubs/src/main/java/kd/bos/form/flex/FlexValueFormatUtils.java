// Stand-in for the platform's FlexValueFormatUtils: one {alias, value} item per property of the flex value a field holds.
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {
    public static Object getListDisplayValue(DynamicObject dataEntity, FlexProp prop, String basePropertyKey) {
        List<Map<String, Object>> items = new ArrayList<>();
        DynamicObject flex = (DynamicObject) prop.getValue(dataEntity);
        if (flex != null) {
            for (IDataEntityProperty p : flex.getDataEntityType().getProperties()) {
                Object value = p.getValue(flex);
                if (value != null && !p.equals(flex.getDataEntityType().getPrimaryKey())) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("alias", String.valueOf(value));
                    item.put("key", p.getName());
                    items.add(item);
                }
            }
        }
        return items;
    }
}
