// Stand-in for the platform's DeleteServiceHelper: removes the stored entities that meet the filters.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataStore;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return BusinessDataStore.delete(entityName, filters);
    }
}
