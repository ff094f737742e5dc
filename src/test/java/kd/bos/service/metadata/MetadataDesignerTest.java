/*
 * Checks the designer side of the metadata service: saving and loading page JavaScript plugin
 * scripts, building the mobile designer payloads and finding controls that reference entity
 * fields. designs() seeds the data once: the md bill from MetaTestData, a mobile form with one JS
 * plugin, and a form whose design type cannot be read. It also adds the business rows that map
 * form md_f to number md_bill and to business unit md_unit. Each test then runs under account
 * md_acc in zh_CN.
 */
package kd.bos.service.metadata;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static kd.bos.service.metadata.MetaTestData.at;
import static kd.bos.service.metadata.MetaTestData.map;
import static kd.bos.service.metadata.MetaTestData.of;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isv.ISVInfo;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MetadataDesignerTest {

	private static final MetadataServiceImpl SVC = new MetadataServiceImpl();

	@BeforeAll
	static void designs() {
		MetaTestData.bill("md");
		MetaTestData.form("md_mf", "md_mf", "MobileFormModel", "md_a", null, "0", "{'_Type_':'FormMetadata','Items':[{'_Type_':'MobileFormAp',"
				+ "'Id':'q0','Key':'md_mf','JsPlugins':[{'_Type_':'Plugin','FPK':'j0','SourceName':{'zh_CN':'MF'}}]}]}");
		MetaTestData.form("md_broken", "md_broken", "BillFormModel", "md_a", null, "0", "{'_Type_':'Nothing'}");
		save("bos_formmeta", "md_f", "number", "md_bill");
		// Links form md_f to business unit md_unit, which shows up as bizunitid on scripts saved
		// for md_f.
		save("bos_devportal_unitrelform", "md_u", "form", "md_f", "bizunit", "md_unit");
	}

	@BeforeEach
	void context() {
		MetaTestData.context("md_acc", "zh_CN");
	}

	private static void save(String entity, String id, String... values) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		// After the id, values alternate field name and value; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i += 2) {
			obj.set(values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	private static Map<String, Object> script(String scriptId, String formId, String formType, String content) {
		// Every script is saved under app md_a, and its content is written with ' for " and
		// converted before the call.
		return SVC.savePageJsScript(of("scriptId", scriptId, "bizAppId", "md_a", "formId", formId, "formType", formType,
				"scriptContent", MetaTestData.json(content)));
	}

	private static DynamicObject stored(String scriptId) {
		// Reads the ide_pluginscript row back by id; an id never saved yields null from the map.
		return BusinessDataServiceHelper.loadFromCache(new Object[] { scriptId }, "ide_pluginscript").get(scriptId);
	}

	private static String fields(DynamicObject obj, String names) {
		StringBuilder values = new StringBuilder();
		for (String name : names.split(",")) {
			// Each value is followed by '|', so three names give three separators, including a
			// trailing one.
			values.append(obj.get(name)).append('|');
		}
		return values.toString();
	}

	@Test
	void savesAndLoadsPageScripts() {
		// The ISV set here is stamped into the saved script as isv.
		ISVService.setISVInfo(new ISVInfo("md_isv"));
		String base64 = "{'Encode':'base64','Source':'dmFyIGE7','Compile':'dmFyIGI7'}";
		Map<String, Object> result = script("md_s1", "md_f", "pc", base64);
		assertEquals(true, result.get("needSave"));
		DynamicObject saved = stored("md_s1");
		// Name and number use md_bill, the number found for md_f in bos_formmeta, and the class
		// name joins form id and script id. The unit comes from the unit relation row and the
		// creator from context user 7. The script type is 14 and createdate has zero nanoseconds.
		assertEquals("md_bill_JSScript_md_s1|md_bill_JSScript_md_s1|md_f_md_s1|md_unit|md_isv|7|14|0", fields(saved,
				"txt_scriptname,txt_scriptnumber,classname,bizunitid,isv,creater,cbox_script_type") + ((Timestamp) saved.get("createdate")).getNanos());
		// The stored tag holds Source and Compile decoded from base64, while loadPageJsScript
		// reports Encode as empty.
		assertTrue(saved.getString("txt_scriptcontext_tag").contains("\"Source\":\"var a;\",\"Compile\":\"var b;\""));

		// Ids with no saved script are skipped, so two ids give one item, and an empty list gives
		// an empty result.
		List<Object> loaded = SVC.loadPageJsScript(asList("md_s1", "md_none"));
		assertEquals(1, loaded.size());
		Map<String, String> item = (Map<String, String>) loaded.get(0);
		assertEquals("md_isv", item.get("isv"));
		assertTrue(item.get("scriptContent").contains("\"Encode\":\"\""));
		assertTrue(SVC.loadPageJsScript(emptyList()).isEmpty());

		// Saving the same id again replaces the content but keeps the original name.
		script("md_s1", "md_f", "pc", "{'Source':'v2'}");
		assertEquals("{\"Source\":\"v2\"}|md_bill_JSScript_md_s1|", fields(stored("md_s1"), "txt_scriptcontext_tag,txt_scriptname"));
		// js1 is already a JsPlugins FPK in the md_f design, and for it the result has no needSave
		// entry.
		assertNull(script("js1", "md_f", "pc", "{}").get("needSave"));
		// md_other has no bos_formmeta or unit row, so name and class name are built from the form
		// id itself with _mob for the mobile type, and bizunitid stays empty.
		assertEquals(true, script("md_s2", "md_other", "mobile", "{}").get("needSave"));
		assertEquals("md_other_mob_JSScript_md_s2|md_other_mob_md_s2||", fields(stored("md_s2"), "txt_scriptname,classname,bizunitid"));
		// A design of unknown type Nothing is reported as success false with the parse error
		// instead of being thrown.
		result = script("md_s3", "md_broken", "pc", "{}");
		assertEquals(Boolean.FALSE, result.get("success"));
		assertTrue(((String) result.get("errorMessage")).contains("unknown type Nothing"));
	}

	@Test
	void buildsTheMobileDesignerPayloads() {
		// s9 is the script id: the mobile JS plugin gets class name md_f_mob_s9 and its source
		// number from the mobile element key md_mob, while the payload uses root element id md_r
		// and entity id md_e.
		Map<String, Object> mob = map(SVC.getDesignerMetadata2("md_bill", "MobileBillFormAp", "zh_CN", "md_f", "s9"));
		assertEquals("MobMeta|false|md_r|md_bill_mob|md_e", mob.get("designer") + "|" + mob.get("isPC") + "|" + mob.get("id") + "|"
				+ at(mob, "formmeta", "Key") + "|" + at(mob, "formmeta", "EntityId"));
		assertEquals("md_f_mob_s9", at(mob, "formmeta", "Items", 0, "JsPlugins", 0, "ClassName"));
		assertEquals("md_mob", at(mob, "formmeta", "Items", 0, "JsPlugins", 0, "SourceNumber"));
		// The entity tree nests the entry's material field under the bill's second item.
		assertEquals("material", at(mob, "entitytree", 0, "items", 1, "items", 0, "key"));
		assertEquals("FieldAp", at(mob, "ui", 0, "items", 0, "type"));

		Map<String, Object> list = map(SVC.getDesignerMetadata("md_bill", "MobileListFormAp", "en_US"));
		// With en_US the entity tree shows the English name OrderEn.
		assertEquals("MobListMeta|OrderEn", list.get("designer") + "|" + at(list, "entitytree", 0, "name"));
		assertEquals("MobSortColumnAp", at(list, "ui", 0, "items", 0, "type"));

		Map<String, Object> model = map(SVC.getDesignerMetadata2("md_mf", "MobileFormAp", "zh_CN", "md_mf", "x"));
		// The md_mf form ends up with two JS plugins; its own j0 is the second, with its source
		// name kept.
		assertEquals(2, ((List<?>) at(model, "formmeta", "Items", 0, "JsPlugins")).size());
		assertEquals("j0|MF", at(model, "formmeta", "Items", 0, "JsPlugins", 1, "FPK") + "|" + at(model, "formmeta", "Items", 0, "JsPlugins", 1, "SourceName"));
	}

	@Test
	void findsTheControlsThatReferenceFields() {
		Map<String, Object> content = MetadataDao.readMeta("md_f", MetaCategory.Form).buildDesignMeta("zh_CN");
		List<Map<String, Object>> refs = SVC.getFiledReferencedList(content, asList(of("id", "md_no", "key", "billno"), of("id", "md_m", "key", "material")));
		// Only billno is reported, because no element of the design refers to material. The result
		// carries the field caption No and, per nested design, l1, m1 and n1, which refer to
		// billno by list field, field id and sort name.
		assertEquals(1, refs.size());
		assertEquals("No", refs.get(0).get("name"));
		assertEquals(singletonList("l1"), refs.get(0).get("ListMeta"));
		assertEquals(singletonList("m1"), refs.get(0).get("MobMeta"));
		assertEquals(singletonList("n1"), refs.get(0).get("MobListMeta"));

		assertTrue(SVC.isEntityItemReferenced("md_e", "md_no"));
		// The id match ignores case: MD_EN finds entry md_en, which EntryAp ea references, while
		// md_m has no referencing element and an unknown entity gives false.
		assertTrue(SVC.isEntityItemReferenced("md_e", "MD_EN"));
		assertFalse(SVC.isEntityItemReferenced("md_e", "md_m"));
		assertFalse(SVC.isEntityItemReferenced("md_none", "md_no"));
	}
}
