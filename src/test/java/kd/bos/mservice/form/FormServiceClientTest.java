/*
 * Exercises FormServiceImpl as a client sees it: opening forms by id, page, cached parameter or
 * designer config, refusing unknown, forbidden or unsupported forms, checking guest access, and
 * dispatching actions to open pages. It also covers the answers for timed-out, foreign and revoked
 * pages, the CSRF handling of web calls, and how exceptions become error actions and audit
 * reports. Each test runs as user 7301 in account "fsc" with session "fsc_s", against a bill form
 * "fsc" whose entity "fsc_e" the user may view. Switches set through system or tenant properties
 * are reset at the end of the test or by the host's cleanup.
 */
package kd.bos.mservice.form;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.audit.exception.report.AuditReports;
import kd.bos.cache.CacheData;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.rule.BRErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.FormShowParameter;
import kd.bos.instance.Instance;
import kd.bos.mservice.sysparam.SystemParamServiceImpl;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.cache.TempShowParamCache;
import kd.bos.param.ParameterReader;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.param.service.ParameterHelperService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.session.SystemPropertyUtils;

class FormServiceClientTest extends FormHost {
    /**
     * The parsed text of the single update action that setting name to "y" produces.
     */
    private static final String UPDATE_Y = "{p=[{name=y}], a=update}";
    /**
     * Error titles begin with the instance's app name and a colon.
     */
    private static final String APP = Instance.getAppName() + ":";
    private RequestContext rc;

    @BeforeEach
    void setUp() {
        rc = login("fsc", "fsc_s");
        // The account parameters fill the config's saas flag and yzjUrl, which opensForms and the
        // designer config check.
        SystemParamServiceImpl.putAccountParameters("fsc", true, true, "https://chat.test");
        form("fsc", "bill", "fsc_e", true);
    }

    /**
     * Stores a parameter of a fixed app and view type under the root org that the parameter
     * service reports at the time of the call, so the org must be set before this runs.
     */
    private static void putDevParam(String name, Object value) {
        AppParam param = new AppParam();
        param.setAppId("83bfebc800003dac");
        param.setViewType("15");
        param.setOrgId(ServiceFactory.getService(IParameterHelperService.class).getParamRootOrgId());
        SystemParamServiceHelper.putAppParameter(param, name, value);
    }

    private static Object errorType(String formId, String shareId) {
        return first(FS.getConfig(params("formId", formId, "shareId", shareId))).get("errorType");
    }

    @Test
    void opensForms() {
        Map<String, Object> config = config("fsc");
        String pageId = (String) config.get("pageId");
        // A root page id is "root" followed by 32 lowercase hex digits, and it is its own root
        // page.
        assertTrue(pageId.matches("root[0-9a-f]{32}"));
        assertEquals(pageId, config.get("rootPageId"));
        assertEquals("Caption fsc", config.get("caption"));
        assertEquals(true, config.get("saas"));
        assertEquals("https://chat.test", config.get("yzjUrl"));
        assertEquals(pageId, at(FS.getConfigByPageId(pageId), "pageId"));
        // An unknown page id gives an empty string, not an error.
        assertEquals("", FS.getConfigByPageId("rootnever"));
        assertEquals("fsc_app", FS.getAppId("fsc"));

        // The design row maps target number fsc_target to id fsc_tid, which the opened page
        // receives as its id custom parameter.
        DB.execute(DBRoute.meta, "INSERT INTO T_META_FORMDESIGN (FID, FNUMBER) VALUES (?, ?)", "fsc_tid", "fsc_target");
        // The cache entry sits under "fscf1" while the call passes flag "f1"; its value must reach
        // the new page as its share attribute.
        CacheData.setAttribute("flag", "fscf1", "fsc_share", 60000);
        config = config("fsc", "targetFormId", "fsc_target", "flag", "f1");
        assertEquals("edit", config.get("status"));
        assertEquals("fsc_tid", at(config, "customParams", "id"));
        assertEquals("fsc_share", CacheData.getAttribute("share", (String) config.get("pageId")));
        // An explicit Status parameter overrides the edit status that a target form implies.
        assertEquals("view", config("fsc", "targetFormId", "fsc_target", "Status", "view").get("status"));
    }

