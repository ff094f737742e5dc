/*
 * Writes design metadata rows straight into the meta database and offers small helpers for
 * building maps, walking parsed JSON, restoring system properties and setting a thread's request
 * context. form and app insert or overwrite by FID. Tests can therefore call them again, even
 * against gray copies of a table, to replace a row. bill combines them into one complete app with
 * a bill form whose ids all derive from a single prefix.
 */
package kd.bos.service.metadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Design metadata for the tests (JSON written with ' for "). */
class MetaTestData {

	static String json(String text) {
		// Every single quote becomes a double quote, so data text cannot hold a literal
		// apostrophe.
		return text.replace('\'', '"');
	}

	static void form(String id, String number, String modelType, String appId, String entityId, String devType, String data) {
		// Writes to the main form design table; the overload below takes the table name so gray
		// copies can be filled.
		form("T_META_FORMDESIGN", id, number, modelType, appId, entityId, devType, data);
	}

	static void form(String table, String id, String number, String modelType, String appId, String entityId, String devType, String data) {
		// MERGE with KEY (FID) replaces an existing row with the same FID instead of adding a
		// second one; FVERSION is always 1, and the table name is spliced into the SQL, not bound.
		DB.execute(DBRoute.meta, "MERGE INTO " + table + " (FID, FNUMBER, FMODELTYPE, FBIZAPPID, FENTITYID, FDEVTYPE, FVERSION, FDATA) "
				+ "KEY (FID) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", id, number, modelType, appId, entityId, devType, 1, json(data));
	}

	static void app(String table, String id, String number, String name) {
		// Derives the cloud id and one menu from the arguments: app(t, "ml_a", "ml", "App") stores
		// cloudId ml_ac and a menu with id ml_am that opens form ml_bill.
		DB.execute(DBRoute.meta, "MERGE INTO " + table + " (FID, FNUMBER, FVERSION, FDATA) KEY (FID) VALUES (?, ?, ?, ?)", id, number, 1,
				json("{'id':'" + id + "','number':'" + number + "','name':{'zh_CN':'" + name + "'},'cloudId':'" + id
						+ "c','menus':[{'id':'" + id + "m','name':'Menu','formId':'" + number + "_bill'}]}"));
	}

	/** Cloud p_cloud, app p (id p_a), bill p_bill: form p_f (toolbar, field, entry, list and mobile designs), entity p_e. */
	static void bill(String p) {
		// The cloud id prefix_ac matches the cloudId that app derives from the app id prefix_a.
		DB.execute(DBRoute.meta, "MERGE INTO T_META_BIZCLOUD (FID, FNUMBER, FNAME) KEY (FID) VALUES (?, ?, ?)", p + "_ac", p + "_cloud", "Cloud");
		app("T_META_BIZAPP", p + "_a", p, "App");
		// The entity design has FID prefix_e but number prefix_bill, the same number as the form
		// design below. It holds billno, an entry with a filtered material field, the save and
		// audit operations and a principal relation.
		DB.execute(DBRoute.meta, "MERGE INTO T_META_ENTITYDESIGN (FID, FNUMBER, FBIZAPPID, FVERSION, FDATA) KEY (FID) VALUES (?, ?, ?, ?, ?)",
				p + "_e", p + "_bill", p + "_a", 1, json(prefixed(p, "{'_Type_':'EntityMetadata','Items':["
				+ "{'_Type_':'BillEntity','Id':'@_e','Key':'@_bill','Name':{'zh_CN':'Order','en_US':'OrderEn'},'TableName':'t_@','BillNo':'billno'},"
				+ "{'_Type_':'TextField','Id':'@_no','Key':'billno','ParentId':'@_e'},"
				+ "{'_Type_':'EntryEntity','Id':'@_en','Key':'entry','ParentId':'@_e','TableName':'t_@_entry'},"
				+ "{'_Type_':'TextField','Id':'@_m','Key':'material','ParentId':'@_en','Filter':{'enable':'1'}}],"
				+ "'Operations':[{'Key':'save','PermissionItemId':'p_save','NetCtrl':true},{'Key':'audit','PermissionItemId':'p_audit'}],"
				+ "'PrincipalRelation':{'org':'@_org'}}")));
		// The list, mobile and mobile list designs sit inside the bill form element; their
		// elements refer to billno by list field, field id or sort name, which the field-reference
		// tests look up.
		form(p + "_f", p + "_bill", "BillFormModel", p + "_a", p + "_e", "0", prefixed(p, "{'_Type_':'FormMetadata','Items':["
				+ "{'_Type_':'BillFormAp','Id':'@_r','Key':'@_bill','Name':{'zh_CN':'Bill','en_US':'BillEn'},"
				+ "'JsPlugins':[{'_Type_':'Plugin','FPK':'js1'}],"
				+ "'Plugins':[{'_Type_':'Plugin','ClassName':'x.BillPlugin'}],"
				+ "'ListMeta':{'_Type_':'FormMetadata','Items':[{'_Type_':'FormAp','Id':'l0','Key':'@_list'},"
				+ "{'_Type_':'ListColumnAp','Id':'l1','Key':'c1','ParentId':'l0','ListFieldId':'billno'}]},"
				+ "'MobMeta':{'_Type_':'FormMetadata','Items':[{'_Type_':'MobileBillFormAp','Id':'m0','Key':'@_mob','Name':{'zh_CN':'Mob'}},"
				+ "{'_Type_':'FieldAp','Id':'m1','Key':'billno','ParentId':'m0','FieldId':'@_no'}]},"
				+ "'MobListMeta':{'_Type_':'FormMetadata','Items':[{'_Type_':'MobileListFormAp','Id':'n0','Key':'@_mlist'},"
				+ "{'_Type_':'MobSortColumnAp','Id':'n1','ParentId':'n0','FieldName':'billno_asc'}]}},"
				+ "{'_Type_':'ToolbarAp','Id':'tb','Key':'tbmain','ParentId':'@_r'},"
				+ "{'_Type_':'BarItemAp','Id':'bs','Key':'bar_save','ParentId':'tb','Name':{'zh_CN':'Save','en_US':'SaveEn'},'OperationKey':'save'},"
				+ "{'_Type_':'FieldAp','Id':'@_no','Key':'billno','ParentId':'@_r','FieldId':'@_no','Name':{'zh_CN':'No'}},"
				+ "{'_Type_':'EntryAp','Id':'ea','Key':'entry','ParentId':'@_r','EntryId':'@_en'}]}"));
	}

	private static String prefixed(String p, String text) {
		// Every '@' in the design text is replaced by the prefix; with md, '@_e' becomes md_e.
		return text.replace("@", p);
	}

	static Map<String, Object> of(Object... keysAndValues) {
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException, a
		// non-String key throws ClassCastException, and a repeated key keeps its last value.
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	static Map<String, Object> map(String json) {
		// Parses a JSON object into a Map using the serialization library's deserializer.
		return SerializationUtils.fromJsonString(json, Map.class);
	}

	/** The value at the path of keys (maps) and indexes (lists). */
	static Object at(Object node, Object... path) {
		for (Object step : path) {
			// Integer steps index a List and any other step is a Map key; a missing key yields
			// null, and the next step then throws NullPointerException.
			node = step instanceof Integer ? ((List<?>) node).get((Integer) step) : ((Map<?, ?>) node).get(step);
		}
		return node;
	}

	static void restore(String key, String value) {
		// System.setProperty rejects a null value, so a property that was unset before the test is
		// cleared instead.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	static void context(String account, String lang) {
		RequestContext rc = new RequestContext();
		rc.setAccountId(account);
		// User id 7 is what the script tests see stored as the creator.
		rc.setUserId("7");
		rc.setLang(lang);
		RequestContext.set(rc);
	}
}
