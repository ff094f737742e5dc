/*
 * Reads runtime metadata rows by number, type and key for the current app group. rows runs one
 * query over the current and default groups and lets the group's row replace the default's. read
 * puts a distributed cache, keyed per group, column and key, in front of rows; list and the key
 * listing go straight to the database, and app info has its own cache. The other methods pick the
 * row type and key, parse JSON where a collection is wanted, or query the design, app and
 * table-define tables directly.
 */
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaCacheUtils;

/**
 * Reads the runtime metadata the rebuilder wrote (T_META_RUNTIME) for the app group this process serves, falling back to
 * the default group's rows. Single rows are cached in MetaCacheUtils; what is not there is null, or empty for collections.
 */
public class MetadataServiceReader {

	private static final String DEFAULT_GROUP = "defaultGroup";
	/**
	 * The %s slots take the column to read and an optional key filter; the CASE sorts default
	 * group rows first.
	 */
	private static final String ROWS = "SELECT FKEY, %s FROM T_META_RUNTIME WHERE FNUMBER = ? AND FTYPE = ?%s AND FAPPGROUP IN (?, ?) "
			+ "ORDER BY CASE WHEN FAPPGROUP = ? THEN 0 ELSE 1 END";

	static String currentGroup() {
		String group = AppGroupUtils.getCurrentAppGroup();
		// A null or blank current group reads as the default group, which then appears twice in IN
		// (?, ?).
		return group == null || group.trim().isEmpty() ? DEFAULT_GROUP : group;
	}

	/**
	 * Key -> column of the rows of that number and type (of that key when one is given); the group's rows win.
	 */
	static Map<String, String> rows(String group, String column, String number, int type, String key) {
		// Parameters follow the placeholders: number, type, the key when given, then group and
		// default group for IN, then default group again for the CASE.
		String sql = String.format(ROWS, column, key == null ? "" : " AND FKEY = ?");
		List<Object> params = new ArrayList<>();
		params.add(number);
		params.add(type);
		if (key != null) {
			params.add(key);
		}
		params.add(group);
		params.add(DEFAULT_GROUP);
		params.add(DEFAULT_GROUP);
		return DB.query(DBRoute.meta, sql, params.toArray(), rs -> {
			// Example: with group g1 and rows for key k in both g1 and defaultGroup, the default
			// row sorts first and the g1 row second; put overwrites, so get(k) answers the g1
			// value.
			Map<String, String> map = new LinkedHashMap<>();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
			return map;
		});
	}

	private String read(String column, String number, int type, String key) {
		String group = currentGroup();
		// The cache key holds group, column and key, e.g. defaultGroup.FDATA.demo_order, so
		// different groups and columns (FVERSION and FDATA) do not share entries for one number
		// and type.
		String cacheKey = group + "." + column + "." + key;
		String value = MetaCacheUtils.getDistributeCache(number, cacheKey, type);
		if (value == null) {
			value = rows(group, column, number, type, key).get(key);
			// Only values that are found are cached; a missing row is queried again on every call.
			if (value != null) {
				MetaCacheUtils.putDistributeCache(number, cacheKey, type, value);
			}
		}
		return value;
	}

	private String read(String number, RuntimeMetaType type, String key) {
		return read("FDATA", number, type.getValue(), key);
	}

	private List<String> list(String number, RuntimeMetaType type) {
		// Lists are read without a key and are not cached, so each call queries the database.
		return new ArrayList<>(rows(currentGroup(), "FDATA", number, type.getValue(), null).values());
	}

	public String getRuntimeFormMetaVersion(String number) {
		// The Form row's key is the form number itself, as it is for several row types below.
		return read("FVERSION", number, RuntimeMetaType.Form.getValue(), number);
	}

	public Map<String, String> batchLoadRuntimeFormMetaVersion(Collection<String> numbers) {
		Map<String, String> versions = new HashMap<>();
		for (String number : numbers) {
			String version = getRuntimeFormMetaVersion(number);
			if (version != null) {
				versions.put(number, version);
			}
		}
		return versions;
	}

	public String loadFormConfig(String number) {
		return read(number, RuntimeMetaType.Config, number);
	}

	public String loadFormRuntimeMeta(String formId, short formMetaType, String key) {
		return read("FDATA", formId, formMetaType, key);
	}

	public String loadFormPluginScript(String number, String key) {
		return read(number, RuntimeMetaType.PluginScript, key);
	}

	public Map<String, List<String>> getEnabledControlsMap(String formId) {
		String controls = read(formId, RuntimeMetaType.EnabledControls, formId);
		// Missing controls give an empty map rather than null.
		return controls == null ? new HashMap<>() : SerializationUtils.fromJsonString(controls, Map.class);
	}

