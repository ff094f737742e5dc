// Stand-in for the platform's MetaRebuilder: builds an app group's runtime metadata from its design rows. A form gives rows
// (T_META_RUNTIME, with the running BOSRuntime version) of its form, client tree (and tab-layout variant while
// TabLayoutUtil.enable()), plugins, form config and container controls; its entity gives the entity (led by its "Version"
// marker), its operations (those with "NetCtrl" also as net-control ones), permission items, principal relation, base data
// field filters and table defines; an app gives its app info and its menus (T_META_MENURUNTIME). For the group this process
// serves, the form config, entity type and app info also go into the platform caches, and clearing a form's cache puts its
// config and entity type in again from that group's rows. A design that cannot be read throws.
// A form's rebuild replaces only what it writes: its form's rows and its entity's entity-level rows.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.metadata.BuildFormDesignMeta;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.utils.TabLayoutUtil;

public class MetaRebuilder {
    private final String appGroup;

    public MetaRebuilder(String appGroup) {
        this.appGroup = MetaStore.group(appGroup);
    }

    public List<BuildFormDesignMeta> getAllRebuildFormDesignMeta() {
        String table = GrayTables.name(MetaStore.FORM, appGroup);
        return table.equals(MetaStore.FORM) || DB.exitsTable(DBRoute.meta, table)
                ? toMetas(MetaStore.query("SELECT * FROM " + table)) : new ArrayList<>();
    }

