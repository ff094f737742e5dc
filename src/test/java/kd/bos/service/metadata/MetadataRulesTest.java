/*
 * Checks the read-only lookups of MetadataServiceImpl for convert, write-back and Ct convert
 * rules, early warnings, export writers, balance rules, form functions, permissions and industry
 * versions. Each test seeds data through the static put, grant or rebuild calls of the classes it
 * imports, then reads it back through one shared service instance. Only the request context is
 * reset between tests, so data put by one test stays visible to the others.
 */
package kd.bos.service.metadata;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static kd.bos.service.metadata.MetaTestData.map;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.mservice.svc.earlywarn.EarlyWarnProxy;
import kd.bos.mservice.svc.expt.ExportService;
import kd.bos.service.botp.metadata.BOTPMetadataReaderProxy;
import kd.bos.service.botp.metadata.CtBOTPMetadataReaderProxy;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class MetadataRulesTest {

	private static final MetadataServiceImpl SVC = new MetadataServiceImpl();

	@BeforeEach
	void context() {
		MetaTestData.context("mu_acc", "zh_CN");
	}

	@Test
	void readsRulesAndServicesFromTheirStandIns() {
		// Each put registers a rule or document together with the keys it is later looked up by.
		BOTPMetadataReaderProxy.putConvertRule("mu_c", "mu_src", "mu_tgt", "{c}");
		BOTPMetadataReaderProxy.putWriteBackRule("mu_w", "mu_tgt", 91L, "{w}");
		CtBOTPMetadataReaderProxy.putCtConvertRule("mu_ct", "v1", "{ct}", "t1", "dc1", "mu_src", "t2", "dc2", "mu_tgt");
		EarlyWarnProxy.put("mu_warn", "{warn}", "mu_sch", "{schedule}");
		ExportService.putExportWriter("mu_bill", 5L, "{writer}");
		// The loaders return the stored text unchanged, so "{c}" comes back as "{c}".
		assertEquals("{c}", SVC.loadConvertRule("mu_c"));
		assertEquals(singletonList("{c}"), SVC.loadConvertRules("mu_src", "mu_tgt"));
		assertEquals(singletonList("mu_c"), SVC.loadConvertRuleIds("mu_src", "mu_tgt"));
		assertEquals("{w}", SVC.loadWriteBackRule("mu_w"));
		assertEquals(singletonList("{w}"), SVC.loadWriteBackRules("mu_tgt"));
		assertEquals(singletonList("mu_w"), SVC.loadWriteBackRuleIds("mu_tgt"));
		// The write-back rule is found here by the numeric version 91 given to putWriteBackRule.
		assertEquals("{w}", SVC.loadWriteBackRuleVersion(91L));
		assertEquals("{ct}", SVC.loadCtConvertRule("mu_ct"));
		// The version id has to match: "v1" returns the rule, and "v2" below returns null.
		assertEquals("{ct}", SVC.loadCtConvertRuleByVerId("mu_ct", "v1", null));
		assertEquals(singletonList("{ct}"), SVC.loadCtConvertRules("t1", "dc1", "mu_src", "t2", "dc2", "mu_tgt"));
		assertEquals(singletonList("mu_ct"), SVC.loadCtConvertRuleIds("t1", "dc1", "mu_src", "t2", "dc2", "mu_tgt"));
		assertEquals("{warn}", SVC.loadEarlyWarn("mu_warn"));
		assertEquals("{schedule}", SVC.loadWarnSchedule("mu_sch"));
		// The writer is found by form id together with 5; the same form with 6 below returns null.
		assertEquals("{writer}", SVC.getExportWriter("mu_bill", 5L, "x.Plugin", ""));

		// Unknown ids return null rather than throwing.
		assertNull(SVC.loadConvertRule("mu_none"));
		assertNull(SVC.loadCtConvertRuleByVerId("mu_ct", "v2", null));
		assertNull(SVC.getExportWriter("mu_bill", 6L, "x.Plugin", ""));
	}

	@Test
	void readsBalanceRulesBackByNumberBillAndTable() {
		// Both balance-rule forms belong to app mu_a, so the single app rebuild below produces
		// both runtime rules.
		MetaTestData.app("T_META_BIZAPP", "mu_a", "mu", "App");
		for (String n : new String[] { "1", "2" }) {
			MetaTestData.form("mu_r" + n, "mu_r" + n, "BalanceRuleModel", "mu_a", null, "0", "{'_Type_':'FormMetadata','Items':[{'_Type_':"
					+ "'FormAp','Id':'r" + n + "','Key':'mu_r" + n + "'}],'BalanceRule':{'SourceBill':'mu_bill','BalanceTable':'mu_bal" + n + "'}}");
		}
		SVC.rebuildRunTimeAppMetas(singleton("mu_a"));
		// loadBalanceRule returns JSON text, and map parses it so its fields can be read.
		Map<String, Object> rule = map(SVC.loadBalanceRule("mu_r1"));
		assertEquals("mu_bill mu_bal1", rule.get("SourceBill") + " " + rule.get("BalanceTable"));
		// Both rules name mu_bill as SourceBill, so the lookup by bill finds two, while the lookup
		// by table mu_bal2 finds only mu_r2.
		assertEquals(2, SVC.loadBalanceRuleByBill("mu_bill").size());
		assertEquals(singletonList(SVC.loadBalanceRule("mu_r2")), SVC.loadBalanceRuleByBalTable("mu_bal2"));
		assertNull(SVC.loadBalanceRule("mu_none"));
		// An unknown bill gives an empty list, whereas an unknown rule number gives null.
		assertTrue(SVC.loadBalanceRuleByBill("mu_none").isEmpty());

		// The rules the app rebuild just built are current, so rebuilding all runtime rules
		// reports neither of them; once mu_r2's design FVERSION is raised to 2, it is the one
		// rebuilt.
		assertFalse(MetadataServiceBalanceReader.rebuildAllRuntimeRules(false).toString().contains("mu_r"));
		DB.execute(DBRoute.meta, "UPDATE T_META_FORMDESIGN SET FVERSION = ? WHERE FID = ?", 2, "mu_r2");
		assertTrue(MetadataServiceBalanceReader.rebuildAllRuntimeRules(false).toString().contains("mu_r2 BUILD SUCCESSFUL!"));
	}

	@Test
	void describesTheFunctionsOfAForm() {
		MetaTestData.bill("mu");
		// Builds mu_f at runtime so that the form config for mu_bill exists to be read.
		SVC.rebuildRunTimeMetas("mu", singletonList("mu_f"));
		// The list toolbar is put into the cache directly, and the form toolbar's bar_save entry
		// comes from the built metadata; the output shows each item's id under key.
		FormMetadataCache.putListToolBar("mu_bill", map(MetaTestData.json("{'type':'ToolbarAp','items':[{'id':'bar_new','name':'New','operationKey':'new'}]}")));
		Map<String, Object> info = map(SVC.loadFormFunctions("mu_bill"));
		assertEquals("mu_bill Bill App", info.get("formId") + " " + info.get("formName") + " " + info.get("appName"));
		assertEquals("[{key=bar_save, name=Save, operationKey=save}]", info.get("functionForms").toString());
		assertEquals("[{key=bar_new, name=New, operationKey=new}]", info.get("functionLists").toString());

		// A form with no config gives null.
		assertNull(SVC.loadFormFunctions("mu_none"));
		// A form config and app info that carry only ids, number and caption, for which
		// loadFormFunctions still returns null.
		FormConfig config = new FormConfig();
		config.setFormId("mu_nocloud");
		config.setCaption(new LocaleString("No cloud"));
		config.setAppId("mu_x");
		config.setBizAppNumber("mu_x");
		FormMetadataCache.putFormConfig(config);
		AppInfo app = new AppInfo();
		app.setNumber("mu_x");
		AppMetadataCache.putAppInfo(app);
		assertNull(SVC.loadFormFunctions("mu_nocloud"));
	}

	@Test
	void checksGrantsAndIndustryVersions() {
		// The check matches the exact permission: the p_save grant does not cover p_audit.
		PermissionServiceHelper.grant(7L, 1L, "mu", "mu_bill", "p_save");
		assertTrue(SVC.checkPermission(7L, 1L, "mu", "mu_bill", "p_save"));
		assertFalse(SVC.checkPermission(7L, 1L, "mu", "mu_bill", "p_audit"));
		Date upgraded = new Date();
		IndustryVersionServiceHelper.putVersion("mu_prod", new IndustryVersionInfo("1.2", upgraded, "mu_isv"));
		// The result is a list of maps keyed version, upgradeTime and isv, built from the
		// IndustryVersionInfo that was put.
		Map<String, Object> version = SVC.getIndustryVersion("mu_prod").get(0);
		assertEquals(asList("1.2", upgraded, "mu_isv"), asList(version.get("version"), version.get("upgradeTime"), version.get("isv")));
		assertTrue(SVC.getIndustryVersion("mu_none").isEmpty());
		// An unknown product gives an empty list, but an empty product name gives null.
		assertNull(SVC.getIndustryVersion(""));
	}
}
