/*
 * Drives DeployDataModel.deployByAppId over small deployment packages written into a JUnit
 * temporary directory, then checks what reached the database, the metadata service, the
 * extension-jar registry and the deploy services. pkg lays out a package in sql2, sql16, xml, dym
 * and hotswap folders and registers those folders on a DeployAppInfo, while app and form build the
 * JSON and XML metadata texts. The third argument of deployByAppId selects which parts run: 0 runs
 * them all, and the mask test traces what the other values do. Results are read from DeployResult
 * lists and from the DeployInfo on the app.
 */
package kd.bos.service.upgrade.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.gray.GrayInfo;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.extplugin.PluginProxy;
import kd.bos.metadata.deploy.MetaDeploy;
import kd.bos.metagray.MetaGrayService;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mservice.print.BosPrintBusinessServiceImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.PermissionServiceImpl;
import kd.bos.schedule.deploy.ScheduleDeployServiceImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.service.metadata.MetadataServiceReader;
import kd.bos.service.upgrade.AbsractVersion;
import kd.bos.service.upgrade.deploy.extplugin.IDeployMetaSubPlugin;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.upgrade.ExtJarApi;

class DeployDataModelTest {
    /**
     * A new directory for each test; a test that needs several packages puts each one in its own
     * subfolder.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void context() {
        // Fixed account and tenant, so that the ExtJarApi reset count read for "dpt-acct" belongs
        // to this context.
        RequestContext rc = new RequestContext();
        rc.setAccountId("dpt-acct");
        rc.setTenantId("dpt-tenant");
        RequestContext.set(rc);
    }

    @Test
    void deploysAPackage() throws IOException {
        // One package with every file kind: a table script, an xml data file, app and form
        // metadata, ks, card, sch, schdata, prt, perm, dynplug and cld files, and a hotswap jar.
        DeployAppInfo app = pkg(dir, "dpt_app1",
                "sql2/1.sql", "CREATE TABLE T_DPT_ITEM (FID INT PRIMARY KEY, FNAME VARCHAR(20));",
                "xml/items.xml", "<data><T_DPT_ITEM FID=\"1\" FNAME=\"one\"/></data>",
                "dym/dpt_app1.app", app("dpt_a1", "dpt_app1", "dpt_bill1"),
                "dym/dpt_f1.dym", form("dpt_f1", "dpt_bill1", 1, "", "dpt_a1"),
                "dym/s.ks", "dpt-ks", "dym/c.card", "dpt-card", "dym/s.sch", "dpt-sch", "dym/d.schdata", "dpt-schdata",
                "dym/dpt.prt", "dpt-prt", "dym/dpt.perm", "dpt-perm", "dym/p.dynplug", "dpt-dynplug",
                "dym/c.cld", "{\"id\":\"dpt_c1\",\"number\":\"dpt_cloud\",\"name\":\"Cloud\"}",
                "hotswap/dpt.jar", "jar-bytes");
        DeployDataModel model = new DeployDataModel();
        // checkVer is true only when both the version check and the dependency check pass; either
        // one false gives false.
        assertTrue(model.checkVer(version(true, true)));
        assertFalse(model.checkVer(version(true, false)) || model.checkVer(version(false, true)));

        // The counter is read before the deploy, so the later assertion proves the jar deploy
        // caused exactly one reset.
        int resets = ExtJarApi.getResets("dpt-acct");
        DeployResult result = new DeployResult();
        // Mask 0 runs every part of the package.
        model.deployByAppId(app, result, 0);

        assertEquals(Collections.emptyList(), result.getErrors());
        // The info list is passed as the failure message, so a missing success line shows every
        // message that was produced.
        assertTrue(result.getInfos().stream().anyMatch(m -> m.startsWith("本次重建元数据成功")), result.getInfos().toString());
        assertEquals("one", one("SELECT FNAME FROM T_DPT_ITEM WHERE FID = 1"));
        MetadataServiceImpl service = new MetadataServiceImpl();
        // The form and app were rebuilt at runtime, and the cld file registered cloud dpt_cloud.
        assertTrue(service.loadFormConfig("dpt_bill1").contains("dpt_app1"));
        assertTrue(service.loadAppInfo("dpt_app1").contains("dpt_bill1"));
        assertTrue(service.loadAllCloudInfo().containsKey("dpt_cloud"));
        // Saving a page script for form dpt_f1 names it from the form number, "_JSScript_" and the
        // script id, giving "dpt_bill1_JSScript_dpt_s1".
        Map<String, Object> script = new HashMap<>();
        script.put("scriptId", "dpt_s1");
        script.put("formId", "dpt_f1");
        script.put("scriptContent", "{}");
        service.savePageJsScript(script);
        assertEquals("dpt_bill1_JSScript_dpt_s1", BusinessDataServiceHelper.loadFromCache(new Object[] { "dpt_s1" }, "ide_pluginscript")
                .get("dpt_s1").getString("txt_scriptname"));
        // Both the sql and the xml file are recorded as run, which later deploys use to skip them.
        assertEquals(Arrays.asList("1.sql", "items.xml"), DeployScriptInfo.existScript(app));
        assertEquals(1, app.getDeployInfo().getProgVal().intValue());
        // The result is '1' here, whereas the package with failures ends at '0'.
        assertEquals('1', app.getDeployInfo().getResult());
        assertTrue(jarNames().contains("dpt.jar"));
        assertEquals(resets + 1, ExtJarApi.getResets("dpt-acct"));
        // Each extension's file reaches its own deploy target, keyed or listed by file name.
        assertTrue(MetaDeploy.getDeployed("script").contains("dpt-ks") && MetaDeploy.getDeployed("card").contains("dpt-card")
                && MetaDeploy.getDeployed("schema").contains("dpt-sch") && MetaDeploy.getDeployed("dynplug").contains("dpt-dynplug"));
        assertEquals("dpt-schdata", ((ScheduleDeployServiceImpl) ServiceFactory.getService("IScheduleDeployService")).getFiles().get("d.schdata"));
        assertTrue(((BosPrintBusinessServiceImpl) ServiceFactory.getService(BosPrintBusinessService.class)).getFiles().stream()
                .anyMatch(f -> f.getFileName().equals("dpt.prt") && f.getContent().equals("dpt-prt")));
        assertTrue(((PermissionServiceImpl) ServiceFactory.getService(PermissionService.class)).getFiles().stream()
                .anyMatch(f -> f.getFileName().equals("dpt.perm")));
    }

    @Test
    void masksBigTablePackAndWhatAlreadyRan() throws IOException {
        // 2.sql mixes statements whose quoted values contain semicolons.
        DeployAppInfo app = pkg(dir, "dpt_app2",
                "sql2/1.sql", "CREATE TABLE T_DPT_MASK (FID INT PRIMARY KEY);",
                "sql16/2.sql", "INSERT INTO T_DPT_MASK VALUES (16);\nCREATE TABLE T_DPT_SEMI (FID INT, FNAME VARCHAR(20));\n"
                        + "INSERT INTO T_DPT_SEMI VALUES (4, 'nuts; dried');\nINSERT INTO T_DPT_SEMI VALUES (5, 'a; b');",
                "xml/mask.xml", "<data><T_DPT_MASK FID=\"4\"/></data>",
                "dym/dpt_app2.app", app("dpt_a2", "dpt_app2", "dpt_bill2"),
                "dym/dpt_f2.dym", form("dpt_f2", "dpt_bill2", 1, "", "dpt_a2"),
                "hotswap/dpt_mask.jar", "m");
        DeployDataModel model = new DeployDataModel();
        // With only the TABLE bit, 1.sql creates T_DPT_MASK, which is empty but queryable, while
        // the patch row, the xml row, the form metadata and the jar are all absent.
        model.deployByAppId(app, new DeployResult(), DeployScriptInfo.TABLE);
        assertEquals(Collections.emptyList(), ids("T_DPT_MASK"));
        assertNull(one("SELECT FID FROM T_META_FORMDESIGN WHERE FID = ?", "dpt_f2"));
        assertFalse(jarNames().contains("dpt_mask.jar"));

        // With big-table-pack on and mask 4|PATCH, the sql16 script runs (row 16 and T_DPT_SEMI),
        // but the xml row 4 is still missing.
        model.setBigTablePack(true);
        model.deployByAppId(app, new DeployResult(), 4 | DeployScriptInfo.PATCH);
        assertEquals(Collections.singletonList(16), ids("T_DPT_MASK"));
        assertEquals(Arrays.asList(4, 5), ids("T_DPT_SEMI"));
        // Statements are split without breaking the quoted value, so 'nuts; dried' stays one
        // column value.
        assertEquals("nuts; dried", one("SELECT FNAME FROM T_DPT_SEMI WHERE FID = 4"));

        model.setBigTablePack(false);
        // With the flag off and mask 4|1|32, the xml row 4 is added and the form and jar are
        // deployed.
        model.deployByAppId(app, new DeployResult(), 4 | 1 | 32);
        assertEquals(Arrays.asList(4, 16), ids("T_DPT_MASK"));
        assertEquals("dpt_bill2", one("SELECT FNUMBER FROM T_META_FORMDESIGN WHERE FID = ?", "dpt_f2"));
        assertTrue(jarNames().contains("dpt_mask.jar"));

        DeployResult again = new DeployResult();
        // Mask 0 again runs nothing twice: each script and xml file is reported as skipped, and
        // the form gets a same-version message naming dpt_f2.dym.
        model.deployByAppId(app, again, 0);
        assertEquals(Collections.emptyList(), again.getErrors());
        List<String> infos = again.getInfos();
        assertTrue(infos.contains("sql:1.sql already run, skipped.") && infos.contains("sql:2.sql already run, skipped.")
                && infos.contains("xml:mask.xml已执行，不再重复执行！"), infos.toString());
        assertTrue(infos.stream().anyMatch(m -> m.contains("dpt_f2.dym 元数据版本与数据中心一致")), infos.toString());

        // Same form id with a new number and version 2, deployed with mask 1 from a separate
        // folder; rebuildAllApp with an unknown number still lists dpt_app2 as built.
        model.deployByAppId(pkg(dir.resolve("renamed"), "dpt_app2", "dym/dpt_f2.dym", form("dpt_f2", "dpt_bill2b", 2, "", "dpt_a2")),
                new DeployResult(), 1);
        assertTrue(((List<?>) new MetadataServiceImpl().rebuildAllApp(Collections.singletonList("dpt_none")).get("success"))
                .contains("dpt_app2 BUILD SUCCESSFUL!"));
    }

    @Test
    void failingFilesAndCancelledMetadata() throws IOException {
        // The registered plugin cancels only dpt_f4 and sets a message, so the other forms deploy
        // as usual.
        PluginProxy.register(IDeployMetaSubPlugin.class, args -> {
            if ("dpt_f4".equals(args.getDeployMetadata().getId())) {
                args.setCancel(true);
                args.setMessage("dpt cancelled");
            }
        });
        // 2.sql and a.xml target the missing T_DPT_NONE, and bad.dym is cut-off XML.
        DeployAppInfo app = pkg(dir, "dpt_app3",
                "sql2/1.sql", "CREATE TABLE T_DPT_FAIL (FID INT PRIMARY KEY);",
                "sql2/2.sql", "INSERT INTO T_DPT_NONE VALUES (1);",
                "sql2/3.sql", "INSERT INTO T_DPT_FAIL VALUES (3);",
                "xml/a.xml", "<data><T_DPT_NONE FID=\"1\"/></data>",
                "xml/b.xml", "<data><T_DPT_FAIL FID=\"2\"/></data>",
                "dym/bad.dym", "<DeployMetadata",
                "dym/dpt_f3.dym", form("dpt_f3", "dpt_bill3", 1, "", "dpt_a3"),
                "dym/dpt_f4.dym", form("dpt_f4", "dpt_bill4", 1, "", "dpt_a3"));
        DeployResult result = new DeployResult();
        new DeployDataModel().deployByAppId(app, result, 0);

        // b.xml still adds row 2, but 3.sql never runs after 2.sql fails, so only 1.sql is
        // recorded.
        assertEquals(Collections.singletonList(2), ids("T_DPT_FAIL"));
        assertEquals(Collections.singletonList("1.sql"), DeployScriptInfo.existScript(app));
        assertEquals(3, result.getErrors().size(), result.getErrors().toString());
        assertEquals('0', app.getDeployInfo().getResult());
        assertEquals(0, app.getResult());
        // A package with no hotswap folder gets an info starting "no jar path" rather than an
        // error.
        assertTrue(result.getInfos().stream().anyMatch(m -> m.startsWith("no jar path")));
        // bad.dym does not stop dpt_f3, and the cancelled dpt_f4 is never written.
        assertEquals("dpt_bill3", one("SELECT FNUMBER FROM T_META_FORMDESIGN WHERE FID = ?", "dpt_f3"));
        assertNull(one("SELECT FNUMBER FROM T_META_FORMDESIGN WHERE FID = ?", "dpt_f4"));

        // Renaming BillFormAp to None makes the runtime rebuild fail; setRebuildFailErrorLevel
        // puts that single failure in errors when true and in warns when false, leaving the other
        // list empty.
        for (boolean errorLevel : new boolean[] { false, true }) {
            DeployDataModel model = new DeployDataModel();
            model.setRebuildFailErrorLevel(errorLevel);
            DeployResult rebuild = new DeployResult();
            String id = "dpt_broken_" + errorLevel;
            model.deployByAppId(pkg(dir.resolve(id), "dpt_app3", "dym/b.dym", form(id, id, 1, "", "dpt_a3").replace("BillFormAp", "None")),
                    rebuild, 1);
            assertEquals(1, (errorLevel ? rebuild.getErrors() : rebuild.getWarns()).size());
            assertTrue((errorLevel ? rebuild.getWarns() : rebuild.getErrors()).isEmpty());
        }
    }

    @Test
    void grayModeDeploysIntoTheGroupCopy() throws IOException {
        DeployDataModel model = new DeployDataModel();
        // The parent form dpt_p5 is deployed first without a group, into the main design table.
        model.deployByAppId(pkg(dir.resolve("base"), "dpt_app5", "dym/dpt_app5.app", app("dpt_a5", "dpt_app5", "dpt_parent5"),
                "dym/dpt_p5.dym", form("dpt_p5", "dpt_parent5", 1, "", "dpt_a5")), new DeployResult(), 0);
        // From here on, deploys write to the group copy, table T_META_FORM_DPTG5.
        model.setAppGroup("DPTG5");
        DeployResult result = new DeployResult();
        model.deployByAppId(pkg(dir.resolve("gray"), "dpt_app5", "dym/dpt_f5.dym", form("dpt_f5", "dpt_bill5", 1, "dpt_p5", "dpt_a5"),
                "dym/c.card", "dpt-gray-card", "dym/dpt_app5.app", app("dpt_a5", "dpt_app5", "dpt_bill5")), result, 1);

        assertEquals(Collections.emptyList(), result.getErrors());
        // The child is missing from the main table but present in the group copy, and so is its
        // parent dpt_p5, which is named in the child's inheritPath although it is not in this
        // package.
        assertNull(one("SELECT FID FROM T_META_FORMDESIGN WHERE FID = ?", "dpt_f5"));
        assertEquals("dpt_bill5", one("SELECT FNUMBER FROM T_META_FORM_DPTG5 WHERE FID = ?", "dpt_f5"));
        assertEquals("dpt_parent5", one("SELECT FNUMBER FROM T_META_FORM_DPTG5 WHERE FID = ?", "dpt_p5"));
        // The card file from the gray package does not reach the card deploy target.
        assertFalse(MetaDeploy.getDeployed("card").contains("dpt-gray-card"));
        // App info is kept per group, so only DPTG5 sees the new menu form.
        assertTrue(new MetadataServiceReader().loadAppInfo("DPTG5", "dpt_app5").contains("dpt_bill5"));
        assertFalse(new MetadataServiceReader().loadAppInfo("defaultGroup", "dpt_app5").contains("dpt_bill5"));
        // The service reads the group from the appGroup system property, which is restored in
        // finally; clearProperty is needed when none was set because setProperty rejects null.
        String appGroup = System.getProperty("appGroup");
        System.setProperty("appGroup", "DPTG5");
        try {
            assertTrue(new MetadataServiceImpl().loadFormConfig("dpt_bill5").contains("dpt_app5"));
        } finally {
            if (appGroup == null) {
                System.clearProperty("appGroup");
            } else {
                System.setProperty("appGroup", appGroup);
            }
        }
        MetaGrayService mgs = new MetaGrayService();
        GrayInfo gray = mgs.getGrayInfo("DPTG5");
        // The version matches the package's ver "5.0" with iteration "1" set in pkg.
        assertEquals(Arrays.asList("0", "5.0.1"), Arrays.asList(gray.getReleaseStatus(), gray.getVer()));
        // The name is the localized "dpt_bill5 name" taken from the DesignFormMetaL element that
        // form writes.
        MetaGrayInfo meta = mgs.getMasterMetaGrayInfoByGroup("DPTG5").get(0);
        assertEquals(Arrays.asList("dpt_f5", "dpt_bill5", "dpt_bill5 name", "dpt_app5"),
                Arrays.asList(meta.getId(), meta.getNumber(), meta.getName(), meta.getAppId()));
    }

    static AbsractVersion version(boolean ver, boolean rely) {
        // Returns fixed answers for the version and dependency checks.
        return new AbsractVersion() {
            public boolean checkVer() { return ver; }
            public boolean checkRely() { return rely; }
        };
    }

    static DeployAppInfo pkg(Path root, String appNumber, String... pathsAndContents) throws IOException {
        // Arguments alternate between relative path and content, so an odd count throws
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path file = root.resolve(pathsAndContents[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        DeployInfo info = new DeployInfo();
        info.setVer("5.0");
        info.setIteration("1");
        info.setIsv("dpt");
        // Points at app.kdpkgs under root, a file that pkg does not create.
        info.setFileName(root.resolve("app.kdpkgs").toString());
        DeployAppInfo app = new DeployAppInfo("e_" + appNumber, appNumber, 1L, "5.0", info);
        // All four folders are registered even when no file was written into them, as in packages
        // without sql16 or xml.
        app.getScriptInfoList().add(new DeployScriptInfo(DeployScriptInfo.TABLE, root.resolve("sql2").toString()));
        app.getScriptInfoList().add(new DeployScriptInfo(DeployScriptInfo.PATCH, root.resolve("sql16").toString()));
        app.getXmlFileList().add(root.resolve("xml").toString());
        app.getMetaFileList().add(root.resolve("dym").toString());
        return app;
    }

    static String app(String id, String number, String formNumber) {
        // One menu entry pointing at formNumber and cloud dpt_c1, the same id as the cld file in
        // deploysAPackage.
        return "{\"id\":\"" + id + "\",\"number\":\"" + number + "\",\"name\":{\"zh_CN\":\"" + number + "\"},\"cloudId\":\"dpt_c1\","
                + "\"version\":1,\"menus\":[{\"id\":\"" + id + "_m\",\"name\":\"M\",\"formId\":\"" + formNumber + "\"}]}";
    }

    static String form(String id, String number, long version, String inheritPath, String appId) {
        // Wraps one design form, with the given inheritPath and version, and a zh_CN name of
        // number plus " name".
        return "<DeployMetadata id=\"" + id + "\" version=\"" + version + "\"><designMetas>"
                + "<DesignFormMeta id=\"" + id + "\" number=\"" + number + "\" modelType=\"BillFormModel\" bizappId=\"" + appId
                + "\" devType=\"0\" inheritPath=\"" + inheritPath + "\" isv=\"dpt\"><data>"
                + FORM_DATA.replace("$NUMBER", number) + "</data></DesignFormMeta>"
                + "<DesignFormMetaL id=\"" + id + "\" localeId=\"zh_CN\" name=\"" + number + " name\"/>"
                + "</designMetas></DeployMetadata>";
    }

    /**
     * $NUMBER becomes the root item Key; the rebuild-failure test swaps BillFormAp for None in the
     * finished text.
     */
    static final String FORM_DATA = "{\"_Type_\":\"FormMetadata\",\"Items\":[{\"_Type_\":\"BillFormAp\",\"Id\":\"r\",\"Key\":\"$NUMBER\"}]}";

    static Object one(String sql, Object... params) {
        // Returns the first column of the first row, or null when no row matches, which the tests
        // use as an absence check.
        return DB.query(DBRoute.meta, sql, params, rs -> rs.next() ? rs.getObject(1) : null);
    }

    static List<Integer> ids(String table) {
        // The table name is concatenated into the SQL, and ordering by FID lets the lists compare
        // in a stable order.
        return DB.query(DBRoute.meta, "SELECT FID FROM " + table + " ORDER BY FID", new Object[0], rs -> {
            List<Integer> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            return ids;
        });
    }

    static List<Object> jarNames() {
        List<Object> names = new ArrayList<>();
        // Collects the "name" entry of every jar the registry reports.
        ExtJarApi.getJars().forEach(jar -> names.add(jar.get("name")));
        return names;
    }
}
