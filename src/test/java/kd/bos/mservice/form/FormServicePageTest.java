/*
 * Exercises the form service against live pages: operations on a bill page, release of root and
 * child pages and of a whole session, Qing analysis data for a list control and for the list view
 * itself, and lookups such as metadata, themes, control versions, attachments, selections, AI
 * messages and log-off. The static block seeds the forms and three fsp_e rows once for the class.
 * Each test then opens its own pages through the inherited helpers. The name strings asserted
 * below therefore rely on exactly rows a, b and c being present.
 */
package kd.bos.mservice.form;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.api.AsynMessage;
import kd.bos.exception.KDException;
import kd.bos.form.QingCachedFormParameter;
import kd.bos.form.control.BillList;
import kd.bos.mservice.svc.attach.AttachmentModelProxy;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mutex.AutoReleaseLock;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.cache.RootPageCache;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.pushservice.AsynMessageConsumer;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

class FormServicePageTest extends FormHost {
    /**
     * Filter JSON that leaves only the row named b; tests compare it verbatim with what the
     * service hands back.
     */
    private static final String FILTER = "{\"name\":\"b\"}";
    /**
     * Expected getQingColumns answer for both the billlist control and the list view.
     */
    private static final String COLUMNS = "{\"columns\":{\"id\":\"ID\",\"name\":\"Name\"}}";
    private RequestContext rc;

