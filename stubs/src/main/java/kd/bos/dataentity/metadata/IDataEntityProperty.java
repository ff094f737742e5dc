// Stand-in for the platform's IDataEntityProperty: one property of an entity type, reading and writing its value.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();
    LocaleString getDisplayName();
    int getOrdinal();
    IDataEntityType getParent();
    Object getValue(Object dataEntity);
    Object getValueFast(Object dataEntity);
    void setValue(Object dataEntity, Object value);
}
