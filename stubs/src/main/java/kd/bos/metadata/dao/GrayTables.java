// Part of the metadata stand-in: the gray copies of the design tables. For an app group other than blank or
// "defaultGroup", T_META_FORMDESIGN(_L) is kept in T_META_FORM_<group>(_L), T_META_ENTITYDESIGN(_L) in
// T_META_ENTITY_<group>(_L) and T_META_BIZAPP(_L) in T_META_BIZAPP_<group>(_L).
package kd.bos.metadata.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class GrayTables {
    public static boolean isGray(String appGroup) {
        return appGroup != null && !appGroup.trim().isEmpty() && !"defaultGroup".equals(appGroup);
    }

    /** The table that holds the rows of baseTable for the group. */
    public static String name(String baseTable, String appGroup) {
        String base = baseTable.toUpperCase();
        if (!isGray(appGroup)) {
            return base;
        }
        String suffix = base.endsWith("_L") ? "_L" : "";
        String core = suffix.isEmpty() ? base : base.substring(0, base.length() - 2);
        switch (core) {
            case "T_META_FORMDESIGN":
                return "T_META_FORM_" + appGroup.toUpperCase() + suffix;
            case "T_META_ENTITYDESIGN":
                return "T_META_ENTITY_" + appGroup.toUpperCase() + suffix;
            default:
                return core + "_" + appGroup.toUpperCase() + suffix;
        }
    }

    /** The group's copy of baseTable, made empty with the same columns when missing. */
    public static String ensure(String baseTable, String appGroup) {
        String table = name(baseTable, appGroup);
        if (!table.equalsIgnoreCase(baseTable)) {
            DB.execute(DBRoute.meta, "CREATE TABLE IF NOT EXISTS " + table + " AS SELECT * FROM " + baseTable + " WHERE 1 = 0");
        }
        return table;
    }
}
