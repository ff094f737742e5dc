// Stand-in for the platform's QueryServiceHelper: the first stored entity that meets the filters, or null.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = BusinessDataServiceHelper.query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