    /** The forms of those ids and the forms that inherit from them. */
    public List<BuildFormDesignMeta> getRebuildFormDesignMeta(List<String> ids) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : MetaStore.rows(appGroup, MetaStore.FORM, "1 = 1")) {
            String path = "," + Objects.toString(row.get("FINHERITPATH"), "").replace(" ", "") + ",";
            for (String id : ids) {
                if (id.equals(row.get("FID")) || id.equals(row.get("FPARENTID")) || path.contains("," + id + ",")) {
                    found.add(row);
                    break;
                }
            }
        }
        return toMetas(found);
    }

    private static List<BuildFormDesignMeta> toMetas(List<Map<String, String>> rows) {
        List<BuildFormDesignMeta> metas = new ArrayList<>();
        for (Map<String, String> row : rows) {
            metas.add(new BuildFormDesignMeta(row.get("FID"), row.get("FNUMBER"), row.get("FMODELTYPE"), row.get("FDEVTYPE")));
        }
        return metas;
    }

    public void rebuildRuntimeMetaById(String id) {
        build(design(MetaStore.FORM, "FID = ?", id));
    }

    public void rebuildRuntimeMetaByNumber(String number) {
        build(design(MetaStore.FORM, "FNUMBER = ?", number));
    }

    public void rebuildRuntimeMetaDiffVer(String number) {
        if (!BOSRuntime.getVersion().equals(runtimeVersion(number))) {
            rebuildRuntimeMetaByNumber(number);
        }
    }

    /** 3 when this group's runtime was built by the running version (as runtimeVer says), else 1 when built, 2 for an empty design. */
    public int rebuildMetaOfDiffVerById(String id, String runtimeVer) {
        Map<String, String> row = design(MetaStore.FORM, "FID = ?", id);
        if (BOSRuntime.getVersion().equals(runtimeVer) && runtimeVer.equals(runtimeVersion(row.get("FNUMBER")))) {
            return 3;
        }
        return build(row) ? 1 : 2;
    }

    private String runtimeVersion(String number) {
        return runtime(number, RuntimeMetaType.Form, "FVERSION");
    }

    /** That column of this group's runtime row of the number and type; null when there is none. */
    private String runtime(String number, RuntimeMetaType type, String column) {
        List<Map<String, String>> rows = MetaStore.query("SELECT " + column + " FROM T_META_RUNTIME WHERE FNUMBER = ? AND FTYPE = ? AND FAPPGROUP = ?",
                number, type.getValue(), appGroup);
        return rows.isEmpty() ? null : rows.get(0).get(column);
    }

    private Map<String, String> design(String table, String where, String value) {
        Map<String, String> row = MetaStore.row(appGroup, table, where, value);
        if (row == null) {
            throw new KDException(new ErrorCode("bos.metadata.notFound", "design metadata %s not found"), value);
        }
        return row;
    }

    public void delRuntimeMeta(String[] ids) {
        for (String id : ids) {
            Map<String, String> row = MetaStore.row(appGroup, MetaStore.FORM, "FID = ?", id);
            if (row != null) {
                Map<String, String> entity = MetaStore.row(appGroup, MetaStore.ENTITY, "FID = ?", row.get("FENTITYID"));
                delete(row.get("FNUMBER"), RuntimeMetaType.Form, RuntimeMetaType.Entity);
                if (entity != null) {
                    delete(entity.get("FNUMBER"), RuntimeMetaType.Entity, RuntimeMetaType.App);
                }
            }
        }
    }

    /** The rows of that number with a type from "from" up to "to" (form-level or entity-level). */
    private void delete(String number, RuntimeMetaType from, RuntimeMetaType to) {
        DB.execute(DBRoute.meta, "DELETE FROM T_META_RUNTIME WHERE FNUMBER = ? AND FAPPGROUP = ? AND FTYPE >= ? AND FTYPE < ?", number,
                appGroup, from.getValue(), to.getValue());
        MetaCacheUtils.removeDistributeCache(new String[] { number });
    }

    /** Drops the forms' cache entries; for the group this process serves, puts their configs and entity types again from its rows. */
    public void clearCache(List<BuildFormDesignMeta> metas) {
        for (BuildFormDesignMeta meta : metas) {
            MetaCacheUtils.removeDistributeCache(new String[] { meta.getNumber() });
            Map<String, String> row = current() ? MetaStore.row(appGroup, MetaStore.FORM, "FID = ?", meta.getId()) : null;
            String config = row == null ? null : runtime(row.get("FNUMBER"), RuntimeMetaType.Config, "FDATA");
            if (config != null) {
                FormMetadataCache.putFormConfig(SerializationUtils.fromJsonString(config, FormConfig.class));
                Map<String, String> entity = MetaStore.row(appGroup, MetaStore.ENTITY, "FID = ?", row.get("FENTITYID"));
                if (entity != null) {
                    EntityMetadataCache.putDataEntityType(entityType(entity.get("FNUMBER"),
                            (EntityMetadata) MetaStore.readMeta(appGroup, MetaStore.ENTITY, entity.get("FID"))));
                }
            }
        }
    }

    public void cleanAllAppMetadataCache() {
        MetaCacheUtils.removeAllAppmetaDistributeCache(appGroup);
    }

    private boolean current() {
        return appGroup.equals(MetaStore.group(AppGroupUtils.getCurrentAppGroup()));
    }

    private void put(String number, RuntimeMetaType type, String key, Object data) {
        DB.execute(DBRoute.meta, "MERGE INTO T_META_RUNTIME (FNUMBER, FTYPE, FKEY, FAPPGROUP, FVERSION, FDATA) KEY (FNUMBER, FTYPE, FKEY, FAPPGROUP) "
                + "VALUES (?, ?, ?, ?, ?, ?)", number, type.getValue(), key, appGroup, BOSRuntime.getVersion(), SerializationUtils.toJsonString(data));
    }

    public void rebuildRuntimeAppMetaByNumber(String number) {
        Map<String, String> row = design(MetaStore.APP, "FNUMBER = ?", number);
        Map<String, Object> app = MetaStore.json(row.get("FDATA"));
        app.put("version", BOSRuntime.getVersion());
        put(number, RuntimeMetaType.App, number, app);
        DB.execute(DBRoute.meta, "DELETE FROM T_META_MENURUNTIME WHERE FAPPID = ?", row.get("FID"));
        for (Map<String, Object> menu : (List<Map<String, Object>>) app.getOrDefault("menus", Collections.emptyList())) {
            DB.execute(DBRoute.meta, "MERGE INTO T_META_MENURUNTIME (FID, FAPPID, FFORMID) KEY (FID) VALUES (?, ?, ?)",
                    menu.get("id"), row.get("FID"), menu.get("formId"));
        }
        if (current()) {
            AppMetadataCache.putAppInfo(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(app), AppInfo.class));
        }
        MetaCacheUtils.removeAppmetaDistributeCache(appGroup, number);
    }

    private boolean build(Map<String, String> row) {
        FormMetadata form = (FormMetadata) MetaStore.readMeta(appGroup, MetaStore.FORM, row.get("FID"));
        if (form == null) {
            return false;
        }
        String number = row.get("FNUMBER");
        FormAp root = form.getRootAp();
        DcJsonSerializer ser = new DcJsonSerializer(null);
        delRuntimeMeta(new String[] { row.get("FID") });
        put(number, RuntimeMetaType.Form, number, ser.serializeToMap(form, null));
        Map<String, Object> client = new LinkedHashMap<>();
        client.put("formId", number);
        client.put("items", clientItems(form.getItems(), null));
        put(number, RuntimeMetaType.Client, number, client);
        if (TabLayoutUtil.enable()) {
            client.put("tabLayout", true);
            put(number, RuntimeMetaType.TabLayout, RuntimeMetaType.TabLayout.name().toLowerCase(), client);
        }
        put(number, RuntimeMetaType.PluginScript, number, ser.serializeToMap(root, null).get("Plugins"));
        Map<String, List<String>> controls = new LinkedHashMap<>();
        containers((List<Map<String, Object>>) client.get("items"), controls);
        put(number, RuntimeMetaType.EnabledControls, number, controls);
        Map<String, String> app = MetaStore.row(appGroup, MetaStore.APP, "FID = ?", row.get("FBIZAPPID"));
        FormConfig config = new FormConfig();
        config.setFormId(number);
        config.setCaption(root.getName() == null ? new LocaleString() : root.getName());
        config.setModelType(row.get("FMODELTYPE"));
        config.setAppId(app == null ? null : app.get("FNUMBER"));
        config.setBizAppNumber(config.getAppId());
        Map<String, String> entity = MetaStore.row(appGroup, MetaStore.ENTITY, "FID = ?", row.get("FENTITYID"));
        if (entity != null) {
            config.setEntityTypeId(entity.get("FNUMBER"));
            buildEntity(entity, (EntityMetadata) MetaStore.readMeta(appGroup, MetaStore.ENTITY, entity.get("FID")));
        }
        put(number, RuntimeMetaType.Config, number, config);
        if (current()) {
            FormMetadataCache.putFormConfig(config);
        }
        MetaCacheUtils.putDistributeCache(number, "formid", 0, row.get("FID"));
        return true;
    }

    private static List<Map<String, Object>> clientItems(List<ControlAp<?>> items, String parentId) {
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (ControlAp<?> item : items) {
            if (Objects.equals(StringUtils.isBlank(item.getParentId()) ? null : item.getParentId(), parentId)) {
                Map<String, Object> node = new LinkedHashMap<>();
                node.put("id", item.getKey());
                node.put("type", item.getClass().getSimpleName());
                node.put("name", item.getName() == null ? null : item.getName().getLocaleValue());
                if (item instanceof BarItemAp) {
                    node.put("operationKey", ((BarItemAp) item).getOperationKey());
                }
                node.put("items", clientItems(items, item.getId()));
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static void containers(List<Map<String, Object>> nodes, Map<String, List<String>> controls) {
        for (Map<String, Object> node : nodes) {
            List<Map<String, Object>> children = (List<Map<String, Object>>) node.get("items");
            for (Map<String, Object> child : children) {
                controls.computeIfAbsent((String) node.get("id"), k -> new ArrayList<>()).add((String) child.get("id"));
            }
            containers(children, controls);
        }
    }

    private void buildEntity(Map<String, String> row, EntityMetadata meta) {
        String number = row.get("FNUMBER");
        Map<String, Object> raw = MetaStore.json(row.get("FDATA"));
        MainEntityType type = entityType(number, meta);
        Map<String, Object> runtime = new LinkedHashMap<>();
        runtime.put("Version", BOSRuntime.getVersion());
        runtime.putAll(raw);
        put(number, RuntimeMetaType.Entity, number, runtime);
        TreeSet<Object> permItems = new TreeSet<>();
        for (Map<String, Object> op : (List<Map<String, Object>>) raw.getOrDefault("Operations", Collections.emptyList())) {
            String key = (String) op.get("Key");
            put(number, RuntimeMetaType.Operation, key, op);
            if (Boolean.TRUE.equals(op.get("NetCtrl"))) {
                put(number, RuntimeMetaType.NetCtrlOperation, key, op);
            }
            if (op.get("PermissionItemId") != null) {
                permItems.add(op.get("PermissionItemId"));
            }
        }
        put(number, RuntimeMetaType.PermissionItem, number, permItems);
        if (raw.get("PrincipalRelation") != null) {
            put(number, RuntimeMetaType.PrincipalRelation, number, raw.get("PrincipalRelation"));
        }
        for (Map<String, Object> item : (List<Map<String, Object>>) raw.get("Items")) {
            if (item.get("Filter") != null) {
                put(number, RuntimeMetaType.BaseDataFieldFilter, (String) item.get("Key"), item.get("Filter"));
            }
        }
        for (EntityItem item : meta.getItems()) {
            if (item instanceof Entity && ((Entity) item).getTableName() != null
                    && DB.execute(DBRoute.meta, "UPDATE T_META_TABLEDEFINE SET FTABLENAME = ? WHERE FENTITYNUMBER = ? AND FENTITYKEY = ?",
                            ((Entity) item).getTableName(), number, item.getKey()) == 0) {
                DB.execute(DBRoute.meta, "INSERT INTO T_META_TABLEDEFINE (FTABLEID, FENTITYNUMBER, FENTITYKEY, FTABLENAME) VALUES (?, ?, ?, ?)",
                        DB.genGlobalLongId(), number, item.getKey(), ((Entity) item).getTableName());
            }
        }
        if (current()) {
            EntityMetadataCache.putDataEntityType(type);
        }
    }

    private static MainEntityType entityType(String number, EntityMetadata meta) {
        EntityItem root = meta.getRootEntity();
        MainEntityType type = root instanceof BillEntity ? new BillEntityType(number, ((BillEntity) root).getBillNo())
                : root instanceof BaseEntity ? new BasedataEntityType(number) : new MainEntityType(number);
        fill(type, root, meta.getItems());
        return type;
    }

    private static void fill(EntityType type, EntityItem entity, List<EntityItem> items) {
        PKFieldProp pk = new PKFieldProp("id", new LocaleString("id"));
        pk.setPrimaryKey(true);
        type.registerProperty(pk);
        for (EntityItem item : items) {
            if (!entity.getId().equals(item.getParentId())) {
                continue;
            }
            if (item instanceof EntryEntity) {
                EntryType entry = new EntryType(item.getKey());
                fill(entry, item, items);
                type.registerProperty(new EntryProp(item.getKey(), item.getName(), entry));
            } else {
                type.registerProperty(new TextProp(item.getKey(), item.getName()));
            }
        }
    }
}
