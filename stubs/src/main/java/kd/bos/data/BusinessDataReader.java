// Stand-in for the platform's BusinessDataReader: reads the business-data store by filters.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectFields, filters);
    }
}
