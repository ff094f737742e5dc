/*
 * Runs MetadataServiceImpl's rebuild entry points against design rows seeded once for the whole
 * class, and checks the "success" and "failed" message lists that each call returns. The seeded
 * rows cover a bill, two forms with a different sixth argument, a report, a form whose items name
 * an unknown type, and a balance-rule form, all in app mr_a. Before each test the request context
 * is reset and a new service is bound to defaultGroup, so a group switched in one test never
 * reaches another.
 */
package kd.bos.service.metadata;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.metadata.dao.GrayTables;
import kd.bos.metadata.dao.MetadataDao;

class MetadataRebuildTest {

	private MetadataServiceImpl service;

	/**
	 * Runs once for the class, so every test reads the same design rows and any runtime state one
	 * test builds from them.
	 */
	@BeforeAll
	static void designs() {
		MetaTestData.bill("mr");
		// mr_d1 and mr_d3 pass "1" and "3" where the other rows pass "0"; the rebuild counts them
		// but lists them under neither success nor failed.
		MetaTestData.form("mr_d1", "mr_d1", "BillFormModel", "mr_a", null, "1", "{}");
		MetaTestData.form("mr_rpt", "mr_rpt", "ReportFormModel", "mr_a", "mr_e", "0",
				"{'_Type_':'FormMetadata','Items':[{'_Type_':'FormAp','Id':'p0'}]}");
		MetaTestData.form("mr_d3", "mr_d3", "BillFormModel", "mr_a", null, "3", "{}");
		// The item type NoSuchAp makes this build fail, and the failure message contains "unknown
		// type NoSuchAp".
		MetaTestData.form("mr_bad", "mr_bad", "BillFormModel", "mr_a", null, "0", "{'_Type_':'FormMetadata','Items':[{'_Type_':'NoSuchAp'}]}");
		// Carries a BalanceRule whose SourceBill and BalanceTable come back through
		// loadBalanceRule after the app is rebuilt.
		MetaTestData.form("mr_rule", "mr_rule", "BalanceRuleModel", "mr_a", null, "0", "{'_Type_':'FormMetadata','Items':[{'_Type_':'FormAp',"
				+ "'Id':'r0','Key':'mr_rule'}],'BalanceRule':{'SourceBill':'mr_bill','BalanceTable':'mr_bal'}}");
	}

	@BeforeEach
	void service() {
		// Sets account mr_acc and language zh_CN before each test; tests that need English switch
		// the language themselves afterwards.
		MetaTestData.context("mr_acc", "zh_CN");
		service = new MetadataServiceImpl();
		service.setAppGroup("defaultGroup");
	}

	/**
	 * The cast is unchecked, and a missing key returns null, so the caller's .size() or .stream()
	 * then throws NullPointerException.
	 */
	private static List<String> list(Map<String, Object> result, String key) {
		return (List<String>) result.get(key);
	}

	/**
	 * Matches by substring, so assertions can ignore the varying cost suffix; it takes Object so
	 * the nested maps from rebuildByApps and rebuildAll can be passed in directly.
	 */
	private static boolean has(Object result, String key, String text) {
		return list((Map<String, Object>) result, key).stream().anyMatch(m -> m.contains(text));
	}

	@Test
	void rebuildsAFormOnThePoolWithTheCallersContextThenItIsReadable() {
		// Switched to en_US before the rebuild; the expected "BillEn" and "SaveEn" show that the
		// build used the caller's language.
		MetaTestData.context("mr_acc", "en_US");
		Map<String, Object> result = service.rebuildRunTimeFormMetas(singletonList("mr_f"));
		assertEquals(1, list(result, "success").size());
		// The message ends with a timing that varies, so only the prefix is compared.
		assertTrue(list(result, "success").get(0).startsWith("mr_bill:BillEn BUILD SUCCESSFUL! cost: "));
		assertTrue(service.loadFormConfig("mr_bill").contains("\"bizAppNumber\":\"mr\""));
		assertTrue(service.loadClientFormMeta("mr_bill").contains("\"name\":\"SaveEn\""));
		// Rebuilding the report form must leave the config already built for mr_bill readable.
		service.rebuildFormRuntimeMeta("mr_rpt");
		assertTrue(service.loadFormConfig("mr_bill").contains("\"bizAppNumber\":\"mr\""));
	}

