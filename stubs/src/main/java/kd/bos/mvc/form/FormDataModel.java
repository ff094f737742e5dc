// Part of the form host stand-in: a view's data model, a new data entity of the view's entity until one is loaded. It
// lives in its view, so there is no cache to update.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {
    private final String entityId;
    private final Map<String, Object> contextVariables = new HashMap<>();
    private DynamicObject dataEntity;

    public FormDataModel(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null && StringUtils.isNotBlank(entityId)) {
            dataEntity = BusinessDataServiceHelper.newDynamicObject(entityId);
        }
        return dataEntity;
    }

    @Override
    public void setDataEntity(DynamicObject dataEntity) { this.dataEntity = dataEntity; }
    @Override
    public Object getValue(String key) { return getDataEntity().get(key); }
    @Override
    public void setValue(String key, Object value) { getDataEntity().set(key, value); }
    @Override
    public void putContextVariable(String key, Object value) { contextVariables.put(key, value); }
    @Override
    public void updateCache() { }
}
