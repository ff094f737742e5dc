/*
 * Checks the runtime read side of the metadata service after MetaRebuilder has compiled the ml
 * bill: form and entity metadata, app and cloud information, gray app groups, version-driven
 * rebuilds, caching and answers for unknown numbers. build() seeds the ml design and rebuilds its
 * runtime metas once, and each test first restores the ml_acc zh_CN context. Tests that change
 * system properties restore them in finally blocks and rebuild where the stored metadata depended
 * on them.
 */
package kd.bos.service.metadata;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static kd.bos.service.metadata.MetaTestData.at;
import static kd.bos.service.metadata.MetaTestData.map;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.exception.KDException;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.metadata.dao.GrayTables;
import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.metagray.MetaGrayService;

class MetadataLoadTest {

	private static final MetadataServiceImpl SVC = new MetadataServiceImpl();
	private static final String BILL = "ml_bill";

	@BeforeAll
	static void build() {
		MetaTestData.context("ml_acc", "zh_CN");
		MetaTestData.bill("ml");
		// Rebuilds only form ml_f of app ml; every load in this class reads the runtime rows this
		// writes.
		SVC.rebuildRunTimeMetas("ml", singletonList("ml_f"));
	}

	@BeforeEach
	void context() {
		MetaTestData.context("ml_acc", "zh_CN");
	}

	@Test
	void loadsWhatTheRebuilderWrote() {
		Map<String, Object> config = map(SVC.loadFormConfig(BILL));
		assertEquals("Bill", at(config, "caption", "zh_CN"));
		assertEquals("ml", config.get("bizAppNumber"));
		assertEquals(BILL, config.get("entityTypeId"));
		// The form meta includes the mobile design, and asking for the Form runtime type under the
		// same number returns the same text.
		assertTrue(SVC.loadFormMeta(BILL).contains("\"MobileBillFormAp\""));
		assertEquals(SVC.loadFormMeta(BILL), SVC.loadFormRuntimeMeta(BILL, RuntimeMetaType.Form.getValue(), BILL));
		// Client meta is localized: under zh_CN the bar item is named Save, its zh_CN caption.
		assertTrue(SVC.loadClientFormMeta(BILL).contains("{\"id\":\"bar_save\",\"type\":\"BarItemAp\",\"name\":\"Save\",\"operationKey\":\"save\""));
		assertTrue(SVC.loadFormPluginScriptMeta(BILL, BILL).contains("x.BillPlugin"));
		// Only the save bar item is reported under toolbar tbmain.
		assertEquals(singletonList("bar_save"), SVC.getEnabledControlsMap(BILL).get("tbmain"));

		String entity = SVC.loadEntityMeta(BILL);
		// Entity metas begin with the running BOS version, the stamp that the rebuild test later
		// changes.
		assertTrue(entity.startsWith("{\"Version\":\"" + BOSRuntime.getVersion() + "\","));
		// Unknown numbers are left out of the map rather than mapped to null.
		assertEquals(singletonMap(BILL, entity), SVC.loadEntityMetas(asList(BILL, "ml_none")));
		assertEquals(entity, SVC.loadEntityRuntimeMeta(BILL, RuntimeMetaType.Entity.getValue(), BILL));
		assertTrue(SVC.loadEntityMetaFromCache(BILL).contains("{\"Name\":\"entry\",\"_Type_\":\"EntryProp\"}"));
		assertTrue(SVC.loadEntityOperationMeta(BILL, "audit").contains("p_audit"));
		// There are two operations, and only save has NetCtrl set.
		assertEquals(2, SVC.loadEntityAllOperationMeta(BILL).size());
		assertEquals(1, SVC.loadEntityNetCtrlOperationMeta(BILL).size());
		assertEquals(new HashSet<>(asList("audit", "save")), new HashSet<>(SVC.getDataEntityOperationKeys(singletonList(BILL)).get(BILL)));
		assertEquals(new HashSet<>(asList("p_audit", "p_save")), SVC.loadPermissionItems(BILL));
		assertEquals("{\"org\":\"ml_org\"}", SVC.loadEntityPrincipalRelationMeta(BILL));
		assertEquals("{\"enable\":\"1\"}", SVC.loadBaseDataFieldFilterMeta(BILL, "material"));
		String define = SVC.loadTableDefine(BILL, "entry");
		assertEquals("t_ml_entry", map(define).get("tableName"));
		// The table definition can be found again by its tableId and round-trips to the same text.
		assertEquals(define, SVC.loadTableDefine(((Number) map(define).get("tableId")).longValue()));
		assertEquals(BILL, SVC.getEntityNumberById("ml_e"));
	}

