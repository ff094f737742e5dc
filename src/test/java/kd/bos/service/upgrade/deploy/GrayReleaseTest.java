/*
 * Integration tests for gray (canary) release through DeployDataModel. Each test first calls
 * grayDeployed, which puts a form's old number into the default tables and a new number into a
 * group's gray tables. The test then calls releaseGray or stopGray and checks the form tables, the
 * metadata caches, the MetaGrayService status, the stopped schedule groups and the last deploy log
 * entry. A failing stage is forced by creating a view over the group's gray table; the stage
 * succeeds again once the view is dropped.
 */
package kd.bos.service.upgrade.deploy;

import static kd.bos.service.upgrade.deploy.DeployDataModelTest.app;
import static kd.bos.service.upgrade.deploy.DeployDataModelTest.form;
import static kd.bos.service.upgrade.deploy.DeployDataModelTest.one;
import static kd.bos.service.upgrade.deploy.DeployDataModelTest.pkg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormMetadataCache;
import kd.bos.metagray.MetaGrayService;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.session.SystemPropertyUtils;

class GrayReleaseTest {
    /**
     * JUnit gives each test a fresh folder, so the packages written under "base" and the group
     * name never mix between tests.
     */
    @TempDir
    Path dir;

    /**
     * Used only to read the gray state that the deploy calls leave behind.
     */
    private final MetaGrayService mgs = new MetaGrayService();

    @BeforeEach
    void context() {
        // The tenant "dpt-tenant" must match the tenant used when setting
        // deploy.stopgray.ignoreerror below, or that property has no effect on these calls.
        RequestContext rc = new RequestContext();
        rc.setTenantId("dpt-tenant");
        RequestContext.set(rc);
    }

    @Test
    void releaseGray() throws IOException {
        // Each test uses its own group, so gray tables such as T_META_FORM_DPTR1 and their _BAK
        // copies do not collide.
        String id = grayDeployed("DPTR1");
        DeployDataModel model = new DeployDataModel();
        assertEquals("1", model.releaseGray(param("DPTR1")).get("result"));

        // After release, the design table holds the new number, and the old row is kept in the
        // group's _BAK table.
        assertEquals("new_" + id, one("SELECT FNUMBER FROM T_META_FORMDESIGN WHERE FID = ?", id));
        assertEquals("old_" + id, one("SELECT FNUMBER FROM T_META_FORM_DPTR1_BAK WHERE FID = ?", id));
        assertFalse(DB.exitsTable(DBRoute.meta, "T_META_FORM_DPTR1"));
        assertTrue(new MetadataServiceImpl().loadFormConfig("new_" + id).contains("\"formId\":\"new_" + id));
        assertEquals("New " + id, FormMetadataCache.getFormConfig("new_" + id).getCaption().getLocaleValue());
        assertEquals(0L, one("SELECT COUNT(*) FROM T_META_RUNTIME WHERE FAPPGROUP = ?", "DPTR1"));
        assertEquals("1", mgs.getGrayInfo("DPTR1").getReleaseStatus());
        assertTrue(mgs.getMasterMetaGrayInfoByGroup("DPTR1").isEmpty());
        assertTrue(ScheduleServiceHelper.getStoppedGrayGroups().contains("DPTR1"));
        DeployInfo info = lastInfo("DPTR1");
        // The result is compared as the char '1', while the returned map holds the String "1".
        // Version "5.0" and iteration "12" come from the "5.0.12" passed by param.
        assertEquals(Arrays.asList('1', "5.0", "12", "release gray"),
                Arrays.asList(info.getResult(), info.getVer(), info.getIteration(), info.getDescription()));

        // Releasing a group that is already released answers "5" and is logged with '5'.
        assertEquals("5", model.releaseGray(param("DPTR1")).get("result"));
        assertEquals('5', lastInfo("DPTR1").getResult());
        // Passing null still drops the DPTR1 backup table.
        model.dropGrayBackTable(null);
        assertFalse(DB.exitsTable(DBRoute.meta, "T_META_FORM_DPTR1_BAK"));
    }

    @Test
    void stopGray() throws IOException {
        String id = grayDeployed("DPTS1");
        DeployDataModel model = new DeployDataModel();
        assertEquals("1", model.stopGray(param("DPTS1")).get("result"));

        assertEquals("9", mgs.getGrayInfo("DPTS1").getReleaseStatus());
        assertFalse(DB.exitsTable(DBRoute.meta, "T_META_FORM_DPTS1"));
        assertEquals("old_" + id, one("SELECT FNUMBER FROM T_META_FORMDESIGN WHERE FID = ?", id));
        assertTrue(mgs.getMasterMetaGrayInfoByGroup("DPTS1").isEmpty());
        // Stopping an already stopped group answers "1" again, and its log entry is '1'.
        assertEquals("1", model.stopGray(param("DPTS1")).get("result"));
        assertEquals('1', lastInfo("DPTS1").getResult());
    }