	/**
	 * The runtime entity; an entity never built is an error.
	 */
	public String loadEntityMeta(String number) {
		String entityMeta = read(number, RuntimeMetaType.Entity, number);
		if (entityMeta == null) {
			// Unlike loadEntityMetas, which leaves unknown numbers out, a single missing entity is
			// raised as bos.metadata.entityNotFound.
			throw new KDException(new ErrorCode("bos.metadata.entityNotFound", "runtime entity metadata %s not found"), number);
		}
		return entityMeta;
	}

	public Map<String, String> loadEntityMetas(String[] numbers) {
		Map<String, String> entityMetas = new HashMap<>();
		for (String number : numbers) {
			String entityMeta = read(number, RuntimeMetaType.Entity, number);
			if (entityMeta != null) {
				entityMetas.put(number, entityMeta);
			}
		}
		return entityMetas;
	}

	public String loadEntityRuntimeMeta(String entityNumber, int entityMetaType, String key) {
		return read("FDATA", entityNumber, entityMetaType, key);
	}

	public String loadEntityOperationMeta(String number, String operKey) {
		return read(number, RuntimeMetaType.Operation, operKey);
	}

	public List<String> loadEntityAllOperationMeta(String number) {
		return list(number, RuntimeMetaType.Operation);
	}

	public List<String> loadEntityNetCtrlOperationMeta(String number) {
		return list(number, RuntimeMetaType.NetCtrlOperation);
	}

	public String loadEntityPrincipalRelationMeta(String number) {
		return read(number, RuntimeMetaType.PrincipalRelation, number);
	}

	public Set<String> loadPermissionItems(String number) {
		String items = read(number, RuntimeMetaType.PermissionItem, number);
		// Stored as a JSON list; the linked set keeps its order and drops duplicates, and a
		// missing row gives an empty set.
		return items == null ? new LinkedHashSet<>() : new LinkedHashSet<>(SerializationUtils.fromJsonString(items, List.class));
	}

	public String loadBaseDataFieldFilterMeta(String entityNumber, String key) {
		return read(entityNumber, RuntimeMetaType.BaseDataFieldFilter, key);
	}

	public Map<String, List<String>> getDataEntityOperationKeys(Collection<String> entityNumbers) {
		Map<String, List<String>> keys = new HashMap<>();
		for (String number : entityNumbers) {
			// Lists the keys (FKEY) of each entity's Operation rows, not their contents; a number
			// without rows maps to an empty list.
			keys.put(number, new ArrayList<>(rows(currentGroup(), "FDATA", number, RuntimeMetaType.Operation.getValue(), null).keySet()));
		}
		return keys;
	}

	public String loadTableDefine(String entityNumber, String entityKey) {
		return tableDefine("FENTITYNUMBER = ? AND FENTITYKEY = ?", entityNumber, entityKey);
	}

	public String loadTableDefine(Long tableId) {
		return tableDefine("FTABLEID = ?", tableId);
	}

	private String tableDefine(String where, Object... params) {
		return DB.query(DBRoute.meta, "SELECT FTABLEID, FENTITYNUMBER, FENTITYKEY, FTABLENAME FROM T_META_TABLEDEFINE WHERE " + where, params, rs -> {
			// Only the first matching row is used; no match gives null.
			if (!rs.next()) {
				return null;
			}
			Map<String, Object> define = new LinkedHashMap<>();
			define.put("tableId", rs.getLong(1));
			define.put("entityNumber", rs.getString(2));
			define.put("entityKey", rs.getString(3));
			define.put("tableName", rs.getString(4));
			return SerializationUtils.toJsonString(define);
		});
	}

	public String loadAppInfo(String number) {
		return loadAppInfo(currentGroup(), number);
	}

	/**
	 * The group's app info (or the default group's), cached per group.
	 */
	public String loadAppInfo(String appGroup, String number) {
		// App info has its own cache, keyed by group and number, apart from the cache that read
		// uses.
		String appInfo = MetaCacheUtils.getAppmetaDistributeCache(appGroup, number);
		if (appInfo == null) {
			appInfo = rows(appGroup, "FDATA", number, RuntimeMetaType.App.getValue(), number).get(number);
			if (appInfo != null) {
				MetaCacheUtils.putAppmetaDistributeCache(appGroup, number, appInfo);
			}
		}
		return appInfo;
	}

	public String getAppMenusInfoByAppId(String number) {
		// Null app info gives null; app info without menus gives an empty JSON list.
		return AppMetadataServiceReader.menus(loadAppInfo(number));
	}

	/**
	 * Entity number -> number of the app its design belongs to.
	 */
	public Map<String, String> getAppNumberByEntityNumbers(List<Object> entityNumbers) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select a.FNUMBER, b.FNUMBER from T_META_ENTITYDESIGN a inner join T_META_BIZAPP b on a.FBIZAPPID = b.FID where");
		// appendIn adds the IN filter over the given numbers; numbers without a design, or whose
		// design has no app row, are absent because of the inner join.
		sql.appendIn("a.FNUMBER", entityNumbers.toArray());
		return DB.query(DBRoute.meta, sql, rs -> {
			Map<String, String> map = new HashMap<>();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
			return map;
		});
	}
}
