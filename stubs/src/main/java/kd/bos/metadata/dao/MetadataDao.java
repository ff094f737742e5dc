// Stand-in for the platform's MetadataDao: reads and writes the design metadata tables of the embedded database.
package kd.bos.metadata.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MetadataDao {
    /** The id of the design metadata with that number, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        String table = category == MetaCategory.Entity ? "T_META_ENTITYDESIGN"
                : category == MetaCategory.App ? "T_META_BIZAPP" : "T_META_FORMDESIGN";
        return DB.query(DBRoute.meta, "SELECT FID FROM " + table + " WHERE FNUMBER = ?", new Object[] { number },
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
