// Stand-in for the platform's ComboProp: a field whose values are the keys of its items, listed by item caption.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;

public class ComboProp extends FieldProp {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp() {
    }

    public ComboProp(String name, LocaleString displayName) {
        super(name, displayName);
    }

    public void addItem(String value, String caption) { items.put(value, caption); }

    @Override
    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return new ComboColumnDesc(listField, items);
    }
}
