// Stand-in for the platform's MetadataDao: reads the design metadata tables of the embedded database; its rebuild and
// cache calls are those of the default group's MetaRebuilder.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.metadata.devportal.AppDesignMetaReader;

public class MetadataDao {
    private static final MetaRebuilder REBUILDER = new MetaRebuilder(null);

    /** The id of the design metadata with that number, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        String table = category == MetaCategory.Entity ? "T_META_ENTITYDESIGN"
                : category == MetaCategory.App ? "T_META_BIZAPP" : "T_META_FORMDESIGN";
        return DB.query(DBRoute.meta, "SELECT FID FROM " + table + " WHERE FNUMBER = ?", new Object[] { number },
                rs -> rs.next() ? rs.getString(1) : null);
    }

    public static String getNumberById(String id) {
        return column("SELECT FNUMBER FROM T_META_FORMDESIGN WHERE FID = ?", id);
    }

    public static String getEntityNumberById(String entityId) {
        return column("SELECT FNUMBER FROM T_META_ENTITYDESIGN WHERE FID = ?", entityId);
    }

    private static String column(String sql, String value) {
        return DB.query(DBRoute.meta, sql, new Object[] { value }, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The design of that id, a form bound to its entity; null when there is none. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return MetaStore.readMeta(null, category == MetaCategory.Entity ? MetaStore.ENTITY : MetaStore.FORM, id);
    }

    /** FID -> FVERSION of the app's form designs. */
    public static Map<String, Long> getMetaVersion(String appNumber) {
        return versions("SELECT a.FID, a.FVERSION FROM T_META_FORMDESIGN a INNER JOIN T_META_BIZAPP b ON a.FBIZAPPID = b.FID WHERE b.FNUMBER = ?",
                appNumber);
    }

    /** FID -> FVERSION of the names in that locale of the app's form designs. */
    public static Map<String, Long> getMetaLVersion(String appNumber, String localeId) {
        return versions("SELECT l.FID, l.FVERSION FROM T_META_FORMDESIGN_L l INNER JOIN T_META_FORMDESIGN a ON l.FID = a.FID "
                + "INNER JOIN T_META_BIZAPP b ON a.FBIZAPPID = b.FID WHERE b.FNUMBER = ? AND l.FLOCALEID = ?", appNumber, localeId);
    }

    private static Map<String, Long> versions(String sql, Object... params) {
        Map<String, Long> map = new HashMap<>();
        for (Map<String, String> row : MetaStore.query(sql, params)) {
            map.put(row.get("FID"), row.get("FVERSION") == null ? 0L : Long.parseLong(row.get("FVERSION")));
        }
        return map;
    }

    /** Number -> version of the default group's runtime forms of those numbers. */
    public static Map<String, String> getRuntimeMetaVersion(List<String> numbers) {
        SqlBuilder sql = new SqlBuilder().append("SELECT FNUMBER, FVERSION FROM T_META_RUNTIME WHERE FTYPE = ? AND FAPPGROUP = ? AND",
                RuntimeMetaType.Form.getValue(), MetaStore.group(null)).appendIn("FNUMBER", numbers.toArray());
        Map<String, String> map = new HashMap<>();
        for (Map<String, String> row : MetaStore.query(sql.getSql(), sql.getParams())) {
            map.put(row.get("FNUMBER"), row.get("FVERSION"));
        }
        return map;
    }

    /** The ids among those whose runtime form is missing or built by another version. */
    public static List<String> getIdByVerDiff(List<String> formIds) {
        Map<String, String> numbers = new HashMap<>();
        for (String id : formIds) {
            numbers.put(getNumberById(id), id);
        }
        Map<String, String> versions = getRuntimeMetaVersion(new ArrayList<>(numbers.keySet()));
        numbers.keySet().removeIf(n -> BOSRuntime.getVersion().equals(versions.get(n)));
        return new ArrayList<>(numbers.values());
    }

    public static List<BuildFormDesignMeta> getRebuildFormDesignMeta(List<String> ids) {
        return REBUILDER.getRebuildFormDesignMeta(ids);
    }

    public static void delRuntimeMeta(String[] ids) {
        REBUILDER.delRuntimeMeta(ids);
    }

    public static void clearCache(List<BuildFormDesignMeta> metas) {
        REBUILDER.clearCache(metas);
    }

    public static void rebuildRuntimeAppMetaByNumber(String appNumber) {
        REBUILDER.rebuildRuntimeAppMetaByNumber(appNumber);
    }

    /** Drops the developer portal's app id and number caches. */
    public static void cleanAllPortalAppCache() {
        AppDesignMetaReader.clearAllCache();
    }
}
