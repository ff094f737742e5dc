// Stand-in for the platform's MetaDeploy: writes deployed design metadata, apps and clouds into the metadata tables of the
// embedded database (in gray mode, design and app rows go to the app group's copies, GrayTables), and keeps the other
// deployed files' contents by kind ("script", "card", "schema", "dynplug"). A form design also goes into the form list
// (bos_formmeta: id, number) of the business-data store.
// An .app file is one app as JSON: {"id", "number", "name": {"zh_CN": ..}, "cloudId", "menus": [{"id", "name",
// "formId"}], "version", "isv", "inheritPath"}: a T_META_BIZAPP row (FDATA = the file) and a T_META_BIZAPP_L row per name.
// A .cld file is one cloud as JSON: {"id", "number", "name"}: a T_META_BIZCLOUD row (FDATA = the file).
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.DesignMetaL;
import kd.bos.metadata.dao.GrayTables;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MetaDeploy {
    private static final Map<String, List<String>> DEPLOYED = new ConcurrentHashMap<>();

    private final String appGroup;

    public MetaDeploy(DeployParameter param) {
        this.appGroup = param.getAppGroup();
    }

    /** Writes the design rows (FVERSION = the metadata's version) over those with the same keys; answers its id. */
    public String deployMetadata(DeployMetadata meta) {
        for (AbstractDesignMeta row : meta.getDesignMetas()) {
            String table = GrayTables.ensure(OrmUtils.getDataEntityType(row.getClass()).getAlias(), appGroup);
            if (row instanceof DesignMetaL) {
                DesignMetaL l = (DesignMetaL) row;
                write(table, "FPKID", l.getId() + "_" + l.getLocaleId(), "FID", l.getId(), "FLOCALEID", l.getLocaleId(),
                        "FNAME", l.getName(), "FVERSION", meta.getVersion());
                continue;
            }
            DesignMeta d = (DesignMeta) row;
            List<Object> columns = new ArrayList<>(Arrays.asList("FID", d.getId(), "FNUMBER", d.getNumber(), "FMODELTYPE",
                    d.getModelType(), "FBIZAPPID", d.getBizappId(), "FPARENTID", d.getParentId(), "FINHERITPATH",
                    d.getInheritPath(), "FISV", d.getIsv(), "FVERSION", meta.getVersion(), "FDATA", d.getData()));
            if (d instanceof DesignFormMeta) {
                columns.addAll(Arrays.asList("FENTITYID", ((DesignFormMeta) d).getEntityId(), "FDEVTYPE",
                        ((DesignFormMeta) d).getDevType()));
                DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
                form.set("id", d.getId());
                form.set("number", d.getNumber());
                SaveServiceHelper.save(new DynamicObject[] { form });
            }
            write(table, columns.toArray());
        }
        return meta.getId();
    }

    /** Answers the id of the app deployed. */
    public List<String> deployAppMetadata(String content) {
        JSONObject app = JSON.parseObject(content);
        String id = app.getString("id");
        write(GrayTables.ensure("T_META_BIZAPP", appGroup), "FID", id, "FNUMBER", app.getString("number"), "FBIZCLOUDID",
                app.getString("cloudId"), "FINHERITPATH", app.getString("inheritPath"), "FISV", app.getString("isv"),
                "FVERSION", app.getLongValue("version"), "FDATA", content);
        JSONObject names = app.getJSONObject("name");
        for (String locale : names == null ? Collections.<String>emptySet() : names.keySet()) {
            write(GrayTables.ensure("T_META_BIZAPP_L", appGroup), "FPKID", id + "_" + locale, "FID", id, "FLOCALEID",
                    locale, "FNAME", names.getString(locale), "FVERSION", app.getLongValue("version"));
        }
        return Collections.singletonList(id);
    }

    public void deployCloud(String content) {
        JSONObject cloud = JSON.parseObject(content);
        write("T_META_BIZCLOUD", "FID", cloud.getString("id"), "FNUMBER", cloud.getString("number"), "FNAME",
                cloud.getString("name"), "FDATA", content);
    }

    /** Copies the rows with those FIDs from the default table into the group's copy, where not there yet. */
    public void deploySuperMetas(String table, Object[] ids) {
        if (ids.length == 0 || !GrayTables.isGray(appGroup)) {
            return;
        }
        String gray = GrayTables.ensure(table, appGroup);
        String key = table.toUpperCase().endsWith("_L") ? "FPKID" : "FID";
        SqlBuilder sql = new SqlBuilder().append("INSERT INTO " + gray + " SELECT * FROM " + table + " WHERE")
                .appendIn("FID", ids).append(" AND " + key + " NOT IN (SELECT " + key + " FROM " + gray + ")");
        DB.execute(DBRoute.meta, sql.getSql(), sql.getParams());
    }

    public void deployScript(String content) { keep("script", content); }
    public void deployCard(String content) { keep("card", content); }
    public void deploySchema(String content) { keep("schema", content); }
    public void deployDynPlugin(String fileName, String content) { keep("dynplug", content); }

    /** The contents deployed of a kind. */
    public static List<String> getDeployed(String kind) {
        return DEPLOYED.getOrDefault(kind, Collections.emptyList());
    }

    private static void keep(String kind, String content) {
        DEPLOYED.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(content);
    }

    /** Replaces the row whose first column has that value: column names and values alternate. */
    private static void write(String table, Object... columnsAndValues) {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        Object[] values = new Object[columnsAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            columns.append(i == 0 ? "" : ", ").append(columnsAndValues[2 * i]);
            marks.append(i == 0 ? "?" : ", ?");
            values[i] = columnsAndValues[2 * i + 1];
        }
        DB.execute(DBRoute.meta, "DELETE FROM " + table + " WHERE " + columnsAndValues[0] + " = ?", values[0]);
        DB.execute(DBRoute.meta, "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values);
    }
}