    @Test
    void failedStagesResumeAndStopsAreRefused() throws IOException {
        String id = grayDeployed("DPTF1");
        DB.execute(DBRoute.meta, "CREATE VIEW V_DPTF1 AS SELECT * FROM T_META_FORM_DPTF1");
        DeployDataModel model = new DeployDataModel();
        // With the view in place, release fails: the call answers "0", the status is "3" and the
        // log entry is '0'. A later stop is refused with "5" and a message.
        assertEquals("0", model.releaseGray(param("DPTF1")).get("result"));
        assertEquals("3", mgs.getGrayInfo("DPTF1").getReleaseStatus());
        assertEquals('0', lastInfo("DPTF1").getResult());
        assertEquals(Arrays.asList("5", "灰度数据已更新，不能终止灰度。"), result(model.stopGray(param("DPTF1"))));

        DB.execute(DBRoute.meta, "DROP VIEW V_DPTF1");
        // Once the view is dropped, the same release call resumes and succeeds, leaving exactly
        // one backup row for the form.
        assertEquals("1", model.releaseGray(param("DPTF1")).get("result"));
        assertEquals(1L, one("SELECT COUNT(*) FROM T_META_FORM_DPTF1_BAK WHERE FID = ?", id));
        assertFalse(DB.exitsTable(DBRoute.meta, "T_META_FORM_DPTF1"));
        assertEquals(Arrays.asList("5", "灰度已结束，不能终止。"), result(model.stopGray(param("DPTF1"))));

        grayDeployed("DPTF2");
        DB.execute(DBRoute.meta, "CREATE VIEW V_DPTF2 AS SELECT * FROM T_META_FORM_DPTF2");
        // A failing stop answers "0" and sets the status to "0".
        assertEquals("0", model.stopGray(param("DPTF2")).get("result"));
        assertEquals("0", mgs.getGrayInfo("DPTF2").getReleaseStatus());
        // With ignoreerror set to true for the tenant, stop succeeds despite the view and sets the
        // status to "9". The finally block resets the property and drops the view so that later
        // tests start clean.
        SystemPropertyUtils.putProptyByTenant("deploy.stopgray.ignoreerror", "dpt-tenant", "true");
        try {
            assertEquals("1", model.stopGray(param("DPTF2")).get("result"));
            assertEquals("9", mgs.getGrayInfo("DPTF2").getReleaseStatus());
        } finally {
            SystemPropertyUtils.putProptyByTenant("deploy.stopgray.ignoreerror", "dpt-tenant", "false");
            DB.execute(DBRoute.meta, "DROP VIEW V_DPTF2");
        }
    }

    /** Deploys a form into the default tables, then a new number of it into the group; answers the form id. */
    private String grayDeployed(String group) throws IOException {
        // For group "DPTR1" the id is "dpt_dptr1", which gives the numbers old_dpt_dptr1 and
        // new_dpt_dptr1 and the app app_dpt_dptr1.
        String id = "dpt_" + group.toLowerCase();
        DeployDataModel model = new DeployDataModel();
        model.deployByAppId(pkg(dir.resolve("base"), "app_" + id, "dym/a.app", app("a_" + id, "app_" + id, "old_" + id),
                "dym/f.dym", form(id, "old_" + id, 1, "", "a_" + id)), new DeployResult(), 0);
        // The group is set only after the base deploy, so only the second deploy targets the
        // group.
        model.setAppGroup(group);
        // String.replace puts "Name":"New <id>" before every "Key", which is the caption that
        // releaseGray checks. The form version rises from 1 to 2.
        model.deployByAppId(pkg(dir.resolve(group), "app_" + id, "dym/f.dym",
                form(id, "new_" + id, 2, "", "a_" + id).replace("\"Key\"", "\"Name\":\"New " + id + "\",\"Key\"")),
                new DeployResult(), 1);
        return id;
    }

    private static DeployParam param(String group) {
        // A new global id is made on every call, so each deploy call gets its own id.
        return new DeployParam(DB.genGlobalLongId(), "5.0.12", group, "dpt");
    }

    private static List<Object> result(Map<String, Object> ret) {
        return Arrays.asList(ret.get("result"), ret.get("message"));
    }

    private static DeployInfo lastInfo(String group) {
        // The scan runs from the end, so the latest entry for the group wins. If the group has no
        // entry the method answers null, and a caller's getResult would then throw.
        List<DeployInfo> infos = DeployPackageInfo.getDeployInfos(DeployInfo.class);
        for (int i = infos.size() - 1; i >= 0; i--) {
            if (group.equals(infos.get(i).getName())) {
                return infos.get(i);
            }
        }
        return null;
    }
}