    @Test
    void refusesUnknownForbiddenCardAndUrlForms() {
        // An unknown form still opens a page, the not-found form, and its caption depends on the
        // client, web or mobile.
        Map<String, Object> notFound = config("fsc_none");
        assertEquals("bos_pagenotfound", notFound.get("formId"));
        assertEquals("nocaption", at(notFound, "customParams", "formName"));
        assertNotNull(notFound.get("pageId"));
        assertEquals("RESOURCE_NOT_FOUND", errorType("fsc_none", "s"));
        rc.setClient("mobile");
        assertEquals("找不到页面", config("fsc_none").get("caption"));
        rc.setClient("web");
        // Not granted, so opening shows the no-permission form with the real caption as its
        // formName.
        form("fsc_secret", "bill", "fsc_secret_e", false);
        Map<String, Object> forbidden = config("fsc_secret");
        assertEquals("bos_nopermission", forbidden.get("formId"));
        assertEquals("Caption fsc_secret", at(forbidden, "customParams", "formName"));
        assertNotNull(forbidden.get("pageId"));
        assertEquals("FORBIDDEN", errorType("fsc_secret", "s"));
        // A card-model form is refused as UNSUPPORTED even without a shareId.
        form("fsc_card", "CardModel", null, false);
        assertEquals("UNSUPPORTED", errorType("fsc_card", null));

        form("fsc_list", "list", "fsc_e", true);
        form("fsc_mob", "mobilebill", "fsc_e", true);
        ParameterHelperService orgs = (ParameterHelperService) ServiceFactory.getService(IParameterHelperService.class);
        // With root org 6401 and checkurl on, a list whose billFormId names a mobile bill form is
        // redirected to the illegal-URL error form. The org is set back to 0 afterwards.
        orgs.setParamRootOrgId(6401L);
        putDevParam("checkurl", true);
        assertEquals("error_illegalurlparam", config("fsc_list", "billFormId", "fsc_mob").get("formId"));
        orgs.setParamRootOrgId(0L);
    }

    @Test
    void opensCachedParameters() {
        FormShowParameter own = new FormShowParameter();
        own.setFormId("fsc");
        own.setSessionId("fsc_s");
        // The cached parameter's session id must equal the caller's global session "fsc_s".
        TempShowParamCache.put("fsc_own", own);
        assertEquals("fsc", at(FS.getConfigByParameter("fsc_own"), "formId"));
        own.setSessionId("fsc_other");
        assertTrue(FS.getConfigByParameter("fsc_own").contains("Illegal session access"));
        // A key with no cached parameter is answered with an error message action.
        assertTrue(FS.getConfigByParameter("fsc_missing").contains("showErrMsg"));

        form("ide_formdesigner", null, null, false);
        putDevParam("fieldcreateway", "fsc_way");
        FormShowParameter designer = new FormShowParameter();
        designer.setFormId("ide_formdesigner");
        designer.setCustomParam("appImageUrl", "a.png");
        // The designer config adds the caller's ids, the appImageUrl custom parameter and the
        // fieldcreateway dev parameter to the account values.
        Map<String, Object> config = FS.createConfig(designer);
        assertEquals("[true, 7301, uid7301, https://chat.test, a.png, fsc_way]", Arrays.asList(config.get("saas"),
                config.get("userId"), config.get("cloudUserId"), config.get("yzjUrl"), config.get("appImageUrl"),
                config.get("kdesignerRefType")).toString());
    }

    @Test
    void checksGuestAccess() {
        // A logged-in user gets false; only user id -1 counts as a guest here.
        assertFalse(FS.checkGuestAccess("bos_list"));
        rc.setUserId("-1");
        assertTrue(FS.checkGuestAccess("bos_list"));
        assertFalse(FS.checkGuestAccess("fsc_guest"));
        // The tenant whitelist admits fsc_guest but not fsc. fsc is admitted only once its entity
        // allows anonymous users, and it is refused again when the entity type is gone.
        SystemPropertyUtils.putProptyByTenant("security.meta.guestwhitelist", "fsc", "fsc_x,fsc_guest");
        assertTrue(FS.checkGuestAccess("fsc_guest"));
        assertFalse(FS.checkGuestAccess("fsc"));
        EntityMetadataCache.getDataEntityType("fsc_e").getPermissionControlType().setAnonymousUserControl(true);
        assertTrue(FS.checkGuestAccess("fsc"));
        EntityMetadataCache.removeDataEntityType("fsc_e");
        assertFalse(FS.checkGuestAccess("fsc"));
    }