	@Test
	void answersAppInformation() {
		assertEquals("ml", SVC.getAppNumberById("ml_a"));
		String app = SVC.loadAppInfo("ml");
		assertEquals("App", at(map(app), "name", "zh_CN"));
		assertEquals(app, SVC.loadAllAppInfo().get("ml"));
		assertTrue(SVC.loadAllCloudInfo().get("ml_cloud").contains("\"name\":\"Cloud\""));
		// Menu id ml_am and form ml_bill are what MetaTestData.app derives from app id ml_a and
		// number ml.
		assertEquals("[{\"id\":\"ml_am\",\"name\":\"Menu\",\"formId\":\"ml_bill\"}]", SVC.getAppMenusInfoByAppId("ml"));
		assertEquals(SVC.getAppMenusInfoByAppId("ml"), SVC.loadAllAppMenusInfo().get("ml"));
		assertEquals("ml", SVC.getAppNumbers().get("ml_a"));
		assertEquals(singletonMap(BILL, "ml"), SVC.getAppNumberByEntityNumbers(asList(BILL, "ml_none")));
	}

	@Test
	void readsTheAppGroupsOfTheAccount() {
		// Gray copies of the app table for group mlg hold a different name for ml and an app mlx
		// that exists only there. After they are rebuilt under mlg and both apps are assigned to
		// mlg for account ml_acc, the account sees the gray names, not the base App.
		String table = GrayTables.ensure("T_META_BIZAPP", "mlg");
		MetaTestData.app(table, "ml_a", "ml", "GrayApp");
		MetaTestData.app(table, "mlx_a", "mlx", "OnlyGray");
		new MetaRebuilder("mlg").rebuildRuntimeAppMetaByNumber("ml");
		new MetaRebuilder("mlg").rebuildRuntimeAppMetaByNumber("mlx");
		GrayStrategy.putUserAppGroup("ml_acc", "ml", "mlg");
		GrayStrategy.putUserAppGroup("ml_acc", "mlx", "mlg");
		String infos = SVC.loadGrayAppInfoList().toString();
		// The quotes around App keep GrayApp from matching the last check.
		assertTrue(infos.contains("GrayApp") && infos.contains("OnlyGray") && !infos.contains("\"App\""));
		assertTrue(SVC.loadAppInfo("mlx").contains("OnlyGray"));

		String forms = GrayTables.ensure("T_META_FORMDESIGN", "mlg");
		// The gray form designs reuse ml_f's id and number with a new caption and add a task form
		// with no entity; each is rebuilt under mlg and registered through MetaGrayInfo before the
		// group's configs are read.
		MetaTestData.form(forms, "ml_f", BILL, "BillFormModel", "ml_a", "ml_e", "0",
				"{'_Type_':'FormMetadata','Items':[{'_Type_':'BillFormAp','Id':'g0','Name':{'zh_CN':'Order gray'}}]}");
		MetaTestData.form(forms, "ml_t", "ml_task", "BillFormModel", "ml_a", null, "0",
				"{'_Type_':'FormMetadata','Items':[{'_Type_':'FormAp','Id':'t0','Name':{'zh_CN':'Task'}}]}");
		List<MetaGrayInfo> grays = new ArrayList<>();
		for (String id : asList("ml_f", "ml_t")) {
			new MetaRebuilder("mlg").rebuildRuntimeMetaById(id);
			MetaGrayInfo info = new MetaGrayInfo();
			info.setId(id);
			info.setNumber(id.equals("ml_f") ? BILL : "ml_task");
			info.setAppGroup("mlg");
			grays.add(info);
		}
		new MetaGrayService().saveMetaGrayInfo(grays);
		List<String> configs = SVC.loadGrayFormConfigList("mlg");
		// The first config carries ml_f's gray caption and the second the task's.
		assertEquals("Order gray|Task", at(map(configs.get(0)), "caption", "zh_CN") + "|"
				+ at(map(configs.get(1)), "caption", "zh_CN"));
	}

