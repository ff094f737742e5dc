// Stand-in for the platform's DataEntityCacheManager: no entity cache is kept here, so dropping a type's cache has nothing
// to drop.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    public DataEntityCacheManager(String type) {
    }

    public void removeByDt() {
    }
}