    private static String setY(String pageId) {
        return call(pageId, "name", "setValue", "[\"y\"]");
    }

    private static String msg(String answer) {
        return (String) first(answer).get("msg");
    }

    private static FormShowParameter openParameter() {
        return view(open("fsc")).getFormShowParameter();
    }

    @Test
    void dispatchesActions() {
        String pageId = open("fsc");
        // A field change answers with one update action; loadData with no changes answers with an
        // empty list.
        assertEquals("[" + UPDATE_Y + "]", parse(setY(pageId)).toString());
        assertEquals("[]", call(pageId, "", "loadData", "[]"));
        // With the audit cost limit at -1, the answer gains a second action, showMessage.
        System.setProperty("audit.maxcost", "-1");
        setY(pageId);
        assertEquals("showMessage", at(setY(pageId), 1, "a"));

        assertEquals("{name=x}", first(FS.invokeAction(pageId, "name", "setValue", new Object[] { "x" }, null)).toString());
        // The posted child state is applied to the page's model, and the call returns an empty
        // list.
        assertEquals("[]", FS.postChildFormStates(pageId, Collections.singletonList(params("name", "posted"))).toString());
        assertEquals("posted", view(pageId).getModel().getValue("name"));
        assertEquals("{name=back}", at(FS.closeCallBack(new CloseCallBackWraper(pageId, "name", "back")), 0, "p", 0).toString());
    }

    @Test
    void answersTimedOutAndForeignPages() {
        // An unknown page whose id starts with "root" asks for the root page to be refreshed; any
        // other unknown page is timed out.
        assertEquals("refleshrootpage", first(setY("rootfscgone")).get("id"));
        assertEquals("pagetimeout", first(setY("fscgone")).get("id"));
        assertEquals("[]", call("fscgone", "", "release", "[]"));
        // Confirming the timeout both invalidates and closes the gone page.
        assertEquals("[{p=[{pageId=fscgone}], a=invalidPage}, {p=[{pageId=fscgone}], a=closeWindow}]",
                parse(call("fscgone", "", "afterConfirm", "[\"pagetimeout\"]")).toString());

        String pageId = open("fsc");
        // After the caller's session changes, the page is treated as foreign. The message text
        // differs between web and mobile clients, and the value is never set.
        rc.setGlobalSessionId("fsc_s2");
        assertEquals("refleshrootpage", first(setY(pageId)).get("id"));
        String web = msg(setY(pageId));
        rc.setClient("mobile");
        assertNotEquals(web, msg(setY(pageId)));
        assertEquals("auth/logout.do", first(call(pageId, "", "afterConfirm", "[\"loginout\"]")).get("url"));
        assertNull(view(pageId).getModel().getValue("name"));
    }

