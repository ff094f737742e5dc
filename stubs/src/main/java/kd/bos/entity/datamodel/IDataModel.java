// Stand-in for the platform's IDataModel: the data entity a form shows, its field values and context variables.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    DynamicObject getDataEntity();
    void setDataEntity(DynamicObject dataEntity);
    Object getValue(String key);
    void setValue(String key, Object value);
    void putContextVariable(String key, Object value);
    void updateCache();
}
