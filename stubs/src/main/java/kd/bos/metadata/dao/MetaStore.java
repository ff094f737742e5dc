// Part of the metadata stand-in: the design rows an app group sees (its gray copy first, then the default table for the
// rows the copy lacks) and its designs read as objects.
package kd.bos.metadata.dao;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetaStore {
    public static final String FORM = "T_META_FORMDESIGN";
    public static final String ENTITY = "T_META_ENTITYDESIGN";
    public static final String APP = "T_META_BIZAPP";

    /** The group's name, "defaultGroup" for blank. */
    public static String group(String appGroup) {
        return GrayTables.isGray(appGroup) ? appGroup : "defaultGroup";
    }

    /** Each row as column (upper case) -> text. */
    public static List<Map<String, String>> query(String sql, Object... params) {
        return DB.query(DBRoute.meta, sql, params, rs -> {
            List<Map<String, String>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static List<Map<String, String>> rows(String appGroup, String baseTable, String where, Object... params) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        String gray = GrayTables.name(baseTable, appGroup);
        if (!gray.equals(baseTable) && DB.exitsTable(DBRoute.meta, gray)) {
            for (Map<String, String> row : query("SELECT * FROM " + gray + " WHERE " + where, params)) {
                rows.put(row.get("FID"), row);
            }
        }
        for (Map<String, String> row : query("SELECT * FROM " + baseTable + " WHERE " + where, params)) {
            rows.putIfAbsent(row.get("FID"), row);
        }
        return new ArrayList<>(rows.values());
    }

    public static Map<String, String> row(String appGroup, String baseTable, String where, Object... params) {
        List<Map<String, String>> rows = rows(appGroup, baseTable, where, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Map<String, Object> json(String text) {
        return SerializationUtils.fromJsonString(text, Map.class);
    }

    /** The design of that id in the table, a form bound to its entity; null when there is none. */
    public static AbstractMetadata readMeta(String appGroup, String table, String id) {
        Map<String, String> row = row(appGroup, table, "FID = ?", id);
        if (row == null || StringUtils.isBlank(row.get("FDATA"))) {
            return null;
        }
        AbstractMetadata meta = (AbstractMetadata) new DcJsonSerializer(null).deserializeFromMap(json(row.get("FDATA")), null);
        meta.setId(id);
        meta.setKey(row.get("FNUMBER"));
        meta.setModelType(row.get("FMODELTYPE"));
        if (meta instanceof FormMetadata && StringUtils.isNotBlank(row.get("FENTITYID"))) {
            ((FormMetadata) meta).setEntityId(row.get("FENTITYID"));
            AbstractMetadata entity = readMeta(appGroup, ENTITY, row.get("FENTITYID"));
            if (entity instanceof EntityMetadata) {
                ((FormMetadata) meta).bindEntityMetadata((EntityMetadata) entity);
            }
        }
        return meta;
    }
}