    static {
        // Both forms share entity fsp_e: fsp_list shows it as a list and fsp as a bill, so a bill
        // saved in runsOperations lands among the rows the list reads.
        form("fsp_list", "list", "fsp_e", true);
        form("fsp", "bill", "fsp_e", true);
        // Seeds exactly three rows a, b and c; runsOperations asserts the count 3, and the Qing
        // tests expect name strings such as "bc" and "ab" from them.
        for (String name : "a,b,c".split(",")) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("fsp_e");
            row.set("name", name);
            SaveServiceHelper.save(new DynamicObject[] { row });
        }
    }

    @BeforeEach
    void setUp() {
        // Logs in before each test with session id fsp_s; releasesPagesAndSessions later switches
        // the global session id away from and back to this value, then ends it with sessionEnd.
        rc = login("fsp", "fsp_s");
    }

    /**
     * Only valid for list pages: the view is cast to AbstractListView, so a bill page id throws
     * ClassCastException.
     */
    private static BillList list(String pageId) {
        return ((AbstractListView) view(pageId)).getBillList();
    }

    /**
     * Joins the value at index 1 of every row under rows, which holds the name; rows for a and b
     * give "ab".
     */
    private static String names(String qingData) {
        return ((List<List<Object>>) at(qingData, "rows")).stream()
                .map(row -> String.valueOf(row.get(1))).collect(Collectors.joining());
    }

    @Test
    void runsOperations() {
        String pageId = open("fsp");
        view(pageId).getModel().setValue("name", "saved");
        // Saving before loadData has run fails with success false and a message, and the row count
        // of 3 shows nothing was written.
        String early = (String) FS.invokeOperationFromService(pageId, "save").get("operationResult");
        assertEquals("[false, 页面未加载完成，请等待。]", "[" + at(early, "success") + ", " + at(early, "message") + "]");
        assertEquals(3, BusinessDataServiceHelper.load("fsp_e", "", null).length);
        // Running loadData on the page is what lets the save below succeed.
        call(pageId, "", "loadData", "[]");
        Map<String, Object> saved = FS.invokeOperationFromService(pageId, "save", Collections.singletonMap("k", "v"));
        String result = (String) saved.get("operationResult");
        assertEquals(true, at(result, "success"));
        // The saved row's key comes from the first successPkIds entry and is used to read the row
        // back and, after delete, to confirm it is gone.
        Object pk = at(result, "successPkIds", 0);
        QFilter[] byPk = { new QFilter("id", "=", pk) };
        assertEquals("saved", BusinessDataServiceHelper.loadSingleFromCache("fsp_e", "", byPk).getString("name"));
        assertEquals("showOperationResult", at(saved, "actionResult", 0, "a"));

        assertTrue(((String) at(FS.invokeResultOperation(pageId, "audit"), "message")).contains("audit"));
        // Deleting the saved row puts fsp_e back at the three seeded rows that the Qing tests
        // count on.
        assertEquals(2, FS.invokeOperation(pageId, "delete").size());
        assertNull(BusinessDataServiceHelper.loadSingleFromCache("fsp_e", "", byPk));

        // An unknown page id fails in all three invoke methods; only invokeOperation's message is
        // pinned, and it is prefixed with the page id.
        assertEquals("rootgone:FormView not find.", assertThrows(RuntimeException.class, () -> FS.invokeOperation("rootgone", "save")).getMessage());
        assertThrows(RuntimeException.class, () -> FS.invokeResultOperation("rootgone", "save"));
        assertThrows(RuntimeException.class, () -> FS.invokeOperationFromService("rootgone", "save"));
    }

    @Test
    void releasesPagesAndSessions() {
        String root = open("fsp");
        // Two children are attached to the same root through the rootPageId parameter.
        String child = open("fsp", "rootPageId", root);
        String child2 = open("fsp", "rootPageId", root);
        // Releasing one child leaves its sibling and the root open; it is the root release below
        // that removes child.
        FS.releaseRootChildrenPage(child2);
        assertNull(view(child2));
        // Releasing the root with true drops its children and their page cache at once, but only
        // marks root for a delayed clear, so its view stays until a ReleaseTask runs.
        FS.releaseRootPage(root, true);
        assertNull(view(child));
        assertNull(new PageCache(child).get("formconfig"));
        assertTrue(RootPageCache.isExistDelayClearPageId(root));
        // Reading root's config before the ReleaseTask keeps root open; adding the id to the
        // delayed-clear set again lets the next run remove it.
        FS.getConfigByPageId(root);
        FS.new ReleaseTask(rc, root).run();
        assertNotNull(view(root));
        RootPageCache.addDelayClearPageId(root);
        FS.new ReleaseTask(rc, root).run();
        assertNull(view(root));

        // With the release check enabled, releaseRootPage(root, false) takes effect only when the
        // current global session id matches the page's: fsp_other leaves root open, fsp_s removes
        // root and its child.
        rc = RequestContext.get();
        root = open("fsp");
        child = open("fsp", "rootPageId", root);
        System.setProperty("bos.formaction.releasecheck.enable", "true");
        rc.setGlobalSessionId("fsp_other");
        FS.releaseRootPage(root, false);
        assertNotNull(view(root));
        rc.setGlobalSessionId("fsp_s");
        FS.releaseRootPage(root, false);
        assertNull(view(root));
        assertNull(view(child));

        String page = open("fsp");
        // A lock and a task are taken under session fsp_s so sessionEnd can be shown to close the
        // page and empty the task list; the later tryLock succeeding under fsp_other shows the
        // lock was freed too.
        AutoReleaseLock.create().tryLock("fsp_lock");
        TaskClientProxy.addTask("fsp_task");
        FS.sessionEnd("fsp_s");
        assertNull(view(page));
        assertEquals(Collections.emptyList(), TaskClientProxy.getTasks());
        rc.setGlobalSessionId("fsp_other");
        assertTrue(AutoReleaseLock.create().tryLock("fsp_lock"));
    }

    @Test
    void answersQingDataOfAControl() {
        String pageId = open("fsp_list");
        assertEquals(COLUMNS, FS.getQingColumns(pageId, "billlist"));
        // Start index 1 and size 5 over rows a, b and c skip a and return the other two, giving
        // "bc".
        assertEquals("bc", names(FS.getQingData(pageId, "billlist", 1, 5)));
        list(pageId).setQingDatasourcePlugin("fsp.plugin");
        assertEquals("fsp.plugin", FS.getQingCtrlPlugin(pageId, "billlist"));
        // An empty control key has no Qing plugin and is answered with the marker UNKOWN_PLUGIN,
        // spelled as the service returns it.
        assertEquals("UNKOWN_PLUGIN", FS.getQingCtrlPlugin(pageId, ""));

        // The filter travels as a single JSON string argument, so every quote inside FILTER is
        // escaped with a backslash.
        call(pageId, "billlist", "setFilterParameter", "[\"" + FILTER.replace("\"", "\\\"") + "\"]");
        assertEquals(FILTER, at(FS.newQingAnalysisTemplate(pageId, "billlist"), "filter"));
        // The serialized query filter parameter is enough to create a fresh page; that page is
        // marked bos_open_done and shows only row b because it carries the filter.
        String newPage = FS.createPage(FS.getQingQueryFilterParameter(pageId, "billlist"));
        assertEquals("true", view(newPage).getPageCache().get("bos_open_done"));
        assertEquals("b", names(FS.getQingData(newPage, "billlist", 0, 10)));
    }

    @Test
    void answersQingDataOfTheListController() {
        String pageId = open("fsp_list");
        assertEquals("false", FS.isFilterChanged(pageId));
        // An empty control key addresses the list view itself; start 0 and size 2 return a and b.
        assertEquals("ab", names(FS.getQingData(pageId, "", 0, 2)));
        assertEquals(COLUMNS, FS.getQingColumns(pageId, ""));
        // Setting a filter on the bill list flips isFilterChanged to "true", and each filter
        // accessor below echoes it.
        list(pageId).setFilterParameter(FILTER);
        assertEquals("true", FS.isFilterChanged(pageId));
        assertEquals(FILTER, FS.getListViewFilterParameter(pageId));
        assertEquals(FILTER, at(FS.getQingQueryContext(pageId), "filter"));
        assertEquals("b", names(FS.getQingData(FS.createPage(FS.getQingQueryFilterParameter(pageId, "")), "", 0, 10)));

        String bill = open("fsp");
        // On a bill page the list-view calls fail in two ways: some return a showErrMsg action or
        // a quoted message, others throw KDException. A non-Qing control key such as name gives a
        // message and a null template.
        assertTrue(FS.getQingData(bill, "", 0, 1).contains("showErrMsg"));
        assertTrue(FS.isFilterChanged(bill).contains("showErrMsg"));
        assertThrows(KDException.class, () -> FS.getListViewFilterParameter(bill));
        assertThrows(KDException.class, () -> FS.getQingQueryFilterParameter(bill, ""));
        assertEquals("\"Control with key name is not instanceof IQingAnalysis\"", FS.getQingQueryFilterParameter(bill, "name"));
        assertTrue(FS.getQingColumns(bill, "name").contains("not instanceof IQingAnalysis"));
        assertNull(FS.newQingAnalysisTemplate(bill, "name"));
        QingCachedFormParameter unknown = new QingCachedFormParameter();
        unknown.setFormId("fsp_none");
        // A form id with no metadata makes createPage throw, with the id in the message.
        assertTrue(assertThrows(KDException.class, () -> FS.createPage(unknown.serialize())).getMessage().contains("fsp_none"));
        // After the failures above, no thread read setting is left on DB for this thread.
        assertNull(DB.getThreadRead());
    }

    @Test
    void answersMetadataThemesVersionsAttachments() {
        // An arbitrary id gives an empty JSON object followed by a newline.
        assertEquals("{}\n", FS.getMetadata("any"));
        UserServiceHelper.putThemeCSS("fsp_blue", ".fsp{}");
        assertEquals(".fsp{}", FS.getThemeCSS("fsp_blue"));
        DynamicObject control = BusinessDataServiceHelper.newDynamicObject("ide_controlschema");
        control.set("schemaid", "fsp_schema");
        control.set("version", "2.1");
        SaveServiceHelper.save(new DynamicObject[] { control });
        // The version comes from the ide_controlschema row whose schemaid matches; an unknown
        // schema id gives an empty string, not null.
        assertEquals("2.1", FS.getCustomCtlVersion("fsp_schema"));
        assertEquals("", FS.getCustomCtlVersion("fsp_none"));
        Map<String, Object> file = Collections.singletonMap("url", "fsp.png");
        ((AttachmentModelProxy) ServiceFactory.getService(IAttachmentModelProxy.class))
                .addAttachment("ide_controlschema", "fsp_pk", "attachmentpanelap", file);
        // The attachment was added through the concrete proxy that ServiceFactory returns, and the
        // stored map comes back for its pk; an empty pk gives an empty list.
        assertEquals(Collections.singletonList(file), FS.getAttachmentUrlsByPkId("fsp_pk"));
        assertEquals(Collections.emptyList(), FS.getAttachmentUrlsByPkId(""));
    }

    @Test
    void answersSelectionsAiCommandsLogOff() {
        String list = open("fsp_list");
        assertEquals("[]", FS.getListSelectedRows(list));
        call(list, "billlist", "selectRows", "[[11,12]]");
        // selectRows takes a JSON array holding the id array, and the selection is reported as one
        // primaryKeyValue object per id, in order.
        assertEquals("[{\"primaryKeyValue\":11},{\"primaryKeyValue\":12}]", FS.getListSelectedRows(list));
        // A bill page has no list selection and answers "[]".
        assertEquals("[]", FS.getListSelectedRows(open("fsp")));

        // The command's type becomes actionName and its para becomes parameter with the user id
        // added as userId; the message has type ai, and the token is recorded beside it in the
        // last processed entry.
        FS.pushAICommand("fsp_token", "fsp_user", "{\"type\":\"open\",\"para\":{\"f\":1}}");
        List<Object[]> processed = AsynMessageConsumer.getProcessed();
        AsynMessage message = (AsynMessage) processed.get(processed.size() - 1)[0];
        assertEquals("ai", message.getMessageType());
        assertEquals(parse("{\"actionName\":\"open\",\"parameter\":{\"f\":1,\"userId\":\"fsp_user\"}}"), parse(message.getBody()));
        assertEquals("fsp_token", processed.get(processed.size() - 1)[1]);

        // logOff's answer is keyed by the page id passed in, so the path 0, p, 0, url reaches the
        // logout address.
        assertEquals("auth/logout.do", at(FS.logOff("p", "s"), 0, "p", 0, "url"));
        assertTrue(FS.yzjChatCallbackAction(Collections.emptyMap()).contains("\"success\":true"));
    }
}
