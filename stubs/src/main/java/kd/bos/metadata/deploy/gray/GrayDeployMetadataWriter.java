// Stand-in for the platform's GrayDeployMetadataWriter: releases an app group's gray copies of the design and app tables
// (GrayTables) over the default tables in the embedded database, keeping the replaced rows in back-up tables
// (<gray table>_BAK), and moves the group's runtime rows (T_META_RUNTIME) over the default group's; drops the gray copies
// and the back-ups.
package kd.bos.metadata.deploy.gray;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.GrayTables;

public class GrayDeployMetadataWriter {
    private static final String[] TABLES = { "T_META_FORMDESIGN", "T_META_FORMDESIGN_L", "T_META_ENTITYDESIGN",
            "T_META_ENTITYDESIGN_L", "T_META_BIZAPP", "T_META_BIZAPP_L" };
    /** The group's runtime rows replace the default group's rows with their keys and become the default group's. */
    private static final String[] RUNTIME = { "DELETE FROM T_META_RUNTIME r WHERE r.FAPPGROUP = ? AND EXISTS (SELECT 1 FROM "
            + "T_META_RUNTIME g WHERE g.FAPPGROUP = ? AND g.FNUMBER = r.FNUMBER AND g.FTYPE = r.FTYPE AND g.FKEY = r.FKEY)",
            "UPDATE T_META_RUNTIME SET FAPPGROUP = ? WHERE FAPPGROUP = ?" };

    private final String appGroup;

    public GrayDeployMetadataWriter(String appGroup) {
        this.appGroup = appGroup;
    }

    /** In one transaction: for each gray copy, the default rows with its keys are backed up and replaced by its rows. */
    public void releaseGray() {
        checkGray();
        for (String table : TABLES) {
            String gray = GrayTables.name(table, appGroup);
            if (DB.exitsTable(DBRoute.meta, gray)) {
                DB.execute(DBRoute.meta, "CREATE TABLE IF NOT EXISTS " + gray + "_BAK AS SELECT * FROM " + table + " WHERE 1 = 0");
            }
        }
        try (Connection con = DB.getConnection(); Statement st = con.createStatement()) {
            con.setAutoCommit(false);
            try {
                for (String table : TABLES) {
                    String gray = GrayTables.name(table, appGroup);
                    if (!DB.exitsTable(DBRoute.meta, gray)) {
                        continue;
                    }
                    String key = table.endsWith("_L") ? "FPKID" : "FID";
                    String keys = key + " IN (SELECT " + key + " FROM " + gray + ")";
                    st.execute("INSERT INTO " + gray + "_BAK SELECT * FROM " + table + " WHERE " + keys);
                    st.execute("DELETE FROM " + table + " WHERE " + keys);
                    st.execute("INSERT INTO " + table + " SELECT * FROM " + gray);
                }
                for (String sql : RUNTIME) {
                    try (PreparedStatement ps = con.prepareStatement(sql)) {
                        ps.setString(1, "defaultGroup");
                        ps.setString(2, appGroup);
                        ps.executeUpdate();
                    }
                }
                con.commit();
            } catch (SQLException e) {
                con.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.gray.release", "release of gray group %s failed: %s"), appGroup,
                    e.getMessage());
        }
    }

    public void dropGrayTable() {
        drop("");
    }

    public void dropGrayBackTable() {
        drop("_BAK");
    }

    private void checkGray() {
        if (!GrayTables.isGray(appGroup)) {
            throw new KDException(new ErrorCode("bos.gray.group", "%s is not a gray app group"), appGroup);
        }
    }

    private void drop(String suffix) {
        checkGray();
        for (String table : TABLES) {
            DB.execute(DBRoute.meta, "DROP TABLE IF EXISTS " + GrayTables.name(table, appGroup) + suffix);
        }
    }
}
