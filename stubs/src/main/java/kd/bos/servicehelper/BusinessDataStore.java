// Part of the business-data stand-in: writes into the store that BusinessDataServiceHelper reads.
package kd.bos.servicehelper;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public class BusinessDataStore {
    public static Object save(DynamicObject obj) {
        assignPk(obj);
        Map<String, DynamicObject> table = BusinessDataServiceHelper.table(obj.getDataEntityType().getName());
        synchronized (table) {
            table.put(String.valueOf(obj.getPkValue()), OrmUtils.clone(obj));
        }
        markSaved(obj);
        return obj.getPkValue();
    }

    public static int delete(String entityName, QFilter[] filters) {
        Map<String, DynamicObject> table = BusinessDataServiceHelper.table(entityName);
        int count = 0;
        synchronized (table) {
            for (Iterator<DynamicObject> it = table.values().iterator(); it.hasNext(); ) {
                if (QFilter.testAll(it.next(), filters)) {
                    it.remove();
                    count++;
                }
            }
        }
        return count;
    }

    private static void assignPk(DynamicObject obj) {
        IDataEntityProperty pk = obj.getDataEntityType().getPrimaryKey();
        Object value = obj.getPkValue();
        if (pk != null && (value == null || "".equals(value.toString()) || "0".equals(value.toString()))) {
            long id = DB.genGlobalLongId();
            pk.setValue(obj, pk instanceof TextProp ? (Object) String.valueOf(id) : (Object) id);
        }
        for (ICollectionProperty collection : obj.getDataEntityType().getProperties().getCollectionProperties(false)) {
            for (DynamicObject row : (DynamicObjectCollection) collection.getValueFast(obj)) {
                assignPk(row);
            }
        }
    }

    private static void markSaved(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        obj.getDataEntityState().clearDirty();
        for (ICollectionProperty collection : obj.getDataEntityType().getProperties().getCollectionProperties(false)) {
            for (DynamicObject row : (DynamicObjectCollection) collection.getValueFast(obj)) {
                markSaved(row);
            }
        }
    }
}
