/*
 * Runs a demo end to end in one process. It sets a request context, then writes a deploy package
 * for one app with one bill (an entity design and a form design) to a temp directory and deploys
 * it. It then reads the built metadata, opens the bill as a page, fills it and saves it, logs a
 * field change and reads a domain model type. Each step prints its answer through print. The
 * context must be set first, and the deploy must come before the later calls, since they look up
 * the runtime metadata the deploy builds.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mservice.bizlog.BizModifyDirtyManager;
import kd.bos.mservice.form.FormServiceImpl;
import kd.bos.service.metadata.MetadataServiceImpl;
import kd.bos.service.metadata.design.DomainModelTypeReader;
import kd.bos.service.upgrade.deploy.DeployDataModel;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The start: plays the host. It deploys a small app (one bill and its entity), then calls the services on it.
 */
public class Main {

    /**
     * App info for the package: app id demo_a, number demo, cloud demo_c, and one menu that opens
     * form demo_order.
     */
    private static final String APP = "{\"id\":\"demo_a\",\"number\":\"demo\",\"name\":{\"zh_CN\":\"Demo\"},\"cloudId\":\"demo_c\","
            + "\"version\":1,\"menus\":[{\"id\":\"demo_m\",\"name\":\"Orders\",\"formId\":\"demo_order\"}]}";

    /**
     * Entity design: a bill entity demo_order whose bill number field is billno, backed by the
     * text field demo_no.
     */
    private static final String ENTITY = "{\"_Type_\":\"EntityMetadata\",\"Items\":[{\"_Type_\":\"BillEntity\",\"Id\":\"demo_e\","
            + "\"Key\":\"demo_order\",\"BillNo\":\"billno\"},{\"_Type_\":\"TextField\",\"Id\":\"demo_no\",\"Key\":\"billno\","
            + "\"ParentId\":\"demo_e\",\"Name\":{\"zh_CN\":\"No\"}}]}";

    /**
     * Form design: the bill form root demo_r and a field control on billno, whose FieldId ties it
     * to the entity field demo_no.
     */
    private static final String FORM = "{\"_Type_\":\"FormMetadata\",\"Items\":[{\"_Type_\":\"BillFormAp\",\"Id\":\"demo_r\","
            + "\"Key\":\"demo_order\",\"Name\":{\"zh_CN\":\"Order\"}},{\"_Type_\":\"FieldAp\",\"Id\":\"demo_f\",\"Key\":\"billno\","
            + "\"ParentId\":\"demo_r\",\"FieldId\":\"demo_no\"}]}";