    @Test
    void refusesRevokedChangedAndForbiddenForms() {
        // Each openParameter call opens a new page, so every case below has its own page whose
        // show parameter is changed in place.
        FormShowParameter query = openParameter();
        query.setCancelRight(1);
        PermissionServiceHelper.revoke(USER, 0L, "fsc_app", "fsc_e", FormConfigFactory.VIEW_PERMISSION_ITEM);
        // With the cancel-right mark and view permission revoked, the next action is refused with
        // the query-permission message, which quotes the caption.
        assertTrue(msg(setY(query.getPageId())).contains("\"Caption fsc\"查询权限"));
        PermissionServiceHelper.grant(USER, 0L, "fsc_app", "fsc_e", FormConfigFactory.VIEW_PERMISSION_ITEM);
        FormShowParameter add = openParameter();
        // A custom permission item makes the refusal name the add permission. After granting that
        // item, the mark is set again and the action goes through.
        add.setPermissionItemId("47156aff000000ac");
        add.setCancelRight(1);
        assertTrue(msg(setY(add.getPageId())).contains("新增权限"));
        PermissionServiceHelper.grant(USER, 0L, "fsc_app", "fsc_e", "47156aff000000ac");
        add.setCancelRight(1);
        assertEquals(UPDATE_Y, at(setY(add.getPageId()), 0).toString());

        FormShowParameter data = openParameter();
        data.setCancelDataRight(true);
        assertTrue(msg(setY(data.getPageId())).contains("数据权限"));
        FormShowParameter changed = openParameter();
        changed.setRuntimeMetaChanged(true);
        assertTrue(msg(setY(changed.getPageId())).contains("Caption fsc"));

        String forbidden = open("fsc");
        // Once the form is listed as forbidden for the tenant, actions answer with a confirm, the
        // value stays unset, and close still works.
        SystemPropertyUtils.putProptyByTenant("form.forbidden.run", "fsc", "fsc_x,fsc");
        assertEquals("showConfirm", at(setY(forbidden), 0, "a"));
        assertTrue(msg(setY(forbidden)).contains("Caption fsc"));
        assertNull(view(forbidden).getModel().getValue("name"));
        assertEquals("closeWindow", at(call(forbidden, "", "close", "[]"), 0, "a"));
        SystemPropertyUtils.putProptyByTenant("form.forbidden.run", "fsc", "");
    }

    @Test
    void checksCsrfTokenOfWebCalls() {
        Map<String, Object> config = config("fsc");
        String pageId = (String) config.get("pageId");
        String data = "[{\"key\":\"name\",\"methodName\":\"setValue\",\"args\":[\"y\"]}]";
        // With the page's pagesign, the first web call answers setCsrf before the update.
        String ok = FS.batchInvokeAction(pageId, data, params("web", true, "pagesign", config.get("pagesign")));
        assertEquals("setCsrf", at(ok, 0, "a"));
        assertEquals(UPDATE_Y, at(ok, 1).toString());
        // The same pagesign sent again is refused with an error. The new token from that answer's
        // setCsrf, sent as _csrftoken_ inside the action, is accepted.
        String stale = FS.batchInvokeAction(pageId, data.replace("\"y\"", "\"z\""), params("web", true, "pagesign", config.get("pagesign")));
        assertEquals("[setCsrf, showErrMsg]", "[" + at(stale, 0, "a") + ", " + at(stale, 1, "a") + "]");
        String inAction = data.replace("}]", ",\"_csrftoken_\":\"" + at(stale, 0, "p") + "\"}]");
        assertEquals(UPDATE_Y, at(FS.batchInvokeAction(pageId, inAction, params("web", true)), 1).toString());
    }

    @Test
    void showsErrorsThroughTheErrorForm() {
        String pageId = open("fsc", "pkId", 424242);
        // Any click on "bad" throws, so each call below shows how the failure is presented.
        view(pageId).addClickListener("bad", e -> {
            throw new IllegalStateException("boom");
        });
        Map<String, Object> shown = first(call(pageId, "bad", "click", "[]"));
        assertEquals("bos_error", shown.get("formId"));
        // The error form carries a showErrMsg action whose title ends with ":boom".
        assertEquals("showErrMsg", at(shown, "customParams", "bos_errorinfo", 0, "a"));
        assertTrue(((String) at(shown, "customParams", "bos_errorinfo", 0, "p", 0, "errorTitle")).endsWith(":boom"));
        rc.setClient("mobile");
        assertEquals("bos_error_mobile", first(call(pageId, "bad", "click", "[]")).get("formId"));
        // With stack traces switched on, the showErrMsg action is sent directly instead of through
        // the error form.
        System.setProperty("exception_showstacktrace", "true");
        assertEquals("showErrMsg", at(call(pageId, "bad", "click", "[]"), 0, "a"));

        // pkId 424242 has no stored data, so loadData answers with a notification, and the failing
        // click now yields the very same answer.
        String notExist = call(pageId, "", "loadData", "[]");
        assertEquals("ShowNotificationMsg", at(notExist, 0, "a"));
        assertEquals(notExist, call(pageId, "bad", "click", "[]"));
    }