	@Test
	void rebuildsExpiredMetadataAndRereadsDroppedCaches() {
		// The running bos.version is kept so finally can restore it, or clear it if it was unset.
		String running = System.getProperty("bos.version");
		try {
			System.setProperty("bos.version", "1.0");
			SVC.rebuildFormRuntimeMeta(BILL);
			System.setProperty("bos.version", "2.0");
			// Each read under a newly set bos.version returns metadata stamped with that version:
			// 2.0 from the version lookup, 3.0 and 4.0 from the entity metas, and 5.0 from the
			// batch, where ml_none is omitted.
			assertEquals("2.0", SVC.getRuntimeMetadataVersion(BILL));
			System.setProperty("bos.version", "3.0");
			assertTrue(SVC.loadEntityMeta(BILL).startsWith("{\"Version\":\"3.0\","));
			System.setProperty("bos.version", "4.0");
			assertTrue(SVC.loadEntityMetas(singletonList(BILL)).get(BILL).startsWith("{\"Version\":\"4.0\","));
			System.setProperty("bos.version", "5.0");
			assertEquals(singletonMap(BILL, "5.0"), SVC.batchLoadRuntimeMetadataVersion(asList(BILL, "ml_none")));
		} finally {
			MetaTestData.restore("bos.version", running);
		}
		String config = SVC.loadFormConfig(BILL);
		// The runtime Config row is overwritten directly: the next load still returns the cached
		// config, removeCache makes the raw row visible, and a rebuild writes the real config
		// back.
		DB.execute(DBRoute.meta, "UPDATE T_META_RUNTIME SET FDATA = ? WHERE FNUMBER = ? AND FTYPE = ?", "{}", BILL, RuntimeMetaType.Config.getValue());
		assertEquals(config, SVC.loadFormConfig(BILL));
		SVC.removeCache(BILL);
		assertEquals("{}", SVC.loadFormConfig(BILL));
		SVC.rebuildFormRuntimeMeta(BILL);
		assertEquals(config, SVC.loadFormConfig(BILL));
	}

	@Test
	void readsTheClientMetaByLayoutAndShareSettings() {
		String tab = System.getProperty("tablayout.enable");
		String share = System.getProperty("sharemeta.enable");
		try {
			System.setProperty("tablayout.enable", "true");
			// Setting tablayout alone leaves the stored client meta unchanged; only after a
			// rebuild does it end with tabLayout true.
			assertFalse(SVC.loadClientFormMeta(BILL).contains("tabLayout"));
			SVC.rebuildFormRuntimeMeta(BILL);
			assertTrue(SVC.loadClientFormMeta(BILL).endsWith("\"tabLayout\":true}"));
			System.setProperty("sharemeta.enable", "true");
			// With sharemeta on, client meta equals the Client runtime entry read directly.
			assertEquals(SVC.loadFormRuntimeMeta(BILL, RuntimeMetaType.Client.getValue(), BILL), SVC.loadClientFormMeta(BILL));
		} finally {
			MetaTestData.restore("tablayout.enable", tab);
			MetaTestData.restore("sharemeta.enable", share);
			// Rebuilding once the properties are restored puts back the client meta that the other
			// tests expect.
			SVC.rebuildFormRuntimeMeta(BILL);
		}
	}

	@Test
	void answersNothingForUnknownNumbers() {
		// Unknown numbers give null or empty answers, except the two entity-meta loaders, which
		// throw KDException.
		assertNull(SVC.loadFormConfig("ml_none"));
		assertNull(SVC.getRuntimeMetadataVersion("ml_none"));
		assertThrows(KDException.class, () -> SVC.loadEntityMeta("ml_none"));
		assertThrows(KDException.class, () -> SVC.loadEntityMetaFromCache("ml_none"));
		assertTrue(SVC.loadPermissionItems("ml_none").isEmpty());
		assertTrue(SVC.getEnabledControlsMap("ml_none").isEmpty());
		assertNull(SVC.loadTableDefine("ml_none", "entry"));
		assertNull(SVC.loadAppInfo("ml_none"));
		assertNull(SVC.getAppNumberById("ml_none"));
	}
}
