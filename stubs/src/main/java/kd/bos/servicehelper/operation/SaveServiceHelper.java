// Stand-in for the platform's SaveServiceHelper: gives each new entity and row a primary key, stores a copy in the
// business-data store, and marks the saved entity as read from the database with nothing dirty.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = BusinessDataStore.save(dataEntities[i]);
        }
        return pks;
    }
}