	@Test
	void reportsSameVersionsFailedBuildsAndSkippedDevTypes() {
		// Building mr_bill first makes its runtime match its design, so the next call reports
		// "same version, not rebuilding" instead of building it again.
		service.rebuildFormRuntimeMeta("mr_bill");
		Map<String, Object> result = service.rebuildFormMetasByDesignMeta(true, true,
				MetadataDao.getRebuildFormDesignMeta(asList("mr_f", "mr_d1", "mr_d3", "mr_bad")));
		// count is 4 because it counts every requested row, although only two of them appear in
		// the lists.
		assertEquals(4, result.get("count"));
		assertEquals(1, list(result, "success").size());
		assertTrue(list(result, "success").get(0).startsWith("mr_bill:Bill BUILD SUCCESSFUL(same version, not rebuilding)! cost: "));
		assertEquals(1, list(result, "failed").size());
		assertTrue(list(result, "failed").get(0).startsWith("mr_bad  error: BUILD FAILED!!!, "));
		assertTrue(list(result, "failed").get(0).contains("unknown type NoSuchAp"));
		assertTrue(has(service.rebuildAllDiffVer(true, true), "success", "mr_bill:Bill BUILD SUCCESSFUL(same version, not rebuilding)!"));
		assertEquals(1, list(service.rebuildForms(singletonMap("formIds", singletonList("mr_f"))), "success").size());
		// An unknown form id throws KDException instead of producing a failed entry.
		assertThrows(KDException.class, () -> service.rebuildFormRuntimeMeta("mr_none"));

		// Writes mr_g into the group copy of the design table for group mrg; once the service is
		// switched to that group, it rebuilds mr_g and not mr_bill.
		MetaTestData.form(GrayTables.ensure("T_META_FORMDESIGN", "mrg"), "mr_g", "mr_g", "BillFormModel", "mr_a", null, "0",
				"{'_Type_':'FormMetadata','Items':[{'_Type_':'FormAp','Id':'g0'}]}");
		service.setAppGroup("mrg");
		Map<String, Object> gray = service.rebuildAllDiffVer(true, false);
		assertTrue(has(gray, "success", "mr_g: BUILD SUCCESSFUL!") && !has(gray, "success", "mr_bill"));
	}

	@Test
	void rebuildsAppsWithTheirBalanceRules() {
		// Rebuilding by app id mr_a gives an app message that carries the app number mr, and it
		// also builds the app's balance-rule form mr_rule.
		Map<String, Object> result = service.rebuildRunTimeAppMetas(singleton("mr_a"));
		assertTrue(has(result, "success", "构建应用【mr】元数据成功！"));
		assertTrue(has(result, "success", "mr_rule BUILD SUCCESSFUL!"));
		assertTrue(service.loadBalanceRule("mr_rule").contains("\"BalanceTable\":\"mr_bal\""));
		// An unknown app id gives a failed entry whose message shows null where the number would
		// go.
		assertTrue(has(service.rebuildRunTimeAppMetas(singleton("mr_none")), "failed", "构建应用【null】元数据失败："));
		assertTrue(has(service.rebuildAllApp(singletonList("mr")), "success", "mr BUILD SUCCESSFUL!"));

		// The result is keyed by app number, and each value is a map with its own success and
		// failed lists.
		Object byApp = service.rebuildByApps(true, singletonList("mr")).get("mr");
		assertTrue(has(byApp, "success", "mr_bill:Bill BUILD SUCCESSFUL!"));
		assertTrue(has(byApp, "success", "构建应用【mr】元数据成功！"));
		assertTrue(has(byApp, "failed", "mr_bad  error: BUILD FAILED"));
		// The version-diff rebuild leaves out mr_bill, which is already current, but still tries
		// mr_bad, which fails again.
		byApp = service.rebuildVerDiffFormMetasByApps(singletonList("mr")).get("mr");
		assertTrue(has(byApp, "failed", "mr_bad  error: BUILD FAILED"));
		assertFalse(has(byApp, "success", "mr_bill:"));

		// rebuildAll splits its result into formResult and appResult, each with its own lists.
		Map<String, Object> all = service.rebuildAll(true);
		Object forms = all.get("formResult");
		assertTrue(has(forms, "success", "mr_bill:Bill BUILD SUCCESSFUL!"));
		assertTrue(has(forms, "success", "mr_rule BUILD SUCCESSFUL!"));
		assertTrue(has(forms, "failed", "mr_bad  error: BUILD FAILED"));
		assertTrue(has(all.get("appResult"), "success", "mr BUILD SUCCESSFUL!"));
	}
}