    private static String show(Throwable e, String name) {
        // Turns the exception into one action for key "fsc_key" and returns its action name plus
        // the named field of its first parameter.
        Map<String, Object> action = ExceptionHandler.HandlerErr(e, "fsc_key");
        return action.get("a") + " " + at(action, "p", 0, name);
    }

    @Test
    void turnsExceptionsIntoActions() {
        // Business exceptions become notifications, and rule execution errors become messages with
        // the text as detail.
        assertEquals("ShowNotificationMsg biz", show(new KDBizException("biz"), "content"));
        assertEquals("showMessage rule", show(new KDBizException(BRErrorCode.ruleExecuteError, "rule"), "detail"));
        KDException multiDb = new KDException(XDBErrorCode.xdbMultiDBWrited, "m");
        // When the multi-database write error sits inside another exception, the notification
        // shows the outer exception's title.
        assertEquals("ShowNotificationMsg " + APP + "outer", show(new RuntimeException("outer", multiDb), "errorTitle"));
        KDException gone = new KDException(new ErrorCode("bos.orm.read.dataNotExist", "gone"));
        // The data-not-exist code is found two SQLException causes deep and its message is shown.
        assertEquals("ShowNotificationMsg gone", show(new SQLException("s1", new SQLException("s2", gone)), "content"));
        assertEquals("ShowNotificationMsg A sharded table cannot be renamed.", show(new KDException(XDBErrorCode.xdbRenameTable, "t"), "content"));
        assertEquals("ShowNotificationMsg private", show(new KDException(PrivacyDataConstant.WARNCODE, "private"), "content"));
        KDException other = new KDException(new ErrorCode("fsc.other", "other"));
        // Any other error code gives an error dialog whose info names the key and instance but
        // holds no call stack.
        assertEquals("showErrMsg " + APP + "other", show(other, "errorTitle"));
        String info = show(other, "errorInfo");
        assertTrue(info.contains("Key: fsc_key") && info.contains(Instance.getInstanceId()) && !info.contains("调用堆栈"));
        assertEquals("showErrMsg " + APP + "no code", show(new KDException("no code"), "errorTitle"));

        // Wrappers are looked through. An invocation target shows its cause, a cause with the same
        // message shows as a notification, and a wrapper with a null message shows its cause's
        // text.
        assertEquals("showErrMsg " + APP + "target", show(new InvocationTargetException(new IllegalStateException("target")), "errorTitle"));
        assertEquals("ShowNotificationMsg same", show(new RuntimeException("same", new KDBizException("same")), "content"));
        assertEquals("showErrMsg " + APP + "x", show(new RuntimeException(null, new RuntimeException("x", new Exception("y"))), "errorTitle"));
        // The stack is included when either the system property or the public parameter switches
        // it on.
        System.setProperty("exception_showstacktrace", "true");
        assertTrue(show(new IllegalStateException("s"), "errorInfo").contains("调用堆栈"));
        System.clearProperty("exception_showstacktrace");
        ParameterReader.putPublicParameter("showstacktrace", true);
        assertTrue(show(new IllegalStateException("p"), "errorInfo").contains("调用堆栈"));
        ParameterReader.removePublicParameter("showstacktrace");

        // The account's name is tagged on the audit report, together with the error text, the
        // operation's form id and the runtime version.
        AccountUtils.putAccount(new Account("fsc", "Acct"));
        OperationContext oc = new OperationContext();
        oc.setFormId("fsc_form");
        OperationContext.set(oc);
        show(new IllegalStateException("reported"), "");
        Map<String, String> tags = lastReport();
        assertEquals("[Acct, " + APP + "reported, fsc_form, " + BOSRuntime.getVersion() + "]",
                Arrays.asList(tags.get("acctname"), tags.get("errormsg"), tags.get("formid"), tags.get("ver")).toString());
        // For an unknown account, acctname is empty, and a business exception's report carries no
        // errormsg.
        RequestContext.get().setAccountId("fsc_unknown");
        show(new KDBizException("biz"), "");
        assertEquals("", lastReport().get("acctname"));
        assertNull(lastReport().get("errormsg"));
    }

    /**
     * The most recent audit report's tags; it fails when no report has been made.
     */
    private static Map<String, String> lastReport() {
        return AuditReports.getReports().get(AuditReports.getReports().size() - 1).getTags();
    }
}
