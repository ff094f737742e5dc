// Stand-in for the platform's AppDesignMetaReader: the developer portal's app ids and numbers of an app group (its gray
// copy of T_META_BIZAPP, else the default table), cached per group until removed.
package kd.bos.metadata.devportal;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.metadata.dao.GrayTables;
import kd.bos.metadata.dao.MetaStore;

public class AppDesignMetaReader {
    private static final Map<String, String> IDS = new ConcurrentHashMap<>();
    private static final Map<String, String> NUMBERS = new ConcurrentHashMap<>();
    private String appGroup;

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    public String getAppIdByNumber(String number) {
        return cached(IDS, number, "FNUMBER = ?", "FID");
    }

    public String getAppNumberById(String id) {
        return cached(NUMBERS, id, "FID = ?", "FNUMBER");
    }

    private String cached(Map<String, String> cache, String value, String where, String column) {
        String key = MetaStore.group(appGroup) + "|" + value;
        String found = cache.get(key);
        if (found == null) {
            Map<String, String> row = MetaStore.row(appGroup, MetaStore.APP, where, value);
            found = row == null ? null : row.get(column);
            if (found != null) {
                cache.put(key, found);
            }
        }
        return found;
    }

    /** Those of the ids that the group's own app table holds. */
    public Set<String> getExistAppMetas(Set<String> ids) {
        Set<String> found = new HashSet<>();
        String table = GrayTables.name(MetaStore.APP, appGroup);
        if (DB.exitsTable(DBRoute.meta, table)) {
            SqlBuilder sql = new SqlBuilder().append("SELECT FID FROM " + table + " WHERE").appendIn("FID", ids.toArray());
            for (Map<String, String> row : MetaStore.query(sql.getSql(), sql.getParams())) {
                found.add(row.get("FID"));
            }
        }
        return found;
    }

    public void removeAppNumberAndIdCache(String id, String number) {
        IDS.remove(MetaStore.group(appGroup) + "|" + number);
        NUMBERS.remove(MetaStore.group(appGroup) + "|" + id);
    }

    /** Part of the stand-in: drops every group's cached ids and numbers. */
    public static void clearAllCache() {
        IDS.clear();
        NUMBERS.clear();
    }
}
