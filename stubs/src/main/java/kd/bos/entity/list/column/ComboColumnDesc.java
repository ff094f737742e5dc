// Stand-in for the platform's ComboColumnDesc: shows the caption of the combo item whose value the field holds, "" for none.
package kd.bos.entity.list.column;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;

public class ComboColumnDesc extends AbstractColumnDesc {
    private final Map<String, String> items;

    public ComboColumnDesc(ListField listField, Map<String, String> items) {
        super(listField);
        this.items = items;
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object value = super.getValue(row);
        String caption = value == null ? null : items.get(value.toString());
        return caption == null ? "" : caption;
    }
}