    public static void main(String[] args) throws Exception {
        // Services read the account, tenant and user from the thread's request context, so it is
        // set before any call; user 1001 is also the user granted below.
        RequestContext rc = new RequestContext();
        rc.setAccountId("demo");
        rc.setTenantId("demo");
        rc.setUserId("1001");
        rc.setGlobalSessionId("demo-session");
        RequestContext.set(rc);

        Path dir = Files.createTempDirectory("demo-package");
        write(dir.resolve("dym/demo.app"), APP);
        // The .dym wraps both designs in a DeployMetadata document; the JSON goes into data
        // elements, so escape keeps its characters from being read as markup. Both designs name
        // model type BillFormModel and app demo_a from APP.
        write(dir.resolve("dym/demo_order.dym"), "<DeployMetadata id=\"demo_f\" version=\"1\"><designMetas>"
                + "<DesignEntityMeta id=\"demo_e\" number=\"demo_order\" modelType=\"BillFormModel\" bizappId=\"demo_a\"><data>"
                + escape(ENTITY) + "</data></DesignEntityMeta>"
                + "<DesignFormMeta id=\"demo_f\" number=\"demo_order\" modelType=\"BillFormModel\" bizappId=\"demo_a\" entityId=\"demo_e\""
                + " devType=\"0\"><data>" + escape(FORM) + "</data></DesignFormMeta>"
                + "<DesignFormMetaL id=\"demo_f\" localeId=\"zh_CN\" name=\"Order\"/></designMetas></DeployMetadata>");
        DeployInfo info = new DeployInfo();
        info.setVer("1.0");
        info.setIteration("1");
        info.setFileName(dir.resolve("demo.kdpkgs").toString());
        DeployAppInfo app = new DeployAppInfo("demo_pkg", "demo", 1L, "1.0", info);
        // The package's metadata is read from the dym directory, which holds both files written
        // above.
        app.getMetaFileList().add(dir.resolve("dym").toString());
        DeployResult result = new DeployResult();
        // Messages and errors of the deploy are collected in result rather than thrown, so they
        // are printed next.
        new DeployDataModel().deployByAppId(app, result, 1);
        print("deploy info", result.getInfos());
        print("deploy errors", result.getErrors());

        MetadataServiceImpl metadata = new MetadataServiceImpl();
        print("loadFormConfig", metadata.loadFormConfig("demo_order"));
        print("loadAppInfo", metadata.loadAppInfo("demo"));

        // Grants view on demo_order to user 1001, the context's user, before the form is opened.
        PermissionServiceHelper.grant(1001L, 0L, "demo", "demo_order", "view");
        FormServiceImpl forms = new FormServiceImpl();
        Map<String, Object> open = new HashMap<>();
        open.put("formId", "demo_order");
        String config = forms.getConfig(open);
        print("getConfig", config);
        // getConfig answers JSON, and its pageId names the opened page for every form call that
        // follows.
        String pageId = (String) SerializationUtils.fromJsonString(config, Map.class).get("pageId");
        // Saving before loadData prints the operation result for a page whose data is not yet
        // loaded.
        print("save, page not loaded", forms.invokeOperationFromService(pageId, "save").get("operationResult"));
        // One batch: loadData on the form (empty key), then setValue on billno with NO-1, so the
        // save below has a bill number.
        print("batchInvokeAction", forms.batchInvokeAction(pageId, "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[]},"
                + "{\"key\":\"billno\",\"methodName\":\"setValue\",\"args\":[\"NO-1\"],\"postData\":[{}]}]"));
        Map<String, Object> saved = forms.invokeOperationFromService(pageId, "save");
        print("invokeOperationFromService", saved.get("operationResult"));

        // A rule row in al_rule_setting turns on the modify log for demo_order and lists billno,
        // with its name, as a field to track.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("al_rule_setting");
        rule.set("bizobj", "demo_order");
        rule.set("enable", "1");
        rule.set("modifyfields", "demo,No(billno)");
        SaveServiceHelper.save(new DynamicObject[] { rule });
        // Loads a demo_order bill from cache and sets billno to NO-2, so there is a change for the
        // log to find.
        DynamicObject order = BusinessDataServiceHelper.loadSingleFromCache("demo_order", "billno", null);
        order.set("billno", "NO-2");
        BizModifyDirtyManager log = new BizModifyDirtyManager();
        // init takes the entity type, the changed objects and the operation key; getModifyContent
        // then looks the change up by the bill's primary key as text.
        log.init(order.getDynamicObjectType(), new DynamicObject[] { order }, "save");
        print("getModifyContent", log.getModifyContent(order.getPkValue().toString()).item1);

        Map<String, Object> model = DomainModelTypeReader.getDomainModelType("BillFormModel", true, true);
        print("light-extension BillFormModel", model.get("Categories"));
        System.exit(0);
    }

    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The & is replaced first, so the ampersands added for &lt; are not escaped a second time.
     */
    private static String escape(String json) {
        return json.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static void print(String what, Object answer) {
        // Strings are printed as they are and anything else as JSON, so a JSON answer is not
        // quoted twice.
        System.out.println(what + ": " + (answer instanceof String ? answer : SerializationUtils.toJsonString(answer)));
    }
}
